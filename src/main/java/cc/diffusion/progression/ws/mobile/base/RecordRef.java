/*
 * Points at a record by type, numeric id, uid and optional display label without holding the
 * record itself. A ref can be built from a Record or from its parts, compared with loose matching
 * on uid and id, and written as JSON.
 */
package cc.diffusion.progression.ws.mobile.base;

import com.google.gson.JsonObject;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

public class RecordRef implements Serializable {

    private static final long serialVersionUID = 2879650034859217138L;
    protected RecordType type;
    /**
     * Zero stands for no id here, since this field is a primitive long, unlike the Long in Record.
     */
    protected long id;
    protected String uid;
    protected String label;

    public RecordRef() {
        super();
    }

    /**
     * Copies the type, id and uid but not the label. The record's id must be non-null because it
     * is unboxed into the long field.
     */
    public RecordRef(Record record) {
        super();
        this.type = record.getRecordType();
        this.id = record.getId();
        this.uid = record.getUID();
    }

    public RecordRef(RecordType type, String uid, long id) {
        super();
        this.type = type;
        this.uid = uid;
        this.id = id;
    }

    public RecordRef(RecordType type, String uid, long id, String label) {
        this.type = type;
        this.uid = uid;
        this.id = id;
        this.label = label;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public RecordType getType() {
        return type;
    }

    public void setType(RecordType type) {
        this.type = type;
    }

    public String getUID() {
        return uid;
    }

    public void setUID(String u) {
        this.uid = u;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Types must be both null or equal. Two refs with no uid and id 0 are never equal. Matching
     * uids make refs equal unless both ids are non-zero and differ, so (TASK, "u1", 0) equals
     * (TASK, "u1", 9) but (TASK, "u1", 3) does not. Failing that, equal positive ids decide, so
     * (TASK, "a", 5) equals (TASK, "b", 5).
     */
    @Override
    public boolean equals(Object otherObj) {
        if (otherObj == null || !(otherObj instanceof RecordRef))
            return false;

        RecordRef otherRecordRef = (RecordRef) otherObj;

        if ((getType() != null && otherRecordRef.getType() == null) || getType() == null
                && otherRecordRef.getType() != null)
            return false;
        if (otherRecordRef.getType() != null && getType() != null && !otherRecordRef.getType().equals(getType()))
            return false;

        if (uid == null && otherRecordRef.getUID() == null && id == 0 && otherRecordRef.getId() == 0)
            return false;

        if (uid != null && otherRecordRef.getUID() != null && uid.equals(otherRecordRef.getUID())) {
            if (id != 0 && otherRecordRef.getId() != 0 && id != otherRecordRef.getId())
                return false;
            return true;
        } else if (id > 0 && id == otherRecordRef.getId())
            return true;

        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the text of the type only, since equal refs may differ in id or uid; TASK
        // gives "TASK".
        return (""+type).hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        sb.append("id=").append(id).append(", type=").append(type);
        if (StringUtils.isNotEmpty(uid))
            sb.append(", uid='").append(uid).append('\'');
        if (StringUtils.isNotEmpty(label))
            sb.append(", label='").append(label);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Writes id, uid and label only; the type does not appear in the JSON.
     */
    public JsonObject toJson() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("id", getId());
        jsonObject.addProperty("uid", getUID());
        jsonObject.addProperty("label", getLabel());
        return jsonObject;
    }
}
