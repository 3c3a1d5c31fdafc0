package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.base.RecordRef;

/**
 * Reference of the created record, with its new id.
 */
public class CreateRecordResponse {
    protected RecordRef recordRef;

    public RecordRef getRecordRef() {
        return recordRef;
    }
}
