package cc.diffusion.progression.android.utils;

import cc.diffusion.progression.ws.mobile.base.RecordRef;

import java.io.Serializable;

/**
 * A scanned barcode resolved to a task, with the product or task item that matched it. Passed to
 * the task screen as an intent extra.
 */
public class BarcodeRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String taskUid;
    private final RecordRef itemRef;

    public BarcodeRecord(String taskUid, RecordRef itemRef) {
        this.taskUid = taskUid;
        this.itemRef = itemRef;
    }

    public String getTaskUid() {
        return taskUid;
    }

    public RecordRef getItemRef() {
        return itemRef;
    }
}
