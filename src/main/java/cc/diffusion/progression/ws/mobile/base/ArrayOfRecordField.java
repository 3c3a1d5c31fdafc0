package cc.diffusion.progression.ws.mobile.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper of a list of RecordField, as the web service exchanges it.
 */
public class ArrayOfRecordField implements Serializable {
    protected List<RecordField> recordField;

    public ArrayOfRecordField() {
        super();
    }

    /**
     * Copies the given list, so fixed-size or shared lists can be passed.
     */
    public ArrayOfRecordField(List<RecordField> recordField) {
        this.recordField = new ArrayList<RecordField>(recordField);
    }

    public List<RecordField> getRecordField() {
        if (recordField == null) {
            recordField = new ArrayList<RecordField>();
        }
        return recordField;
    }
}
