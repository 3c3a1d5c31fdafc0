package cc.diffusion.progression.ws.mobile.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper of a list of RecordRef, as the web service exchanges it.
 */
public class ArrayOfRecordRef implements Serializable {
    protected List<RecordRef> recordRef;

    public ArrayOfRecordRef() {
        super();
    }

    public ArrayOfRecordRef(int initialCapacity) {
        this.recordRef = new ArrayList<RecordRef>(initialCapacity);
    }

    /**
     * Copies the given list, so fixed-size or shared lists can be passed.
     */
    public ArrayOfRecordRef(List<RecordRef> recordRef) {
        this.recordRef = new ArrayList<RecordRef>(recordRef);
    }

    public List<RecordRef> getRecordRef() {
        if (recordRef == null) {
            recordRef = new ArrayList<RecordRef>();
        }
        return recordRef;
    }

    @Override
    public String toString() {
        return String.valueOf(recordRef);
    }
}
