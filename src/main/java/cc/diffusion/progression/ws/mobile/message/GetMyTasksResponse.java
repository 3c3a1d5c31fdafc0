package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;

public class GetMyTasksResponse {
    protected ArrayOfRecord tasks;
    protected boolean debugMode;

    public ArrayOfRecord getTasks() {
        return tasks;
    }

    public boolean isDebugMode() {
        return debugMode;
    }
}
