package cc.diffusion.progression.ws.mobile.report;

import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;

/**
 * Who sees a report: a role and its visibility (0 hides the report from the role). Reports are
 * searched with "permissions.role.id = :roleId AND permissions.visibility > 0".
 */
public class ReportPermission extends Record {
    protected RecordRef roleRef;
    protected int visibility;

    @Override
    public RecordType getRecordType() {
        return RecordType.PERMISSION;
    }

    public RecordRef getRoleRef() {
        return roleRef;
    }

    public int getVisibility() {
        return visibility;
    }
}
