package cc.diffusion.progression.android.gson.offlinePrint;

import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.Record;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes a list of records as a plain JSON array, so print templates can loop over it. Each record
 * is written with all the fields of its own class.
 */
public class ArrayOfRecordSerializer implements JsonSerializer<ArrayOfRecord> {

    @Override
    public JsonElement serialize(ArrayOfRecord records, Type type, JsonSerializationContext context) {
        JsonArray json = new JsonArray();
        for (Record record : records.getRecord()) {
            json.add(record != null ? context.serialize(record, record.getClass()) : JsonNull.INSTANCE);
        }
        return json;
    }
}
