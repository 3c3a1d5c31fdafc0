package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.task.AcknowledgeType;

/**
 * Tells the server the given tasks were received or opened on the device.
 */
public class AcknowledgeTasksRequest {
    protected Credentials credentials;
    protected ArrayOfRecordRef taskRefs;
    protected AcknowledgeType acknowledgeType;

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public void setTaskRefs(ArrayOfRecordRef taskRefs) {
        this.taskRefs = taskRefs;
    }

    public void setAcknowledgeType(AcknowledgeType acknowledgeType) {
        this.acknowledgeType = acknowledgeType;
    }
}
