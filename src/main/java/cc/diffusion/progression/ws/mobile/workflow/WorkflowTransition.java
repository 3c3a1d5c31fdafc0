package cc.diffusion.progression.ws.mobile.workflow;

import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;

public class WorkflowTransition extends Record {
    protected RecordRef fromStepRef;
    protected RecordRef toStepRef;
    protected boolean userCanTransition;

    @Override
    public RecordType getRecordType() {
        return RecordType.WORKFLOW_TRANSITION;
    }

    public RecordRef getFromStepRef() {
        return fromStepRef;
    }

    public void setFromStepRef(RecordRef fromStepRef) {
        this.fromStepRef = fromStepRef;
    }

    public RecordRef getToStepRef() {
        return toStepRef;
    }

    public void setToStepRef(RecordRef toStepRef) {
        this.toStepRef = toStepRef;
    }

    public boolean isUserCanTransition() {
        return userCanTransition;
    }

    public void setUserCanTransition(boolean userCanTransition) {
        this.userCanTransition = userCanTransition;
    }
}
