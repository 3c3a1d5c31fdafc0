package cc.diffusion.progression.android.gson.ws.mobile;

import cc.diffusion.progression.android.command.mobile.UpdateRecordFieldCommand;
import cc.diffusion.progression.ws.mobile.base.RecordField;
import cc.diffusion.progression.ws.mobile.base.RecordRef;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Stores an UpdateRecordFieldCommand as its record reference and field, and rebuilds it through
 * its constructor; the field's value keeps its class through RecordFieldAdapter.
 */
public class UpdateRecordFieldCommandAdapter implements JsonSerializer<UpdateRecordFieldCommand>, JsonDeserializer<UpdateRecordFieldCommand> {

    @Override
    public JsonElement serialize(UpdateRecordFieldCommand command, Type type, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        json.add("recordRef", context.serialize(command.getRecordRef(), RecordRef.class));
        json.add("recordField", context.serialize(command.getRecordField(), RecordField.class));
        return json;
    }

    @Override
    public UpdateRecordFieldCommand deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject json = element.getAsJsonObject();
        return new UpdateRecordFieldCommand((RecordRef) context.deserialize(json.get("recordRef"), RecordRef.class),
                (RecordField) context.deserialize(json.get("recordField"), RecordField.class));
    }
}
