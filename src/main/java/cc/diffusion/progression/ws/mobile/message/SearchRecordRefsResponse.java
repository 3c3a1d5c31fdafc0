package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;

public class SearchRecordRefsResponse {
    protected ArrayOfRecordRef recordRefs;

    public ArrayOfRecordRef getRecordRefs() {
        return recordRefs;
    }
}
