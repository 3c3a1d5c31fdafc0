package cc.diffusion.progression.ws.mobile.task;

import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;

import java.util.Date;

/**
 * Moment a task reached a workflow step.
 */
public class TaskState extends Record {
    protected RecordRef workflowStepRef;
    protected Date datetime;

    @Override
    public RecordType getRecordType() {
        return RecordType.TASK_STATE;
    }

    public RecordRef getWorkflowStepRef() {
        return workflowStepRef;
    }

    public void setWorkflowStepRef(RecordRef workflowStepRef) {
        this.workflowStepRef = workflowStepRef;
    }

    public Date getDatetime() {
        return datetime;
    }

    public void setDatetime(Date datetime) {
        this.datetime = datetime;
    }
}
