package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordField;
import cc.diffusion.progression.ws.mobile.base.RecordRef;

import java.io.Serializable;
import java.util.List;

/**
 * Changes fields of several records at once.
 */
public class UpdateRecordsFieldsRequest {
    protected Credentials credentials;
    protected List<RecordFields> recordsFields;

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public void setRecordsFields(List<RecordFields> recordsFields) {
        this.recordsFields = recordsFields;
    }

    /**
     * The fields to change on one record.
     */
    public static class RecordFields implements Serializable {
        protected RecordRef recordRef;
        protected ArrayOfRecordField recordFields;

        public RecordFields(RecordRef recordRef, ArrayOfRecordField recordFields) {
            this.recordRef = recordRef;
            this.recordFields = recordFields;
        }

        public RecordRef getRecordRef() {
            return recordRef;
        }

        public ArrayOfRecordField getRecordFields() {
            return recordFields;
        }
    }
}
