package cc.diffusion.progression.android.gson.ws.mobile;

import cc.diffusion.progression.ws.mobile.base.RecordField;
import cc.diffusion.progression.ws.mobile.base.RecordFieldType;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Keeps the class of a record field's value (Address, RecordRef, byte[], Boolean, ...) through
 * JSON, so a stored command gets back the same value it was queued with.
 */
public class RecordFieldAdapter implements JsonSerializer<RecordField>, JsonDeserializer<RecordField> {

    @Override
    public JsonElement serialize(RecordField field, Type type, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        json.add("type", context.serialize(field.getType(), RecordFieldType.class));
        json.addProperty("name", field.getName());
        PolymorphicValues.write(json, "value", field.getValue(), context);
        return json;
    }

    @Override
    public RecordField deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject json = element.getAsJsonObject();
        JsonElement name = json.get("name");
        return new RecordField((RecordFieldType) context.deserialize(json.get("type"), RecordFieldType.class),
                name == null || name.isJsonNull() ? null : name.getAsString(),
                PolymorphicValues.read(json, "value", context));
    }
}
