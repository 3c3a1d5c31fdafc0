package cc.diffusion.progression.ws.mobile.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper of a list of Long, as the web service exchanges it.
 */
public class ArrayOfLong implements Serializable {
    protected List<Long> value;

    /**
     * Copies the given list, so fixed-size or shared lists can be passed.
     */
    public ArrayOfLong(List<Long> value) {
        this.value = new ArrayList<Long>(value);
    }

    public List<Long> getValue() {
        if (value == null) {
            value = new ArrayList<Long>();
        }
        return value;
    }
}
