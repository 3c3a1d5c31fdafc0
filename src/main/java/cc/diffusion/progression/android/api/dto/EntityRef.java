/*
 * Names a record by one field and its value. Factories cover uid, id, externalId and label, and
 * the text form is the one EntityRefAdapter reads back.
 */
package cc.diffusion.progression.android.api.dto;

import java.util.Objects;

public class EntityRef {

    private final String field;
    private final String value;

    public EntityRef(String field, String value) {
        this.field = field;
        this.value = value;
    }

    public static EntityRef byUid(String uid) {
        return new EntityRef("uid", uid);
    }

    public static EntityRef byId(long id) {
        // The numeric id is stored as text, so byId(42) holds the value "42" and equals new
        // EntityRef("id", "42").
        return new EntityRef("id", String.format("%s", id));
    }

    public static EntityRef byExternalId(String externalId) {
        return new EntityRef("externalId", externalId);
    }

    public static EntityRef byLabel(String label) {
        return new EntityRef("label", label);
    }

    public String getField() {
        return field;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // A label prints as its bare value; any other field prints as field:value, so byUid("x")
        // gives "uid:x".
        return "label".equals(field)
                ? value
                : field + ":" + value;
    }

    /**
     * Two refs are equal when both field and value match, nulls included. hashCode combines the
     * same two fields, so it agrees with equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        EntityRef entityRef = (EntityRef) o;
        if (!Objects.equals(field, entityRef.field)) {
            return false;
        }
        return Objects.equals(value, entityRef.value);
    }

    @Override
    public int hashCode() {
        int result = field != null
                ? field.hashCode()
                : 0;

        result = 31 * result + (value != null
                ? value.hashCode()
                : 0);
        return result;
    }

}
