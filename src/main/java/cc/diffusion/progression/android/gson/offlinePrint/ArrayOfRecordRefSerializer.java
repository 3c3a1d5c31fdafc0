package cc.diffusion.progression.android.gson.offlinePrint;

import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordRef;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes a list of references as a plain JSON array, so print templates can loop over it. Each
 * reference goes through the RecordRef serializer, which expands it into its record.
 */
public class ArrayOfRecordRefSerializer implements JsonSerializer<ArrayOfRecordRef> {

    @Override
    public JsonElement serialize(ArrayOfRecordRef refs, Type type, JsonSerializationContext context) {
        JsonArray json = new JsonArray();
        for (RecordRef ref : refs.getRecordRef()) {
            json.add(context.serialize(ref, RecordRef.class));
        }
        return json;
    }
}
