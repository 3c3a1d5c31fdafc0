package cc.diffusion.progression.android.gson.ws.mobile;

import cc.diffusion.progression.ws.mobile.base.Record;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes a record held under an abstract type (Record) with the name of its concrete class, so it
 * is rebuilt as a Client, a Task, ... when a stored command is read back.
 */
public class RecordAdapter<T extends Record> implements JsonSerializer<T>, JsonDeserializer<T> {

    @Override
    public JsonElement serialize(T record, Type type, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        PolymorphicValues.write(json, "record", record, context);
        return json;
    }

    @Override
    public T deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
        return PolymorphicValues.read(element.getAsJsonObject(), "record", context);
    }
}
