package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.base.Record;

/**
 * The record asked for, or null when none matches.
 */
public class GetRecordResponse {
    protected Record record;

    public Record getRecord() {
        return record;
    }
}
