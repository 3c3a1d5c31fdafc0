package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.location.Location;
import cc.diffusion.progression.ws.mobile.task.TaskState;

/**
 * Moves a task to the workflow step of the given task state.
 */
public class ProgressTaskRequest {
    protected Credentials credentials;
    protected RecordRef taskRef;
    protected TaskState taskState;
    protected Location location;

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public void setTaskRef(RecordRef taskRef) {
        this.taskRef = taskRef;
    }

    public TaskState getTaskState() {
        return taskState;
    }

    public void setTaskState(TaskState taskState) {
        this.taskState = taskState;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
