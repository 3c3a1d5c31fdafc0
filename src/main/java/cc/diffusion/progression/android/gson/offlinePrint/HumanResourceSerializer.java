package cc.diffusion.progression.android.gson.offlinePrint;

import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.resource.HumanResource;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes the user's human resource for offline print: ids, label, type and its properties laid
 * out against the human resource's own type. The print adds the signature file and attachments
 * itself.
 */
public class HumanResourceSerializer implements JsonSerializer<HumanResource> {

    private final ProgressionActivity activity;
    private final ProgressionDao dao;

    public HumanResourceSerializer(ProgressionActivity activity, ProgressionDao dao) {
        this.activity = activity;
        this.dao = dao;
    }

    @Override
    public JsonElement serialize(HumanResource humanResource, Type type, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        json.addProperty("id", humanResource.getId());
        json.addProperty("uid", humanResource.getUID());
        json.addProperty("label", humanResource.getLabel());
        json.add("typeRef", context.serialize(humanResource.getTypeRef(), RecordRef.class));
        cc.diffusion.progression.ws.mobile.base.Type hrType = humanResource.getTypeRef() != null
                ? (cc.diffusion.progression.ws.mobile.base.Type) dao.get(humanResource.getTypeRef()) : null;
        json.add("properties", RecordsUtils.arrayOfPropertyToJson(activity, humanResource.getProperties(), hrType));
        json.add("metas", RecordsUtils.metaToJson(humanResource.getMetas()));
        return json;
    }
}
