package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.base.RecordRef;

/**
 * References of the created task and of its item list, and the task's code.
 */
public class CreateTaskResponse {
    protected RecordRef taskRef;
    protected String code;
    protected RecordRef taskItemListRef;

    public RecordRef getTaskRef() {
        return taskRef;
    }

    public String getCode() {
        return code;
    }

    public RecordRef getTaskItemListRef() {
        return taskItemListRef;
    }
}
