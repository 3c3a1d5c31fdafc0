package cc.diffusion.progression.ws.mobile.base;

/**
 * Record that belongs to a user-defined type (client type, node type, resource type...).
 */
public abstract class TypedRecord extends Record {
    protected RecordRef typeRef;

    public RecordRef getTypeRef() {
        return typeRef;
    }

    public void setTypeRef(RecordRef typeRef) {
        this.typeRef = typeRef;
    }
}
