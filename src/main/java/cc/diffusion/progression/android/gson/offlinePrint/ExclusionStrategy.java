package cc.diffusion.progression.android.gson.offlinePrint;

import com.google.gson.FieldAttributes;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExclusionStrategy implements com.google.gson.ExclusionStrategy {

    /**
     * Keys are fully qualified class names, and values list the fields dropped from that class's
     * JSON.
     */
    private static final Map<String, List<String>> EXCLUDED_FIELDS = new HashMap<String, List<String>>();

    static {
        EXCLUDED_FIELDS.put("cc.diffusion.progression.ws.mobile.auth.Profile", Arrays.asList("role", "mobileConf"));
        EXCLUDED_FIELDS.put("cc.diffusion.progression.ws.mobile.task.TaskType", Arrays.asList("propertiesDisplayOrder", "propertyGroups", "contextPropertyConfigurations", "offlineTemplate", "offlineTemplateCss"));
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        List<String> excludedFields = EXCLUDED_FIELDS.get(clazz.getName());
        // A whole class is skipped only when it maps to an empty list. Both entries above list
        // fields, so neither class is skipped.
        return excludedFields != null && excludedFields.isEmpty();
    }

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        // Lookup uses the declaring class, so these fields stay excluded when a subclass is
        // serialized.
        List<String> excludedFields = EXCLUDED_FIELDS.get(f.getDeclaringClass().getName());
        return excludedFields != null ? excludedFields.contains(f.getName())
                : false;
    }

}
