package cc.diffusion.progression.ws.mobile.workflow;

import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;

/**
 * Step of a workflow. The logic id tells the application what the step means: 200 is the
 * state of a new task, 600 and more a completed one.
 */
public class WorkflowStep extends Record {
    protected int logicId;
    protected String statusLabel;
    protected String actionLabel;
    protected String color;
    protected String hiddingStepPropertyName;
    protected boolean autoProgressOnScan;
    protected boolean synchronous;
    protected ArrayOfRecord transitions;

    @Override
    public RecordType getRecordType() {
        return RecordType.WORKFLOW_STEP;
    }

    public int getLogicId() {
        return logicId;
    }

    public void setLogicId(int logicId) {
        this.logicId = logicId;
    }

    public String getStatusLabel() {
        return statusLabel;
    }

    public void setStatusLabel(String statusLabel) {
        this.statusLabel = statusLabel;
    }

    public String getActionLabel() {
        return actionLabel;
    }

    public void setActionLabel(String actionLabel) {
        this.actionLabel = actionLabel;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getHiddingStepPropertyName() {
        return hiddingStepPropertyName;
    }

    public void setHiddingStepPropertyName(String hiddingStepPropertyName) {
        this.hiddingStepPropertyName = hiddingStepPropertyName;
    }

    public boolean isAutoProgressOnScan() {
        return autoProgressOnScan;
    }

    public void setAutoProgressOnScan(boolean autoProgressOnScan) {
        this.autoProgressOnScan = autoProgressOnScan;
    }

    public boolean isSynchronous() {
        return synchronous;
    }

    public void setSynchronous(boolean synchronous) {
        this.synchronous = synchronous;
    }

    public ArrayOfRecord getTransitions() {
        return transitions;
    }

    public void setTransitions(ArrayOfRecord transitions) {
        this.transitions = transitions;
    }
}
