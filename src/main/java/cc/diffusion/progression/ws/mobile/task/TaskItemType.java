package cc.diffusion.progression.ws.mobile.task;

import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Type;

public class TaskItemType extends Type {
    @Override
    public RecordType getRecordType() {
        return RecordType.TASK_ITEM_TYPE;
    }
}
