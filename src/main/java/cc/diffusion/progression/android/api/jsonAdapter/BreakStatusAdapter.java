/*
 * Converts Boolean properties marked with the BreakStatus qualifier to and from their status text
 * through the daybreak BreakStatus type. Null passes through unchanged in both directions.
 */
package cc.diffusion.progression.android.api.jsonAdapter;

import cc.diffusion.progression.android.api.jsonQualifier.BreakStatus;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class BreakStatusAdapter {

    @ToJson
    public String toJson(@BreakStatus Boolean value) {
        return value == null
                ? null
                : cc.diffusion.progression.android.utils.daybreak.BreakStatus.fromBoolean(value).name;
    }

    @BreakStatus
    @FromJson
    public Boolean fromJson(String status) {
        return status == null
                ? null
                : cc.diffusion.progression.android.utils.daybreak.BreakStatus.fromString(status).value;
    }

}
