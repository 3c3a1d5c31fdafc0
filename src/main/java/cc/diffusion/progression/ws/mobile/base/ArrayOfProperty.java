package cc.diffusion.progression.ws.mobile.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper of a list of Property, as the web service exchanges it.
 */
public class ArrayOfProperty implements Serializable {
    protected List<Property> property;

    public ArrayOfProperty() {
        super();
    }

    /**
     * Copies the given list, so fixed-size or shared lists can be passed.
     */
    public ArrayOfProperty(List<Property> property) {
        this.property = new ArrayList<Property>(property);
    }

    public List<Property> getProperty() {
        if (property == null) {
            property = new ArrayList<Property>();
        }
        return property;
    }

    @Override
    public String toString() {
        return String.valueOf(property);
    }
}
