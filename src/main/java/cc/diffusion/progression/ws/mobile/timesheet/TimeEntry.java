/*
 * Holds one timesheet time entry as a mutable Record. It keeps references to the task, task state,
 * activity, human resource, item and approver, plus start and end times, their source
 * counterparts, a duration, a comment, an approval date and punch-in and punch-out positions. The
 * full constructor fills the identity, task, people and start fields and the approval pair, and
 * leaves the rest to the setters. Hashing depends only on uid, and getRecordType tags every
 * instance as TIME_ENTRY.
 */
package cc.diffusion.progression.ws.mobile.timesheet;

import cc.diffusion.progression.ws.mobile.base.Position;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;

import java.util.Date;

public class TimeEntry extends Record {
    private String comment;
    /**
     * Stored on its own: no code here derives it from start and end or checks that it matches
     * them.
     */
    private long duration;
    private Date end;
    private RecordRef itemRef;
    private Date sourceEnd;
    private RecordRef taskRef;
    private RecordRef activityRef;
    private RecordRef humanResourceRef;
    private Date sourceStart;
    private Date start;
    private RecordRef taskStateRef;
    private Date approvalDate;
    private RecordRef approverRef;
    private Position punchInLocation;
    private Position punchOutLocation;

    /**
     * Assigns no field. A caller using this constructor must give uid a value before hashing,
     * because hashCode dereferences it.
     */
    public TimeEntry() {
    }

    /**
     * uid and creatorRef are fields inherited from Record. duration stays 0, and end, sourceEnd,
     * itemRef, comment and both punch positions stay null until their setters are called.
     */
    public TimeEntry( String uid, RecordRef taskRef, RecordRef taskStateRef, RecordRef activityRef, RecordRef humanResourceRef,
                      Date sourceStart, Date start, RecordRef creatorRef, Date approvalDate, RecordRef approverRef ) {
        this.uid = uid;
        this.taskRef = taskRef;
        this.activityRef = activityRef;
        this.humanResourceRef = humanResourceRef;
        this.sourceStart = sourceStart;
        this.start = start;
        this.creatorRef = creatorRef;
        this.taskStateRef = taskStateRef;
        this.approvalDate = approvalDate;
        this.approverRef = approverRef;
    }

    public Position getPunchInLocation() {
        return punchInLocation;
    }

    public void setPunchInLocation( Position punchInLocation ) {
        this.punchInLocation = punchInLocation;
    }

    public Position getPunchOutLocation() {
        return punchOutLocation;
    }

    public void setPunchOutLocation( Position punchOutLocation ) {
        this.punchOutLocation = punchOutLocation;
    }

    public RecordRef getActivityRef() {
        return activityRef;
    }

    public void setActivityRef( RecordRef activityRef ) {
        this.activityRef = activityRef;
    }

    public RecordRef getHumanResourceRef() {
        return humanResourceRef;
    }

    public void setHumanResourceRef( RecordRef humanResourceRef ) {
        this.humanResourceRef = humanResourceRef;
    }

    public RecordRef getTaskRef() {
        return taskRef;
    }

    public void setTaskRef( RecordRef taskRef ) {
        this.taskRef = taskRef;
    }

    public RecordRef getTaskStateRef() {
        return taskStateRef;
    }

    public void setTaskStateRef( RecordRef taskStateRef ) {
        this.taskStateRef = taskStateRef;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration( long duration ) {
        this.duration = duration;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd( Date end ) {
        this.end = end;
    }

    public Date getSourceEnd() {
        return sourceEnd;
    }

    public void setSourceEnd( Date sourceEnd ) {
        this.sourceEnd = sourceEnd;
    }

    public Date getSourceStart() {
        return sourceStart;
    }

    public void setSourceStart( Date sourceStart ) {
        this.sourceStart = sourceStart;
    }

    public Date getStart() {
        return start;
    }

    public void setStart( Date start ) {
        this.start = start;
    }

    public RecordRef getItemRef() {
        return itemRef;
    }

    public void setItemRef( RecordRef itemRef ) {
        this.itemRef = itemRef;
    }

    public String getComment() {
        return comment;
    }

    public void setComment( String comment ) {
        this.comment = comment;
    }

    public Date getApprovalDate() {
        return approvalDate;
    }

    public void setApprovalDate( Date approvalDate ) {
        this.approvalDate = approvalDate;
    }

    public RecordRef getApproverRef() {
        return approverRef;
    }

    public void setApproverRef( RecordRef approverRef ) {
        this.approverRef = approverRef;
    }

    @Override
    public int hashCode() {
        // Only uid feeds the hash, so two entries with the same uid land in the same bucket
        // whatever their other fields hold. A null uid throws NullPointerException here.
        return uid.hashCode();
    }

    @Override
    public RecordType getRecordType() {
        // Same constant for every TimeEntry, whatever its field values.
        return RecordType.TIME_ENTRY;
    }

    @Override
    public String toString() {
        // Starts with Record's own text, then lists the activity, human resource, task, task
        // state, duration, times and item fields. The comment, approval date, approver and punch
        // positions do not appear in the output.
        return "TimeEntry{" +
                super.toString() +
                ", activityRef=" + activityRef +
                ", humanResourceRef=" + humanResourceRef +
                ", taskRef=" + taskRef +
                ", taskStateRef=" + taskStateRef +
                ", duration=" + duration +
                ", sourceStart=" + sourceStart +
                ", sourceEnd=" + sourceEnd +
                ", start=" + start +
                ", end=" + end +
                ", itemRef=" + itemRef +
                '}';
    }
}
