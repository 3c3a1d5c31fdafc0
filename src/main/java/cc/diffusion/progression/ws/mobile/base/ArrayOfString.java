package cc.diffusion.progression.ws.mobile.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper of a list of String, as the web service exchanges it.
 */
public class ArrayOfString implements Serializable {
    protected List<String> value;

    public ArrayOfString() {
        super();
    }

    public List<String> getValue() {
        if (value == null) {
            value = new ArrayList<String>();
        }
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
