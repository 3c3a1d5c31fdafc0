package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.RecordRef;

/**
 * Asks for one record, by id or uid, or by type and label.
 */
public class GetRecordRequest {
    protected Credentials credentials;
    protected RecordRef recordRef;

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public RecordRef getRecordRef() {
        return recordRef;
    }

    public void setRecordRef(RecordRef recordRef) {
        this.recordRef = recordRef;
    }
}
