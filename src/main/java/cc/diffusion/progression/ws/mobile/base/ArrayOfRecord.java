package cc.diffusion.progression.ws.mobile.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper of a list of Record, as the web service exchanges it.
 */
public class ArrayOfRecord implements Serializable {
    protected List<Record> record;

    public ArrayOfRecord() {
        super();
    }

    /**
     * Copies the given list, so fixed-size or shared lists can be passed.
     */
    public ArrayOfRecord(List<Record> record) {
        this.record = new ArrayList<Record>(record);
    }

    public List<Record> getRecord() {
        if (record == null) {
            record = new ArrayList<Record>();
        }
        return record;
    }

    /**
     * Takes the list itself, not a copy, so a list of a record subclass can be set.
     */
    @SuppressWarnings("unchecked")
    public void setRecord(List<? extends Record> record) {
        this.record = (List<Record>) record;
    }
}
