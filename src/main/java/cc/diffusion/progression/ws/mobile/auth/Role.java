package cc.diffusion.progression.ws.mobile.auth;

import cc.diffusion.progression.ws.mobile.base.ArrayOfString;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;

import java.util.List;

/**
 * Role of the user: its permission names and its rights per entity.
 */
public class Role extends Record {
    protected String label;
    protected ArrayOfString permissions;
    protected List<EntityPermission> entityPermissions;

    @Override
    public RecordType getRecordType() {
        return RecordType.ROLE;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public ArrayOfString getPermissions() {
        return permissions;
    }

    public void setPermissions(ArrayOfString permissions) {
        this.permissions = permissions;
    }

    public List<EntityPermission> getEntityPermissions() {
        return entityPermissions;
    }

    public void setEntityPermissions(List<EntityPermission> entityPermissions) {
        this.entityPermissions = entityPermissions;
    }
}
