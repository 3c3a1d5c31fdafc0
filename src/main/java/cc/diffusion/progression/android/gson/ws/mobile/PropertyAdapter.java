package cc.diffusion.progression.android.gson.ws.mobile;

import cc.diffusion.progression.ws.mobile.base.Property;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Keeps the class of a property's value (String, Long, Date, RecordRef, ...) through JSON, so a
 * stored command gets back the same value it was queued with.
 */
public class PropertyAdapter implements JsonSerializer<Property>, JsonDeserializer<Property> {

    @Override
    public JsonElement serialize(Property property, Type type, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        json.addProperty("name", property.getName());
        PolymorphicValues.write(json, "value", property.getValue(), context);
        return json;
    }

    @Override
    public Property deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject json = element.getAsJsonObject();
        JsonElement name = json.get("name");
        return new Property(name == null || name.isJsonNull() ? null : name.getAsString(),
                PolymorphicValues.read(json, "value", context));
    }
}
