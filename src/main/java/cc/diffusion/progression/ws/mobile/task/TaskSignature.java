package cc.diffusion.progression.ws.mobile.task;

import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;

public class TaskSignature extends Record {
    protected byte[] data;

    @Override
    public RecordType getRecordType() {
        return RecordType.TASK_SIGNATURE;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
