package cc.diffusion.progression.ws.mobile.base;

import java.io.Serializable;

/**
 * Named value: a user-defined property of a record, a meta, or a query parameter.
 */
public class Property implements Serializable {
    protected String name;
    protected Object value;

    public Property() {
        super();
    }

    public Property(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
