package cc.diffusion.progression.ws.mobile.conf;

import java.io.Serializable;

/**
 * Entry of the main menu. A static entry point names a built-in screen by its id; the others
 * open their url in the given target.
 */
public class EntryPoint implements Serializable {
    protected String id;
    protected String label;
    protected String url;
    protected String target;
    protected boolean _static;
    protected int index;

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getUrl() {
        return url;
    }

    public String getTarget() {
        return target;
    }

    public boolean isStatic() {
        return _static;
    }

    public int getIndex() {
        return index;
    }
}
