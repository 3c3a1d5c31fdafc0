package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;

/**
 * Asks for attachments with their file data; files larger than maxSize bytes come without it.
 */
public class GetFilesDataRequest {
    protected Credentials credentials;
    protected ArrayOfRecordRef recordRefs;
    protected long maxSize;

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public void setRecordRefs(ArrayOfRecordRef recordRefs) {
        this.recordRefs = recordRefs;
    }

    public void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
    }
}
