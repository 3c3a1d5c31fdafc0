package cc.diffusion.progression.android.gson.ws.mobile;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

/**
 * Writes a value whose declared type is too wide to rebuild it from JSON (Object, Record) under
 * "name", with the name of its class under "nameClass", and reads it back as an instance of that
 * class. A null value is left out.
 */
final class PolymorphicValues {

    private PolymorphicValues() {
    }

    static void write(JsonObject json, String name, Object value, JsonSerializationContext context) {
        if (value != null) {
            json.addProperty(name + "Class", value.getClass().getName());
            json.add(name, context.serialize(value, value.getClass()));
        }
    }

    static <T> T read(JsonObject json, String name, JsonDeserializationContext context) {
        JsonElement className = json.get(name + "Class");
        JsonElement value = json.get(name);
        if (className == null || className.isJsonNull() || value == null || value.isJsonNull()) {
            return null;
        }
        try {
            return context.deserialize(value, Class.forName(className.getAsString()));
        } catch (ClassNotFoundException e) {
            throw new JsonParseException("Unknown class " + className.getAsString(), e);
        }
    }
}
