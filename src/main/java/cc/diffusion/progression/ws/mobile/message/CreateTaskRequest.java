package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.location.Location;
import cc.diffusion.progression.ws.mobile.task.Task;

/**
 * Creates a task. With generateCode the server gives it the next code of the prefix.
 */
public class CreateTaskRequest {
    protected Credentials credentials;
    protected Task task;
    protected boolean generateCode;
    protected String codePrefix;
    protected Location location;

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    public void setGenerateCode(boolean generateCode) {
        this.generateCode = generateCode;
    }

    public void setCodePrefix(String codePrefix) {
        this.codePrefix = codePrefix;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
