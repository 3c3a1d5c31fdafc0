package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.RecordField;
import cc.diffusion.progression.ws.mobile.base.RecordRef;

/**
 * Changes one field of a record.
 */
public class UpdateRecordFieldRequest {
    protected Credentials credentials;
    protected RecordRef recordRef;
    protected RecordField recordField;

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public void setRecordRef(RecordRef recordRef) {
        this.recordRef = recordRef;
    }

    public void setRecordField(RecordField recordField) {
        this.recordField = recordField;
    }
}
