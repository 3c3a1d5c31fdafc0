package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.base.RecordRef;

/**
 * The stored task state, and the availability the human resource is in after the step.
 */
public class ProgressTaskResponse {
    protected RecordRef taskStateRef;
    protected RecordRef disponibilityRef;

    public RecordRef getTaskStateRef() {
        return taskStateRef;
    }

    public RecordRef getDisponibilityRef() {
        return disponibilityRef;
    }
}
