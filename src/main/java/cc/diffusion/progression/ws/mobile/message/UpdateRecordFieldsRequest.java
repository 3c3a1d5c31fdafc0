package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordField;
import cc.diffusion.progression.ws.mobile.base.RecordRef;

/**
 * Changes several fields of one record.
 */
public class UpdateRecordFieldsRequest {
    protected Credentials credentials;
    protected RecordRef recordRef;
    protected ArrayOfRecordField recordFields;

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public void setRecordRef(RecordRef recordRef) {
        this.recordRef = recordRef;
    }

    public void setRecordFields(ArrayOfRecordField recordFields) {
        this.recordFields = recordFields;
    }
}
