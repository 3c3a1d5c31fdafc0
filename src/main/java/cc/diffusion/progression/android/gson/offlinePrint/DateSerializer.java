/*
 * Writes a Date as a single JSON string using the shared Utils.DATETIME_FORMAT pattern, and writes
 * a null date as an empty string rather than JSON null.
 */
package cc.diffusion.progression.android.gson.offlinePrint;

import cc.diffusion.progression.android.utils.Utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

public class DateSerializer implements JsonSerializer<Date> {

    @Override
    public JsonElement serialize(Date date, Type type, JsonSerializationContext context) {
        return (date != null ? new JsonPrimitive(Utils.DATETIME_FORMAT.format(date)) : new JsonPrimitive(""));
    }
}
