/*
 * Reports a task's move to a workflow step to the server, optionally creates a time entry with it,
 * and then updates local state. execute sends the step id, timestamp and location; when a time
 * entry is attached it is linked to the returned task state if the progress call succeeds, and it
 * is created on the server either way. On success the local task's current state takes the server
 * state id if it still points at the same step, and when the disponibility module is on and the
 * returned disponibility is unknown locally, all disponibilities are reloaded in pages before the
 * current one is stored.
 */
package cc.diffusion.progression.android.command.mobile;

import android.content.Intent;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.service.SyncMode;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.RecordField;
import cc.diffusion.progression.ws.mobile.base.RecordFieldType;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.location.Location;
import cc.diffusion.progression.ws.mobile.message.CreateRecordRequest;
import cc.diffusion.progression.ws.mobile.message.ProgressTaskRequest;
import cc.diffusion.progression.ws.mobile.message.ProgressTaskResponse;
import cc.diffusion.progression.ws.mobile.message.SearchLimit;
import cc.diffusion.progression.ws.mobile.message.SearchRecordsRequest;
import cc.diffusion.progression.ws.mobile.message.SearchRecordsResponse;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskState;
import cc.diffusion.progression.ws.mobile.timesheet.TimeEntry;

import java.io.Serializable;
import java.util.Date;

import org.apache.log4j.Logger;

public class ProgressTaskCommand extends BaseCommand implements Serializable {

    private static final long serialVersionUID = -6286321131006714361L;
    private static final Logger log = Logger.getLogger(ProgressTaskCommand.class);

    /**
     * Sent as the datetime of the new task state.
     */
    protected Date timestamp;
    /**
     * The target workflow step; also compared with the local task's current step before the
     * returned state id is applied.
     */
    protected Long stepId;
    protected RecordRef taskRef;
    protected Location location;
    /**
     * Optional; when null no time entry is created and a failed progress call throws out of
     * execute.
     */
    protected TimeEntry timeEntry;

    public ProgressTaskCommand(Long stepId, RecordRef taskRef, Date timestamp, Location location, TimeEntry timeEntry) {
        this.stepId = stepId;
        this.taskRef = taskRef;
        this.timestamp = timestamp;
        this.location = location;
        this.timeEntry = timeEntry;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public RecordRef getTaskRef() {
        return taskRef;
    }

    public void setTaskRef(RecordRef taskRef) {
        this.taskRef = taskRef;
    }

    public Long getStepId() {
        return stepId;
    }

    public void setStepId(Long stepId) {
        this.stepId = stepId;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public TimeEntry getTimeEntry() {
        return timeEntry;
    }

    public void setTimeEntry(TimeEntry timeEntry) {
        this.timeEntry = timeEntry;
    }

    @Override
    public Intent[] execute(ProgressionDao dao, ProgressionPortType port, Credentials credentials) throws Exception {
        ProgressTaskRequest request = new ProgressTaskRequest();
        request.setCredentials(credentials);
        request.setTaskRef(taskRef);
        request.setLocation(location);
        // The step ref carries only the step id and the WORKFLOW_STEP type.
        request.setTaskState(new TaskState());
        request.getTaskState().setWorkflowStepRef(new RecordRef());
        request.getTaskState().getWorkflowStepRef().setId(stepId);
        request.getTaskState().getWorkflowStepRef().setType(RecordType.WORKFLOW_STEP);
        request.getTaskState().setDatetime(timestamp);

        ProgressTaskResponse response = null;
        if (timeEntry == null) {
            response = port.progressTask(request);
        } else {
            try {
                response = port.progressTask(request);
                // The returned state ref is set on the time entry before it is created below, so
                // the created entry is linked to the new state.
                timeEntry.setTaskStateRef(response.getTaskStateRef());
                try {
                    dao.updateFieldValue(RecordsUtils.createRecordRef(timeEntry),
                            new RecordField(RecordFieldType.FIELD, "taskStateRef", response.getTaskStateRef()));
                } catch (Exception updateEx) {
                    log.error("Unable to update local time entry task state", updateEx);
                }
            } catch (Exception ex) {
                // A progress failure is swallowed here; the null response skips all local updates
                // below, and the time entry is still created without a state link from this call.
                log.error("Unable to progress task .. creating unlinked time entry", ex);
                response = null;
            }
            {
                CreateRecordRequest createRequest = new CreateRecordRequest();
                createRequest.setCredentials(credentials);
                createRequest.setRecord(timeEntry);
                port.createRecord(createRequest);
            }
        }
        if (response != null) {
            if (response.getTaskStateRef() != null) {
                Task task = (Task) dao.get(taskRef);
                // If the local task's current step is no longer stepId, the returned state id is
                // not applied.
                if (task != null && task.getCurrentState() != null && task.getCurrentState().getWorkflowStepRef() != null
                        && task.getCurrentState().getWorkflowStepRef().getId() == stepId.longValue()) {
                    task.getCurrentState().setId(response.getTaskStateRef().getId());
                    dao.updateTaskState(task);
                }
            }
            if (dao.isCieHasModule("disponibility")) {
                if (response.getDisponibilityRef() != null) {
                    // A reload is needed only when the returned disponibility is not yet stored
                    // locally.
                    boolean disponibilityExists = dao.isRecordExists(response.getDisponibilityRef());
                    if (!disponibilityExists) {
                        // Reload all disponibilities, 200 at a time
                        dao.removeAll(RecordType.DISPONIBILITY);
                        SearchRecordsRequest searchRecordRequest = new SearchRecordsRequest();
                        searchRecordRequest.setCredentials(credentials);
                        SearchLimit limit = new SearchLimit();
                        limit.setCount(200);
                        limit.setOffset(0);
                        searchRecordRequest.setLimit(limit);
                        searchRecordRequest.setRecordType(RecordType.DISPONIBILITY);
                        searchRecordRequest.setParameters(null);
                        searchRecordRequest.setQuery("removed is null");
                        SearchRecordsResponse records;
                        do {
                            records = port.searchRecords(searchRecordRequest);
                            dao.saveRecords(RecordType.DISPONIBILITY, SyncMode.FULL, records.getRecords().getRecord());
                            // Pages are requested 200 at a time until a page comes back short; for
                            // example 450 records take three requests at offsets 0, 200 and 400,
                            // while exactly 400 records take a third request that returns nothing.
                            searchRecordRequest.getLimit().setOffset(searchRecordRequest.getLimit().getOffset() + 200);
                        } while (records.getRecords().getRecord().size() == 200);
                    }
                    // The current disponibility id is stored whether or not a reload was needed.
                    dao.saveCurrentDisponibilityId(response.getDisponibilityRef().getId());
                }
            }
        }
        return null;
    }

}
