package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;

/**
 * Creates a record under its parent record (the task of a task item list, for instance).
 */
public class CreateRecordRequest {
    protected Credentials credentials;
    protected RecordRef parentRecordRef;
    protected Record record;

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public RecordRef getParentRecordRef() {
        return parentRecordRef;
    }

    public void setParentRecordRef(RecordRef parentRecordRef) {
        this.parentRecordRef = parentRecordRef;
    }

    public void setRecord(Record record) {
        this.record = record;
    }
}
