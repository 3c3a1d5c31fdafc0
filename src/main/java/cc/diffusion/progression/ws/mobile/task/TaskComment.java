package cc.diffusion.progression.ws.mobile.task;

import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;

import java.util.Date;

/**
 * Comment posted on a task. readTime stays null until the user opens it.
 */
public class TaskComment extends Record {
    protected String comment;
    protected boolean highPriority;
    protected RecordRef parentRecordRef;
    protected Date readTime;

    @Override
    public RecordType getRecordType() {
        return RecordType.TASK_COMMENT;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean isHighPriority() {
        return highPriority;
    }

    public void setHighPriority(boolean highPriority) {
        this.highPriority = highPriority;
    }

    public RecordRef getParentRecordRef() {
        return parentRecordRef;
    }

    public void setParentRecordRef(RecordRef parentRecordRef) {
        this.parentRecordRef = parentRecordRef;
    }

    public Date getReadTime() {
        return readTime;
    }

    public void setReadTime(Date readTime) {
        this.readTime = readTime;
    }
}
