/*
 * Reads and writes EntityRef as a single string, using EntityRef.toString for output and a prefix
 * match for input.
 */
package cc.diffusion.progression.android.api.jsonAdapter;

import cc.diffusion.progression.android.api.dto.EntityRef;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

import org.apache.commons.lang.StringUtils;

public class EntityRefAdapter {

    @ToJson
    public String toJson(EntityRef ref) {
        return ref == null
                ? null
                : ref.toString();
    }

    @FromJson
    public EntityRef fromJson(String json) {
        if (StringUtils.isEmpty(json)) {
            return null;
        }

        String trimmed = json.trim();
        // Text is trimmed before matching, and text with none of these prefixes becomes a label.
        // For example, " externalId:A7 " gives field externalId with value A7, while "Main office"
        // gives a label.
        String[] fields = { "uid", "id", "externalId", "label" };
        
        for (String field : fields) {
            String prefix = field + ":";

            if (trimmed.startsWith(prefix)) {
                String value = trimmed.substring(prefix.length());
                return new EntityRef(field, value);
            }
        }

        return new EntityRef("label", trimmed);
    }

}
