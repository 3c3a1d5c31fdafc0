package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.task.AcknowledgeType;

/**
 * Tells the server a record (a task comment, for instance) was received or opened on the device.
 */
public class AcknowledgeRequest {
    protected Credentials credentials;
    protected RecordRef recordRef;
    protected AcknowledgeType acknowledgeType;

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public void setRecordRef(RecordRef recordRef) {
        this.recordRef = recordRef;
    }

    public void setAcknowledgeType(AcknowledgeType acknowledgeType) {
        this.acknowledgeType = acknowledgeType;
    }
}
