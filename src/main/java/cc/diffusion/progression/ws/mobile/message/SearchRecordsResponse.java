package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;

/**
 * Records found, with their total count when it was asked for.
 */
public class SearchRecordsResponse {
    protected ArrayOfRecord records;
    protected Long total;
    protected long timestamp;

    public ArrayOfRecord getRecords() {
        return records;
    }

    public Long getTotal() {
        return total;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
