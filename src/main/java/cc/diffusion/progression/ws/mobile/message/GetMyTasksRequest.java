package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;

/**
 * Asks for the tasks of the user. Without a limit every task is answered.
 */
public class GetMyTasksRequest {
    protected Credentials credentials;
    protected boolean includeAlreadySentTasks;
    protected boolean includeHelperTasks;
    protected SearchLimit limit;

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public void setIncludeAlreadySentTasks(boolean includeAlreadySentTasks) {
        this.includeAlreadySentTasks = includeAlreadySentTasks;
    }

    public void setIncludeHelperTasks(boolean includeHelperTasks) {
        this.includeHelperTasks = includeHelperTasks;
    }

    public void setLimit(SearchLimit limit) {
        this.limit = limit;
    }
}
