package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;

/**
 * References of every task the device should hold.
 */
public class GetMyTaskRefsResponse {
    protected ArrayOfRecordRef taskRefs;

    public ArrayOfRecordRef getTaskRefs() {
        return taskRefs;
    }
}
