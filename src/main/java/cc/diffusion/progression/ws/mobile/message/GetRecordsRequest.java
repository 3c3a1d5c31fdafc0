package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;

public class GetRecordsRequest {
    protected Credentials credentials;
    protected ArrayOfRecordRef recordRefs;

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public void setRecordRefs(ArrayOfRecordRef recordRefs) {
        this.recordRefs = recordRefs;
    }
}
