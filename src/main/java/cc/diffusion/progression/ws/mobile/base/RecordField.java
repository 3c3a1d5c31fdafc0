package cc.diffusion.progression.ws.mobile.base;

import java.io.Serializable;

/**
 * One field of a record sent alone to the server: a plain field, a property, a meta or a
 * signature.
 */
public class RecordField implements Serializable {
    protected RecordFieldType type;
    protected String name;
    protected Object value;

    public RecordField(RecordFieldType type, String name, Object value) {
        this.type = type;
        this.name = name;
        this.value = value;
    }

    public RecordFieldType getType() {
        return type;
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
}
