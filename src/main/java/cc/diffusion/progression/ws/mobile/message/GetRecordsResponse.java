package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;

public class GetRecordsResponse {
    protected ArrayOfRecord records;

    public ArrayOfRecord getRecords() {
        return records;
    }
}
