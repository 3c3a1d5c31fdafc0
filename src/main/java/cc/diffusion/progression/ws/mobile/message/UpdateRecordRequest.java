package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;

public class UpdateRecordRequest {
    protected Credentials credentials;
    protected RecordRef parentRecordRef;
    protected Record record;

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public void setParentRecordRef(RecordRef parentRecordRef) {
        this.parentRecordRef = parentRecordRef;
    }

    public void setRecord(Record record) {
        this.record = record;
    }
}
