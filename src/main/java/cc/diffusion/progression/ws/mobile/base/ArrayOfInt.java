package cc.diffusion.progression.ws.mobile.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper of a list of Integer, as the web service exchanges it.
 */
public class ArrayOfInt implements Serializable {
    protected List<Integer> value;

    public ArrayOfInt() {
        super();
    }

    public List<Integer> getValue() {
        if (value == null) {
            value = new ArrayList<Integer>();
        }
        return value;
    }
}
