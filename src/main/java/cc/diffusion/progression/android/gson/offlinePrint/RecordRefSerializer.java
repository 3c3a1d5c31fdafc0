/*
 * Expands a RecordRef into JSON for offline printing by loading the referenced record through
 * ProgressionDao and adding whatever that record provides. The reference's id, uid and label are
 * always written first. A labeled record's own label then replaces the reference label, a typed
 * record adds its type ref and typed properties, and an addressed record adds its address.
 */
package cc.diffusion.progression.android.gson.offlinePrint;

import android.app.Activity;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.base.AddressedRecord;
import cc.diffusion.progression.ws.mobile.base.LabeledRecord;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.TypedRecord;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class RecordRefSerializer implements JsonSerializer<RecordRef> {

    protected ProgressionDao dao;
    protected GsonBuilder gsonBuilder;
    protected Activity activity;

    /**
     * The DAO is fetched once from the activity and reused on every call, while the builder is
     * kept so each call creates a Gson from the builder's current configuration.
     */
    public RecordRefSerializer(Activity activity, GsonBuilder gsonBuilder) {
        this.activity = activity;
        this.dao = ProgressionDao.getInstance(activity);
        this.gsonBuilder = gsonBuilder;
    }

    public JsonElement serialize(RecordRef recordRef, Type type, JsonSerializationContext context) {
        Gson gson = gsonBuilder.create();
        JsonObject json = new JsonObject();
        json.addProperty("id", recordRef.getId());
        json.addProperty("uid", recordRef.getUID());
        json.addProperty("label", recordRef.getLabel());

        Record record;
        try {
            record = dao.get(recordRef);
        } catch(UnsupportedOperationException e){
            return json;
        }

        if (record instanceof LabeledRecord) {
            json.addProperty("label", ((LabeledRecord) record).getLabel());
        }

        if (record instanceof TypedRecord) {
            json.add("typeRef", context.serialize(((TypedRecord) record).getTypeRef()));
            if (record.getProperties() != null) {
                // Properties are rendered against the Type record that the DAO loads for the
                // record's type ref, and are skipped when the record has none.
                json.add("properties", RecordsUtils.arrayOfPropertyToJson(activity, record.getProperties(), (cc.diffusion.progression.ws.mobile.base.Type) dao.get(((TypedRecord) record).getTypeRef())));
            }
        }
        if (record instanceof AddressedRecord) {
            // The address goes in as a JSON-encoded string value, not as a nested object.
            json.addProperty("address", gson.toJson(((AddressedRecord) record).getAddress()));
        }

        return json;
    }

}
