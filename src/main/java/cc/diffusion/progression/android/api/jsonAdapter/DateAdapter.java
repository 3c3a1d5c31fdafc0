package cc.diffusion.progression.android.api.jsonAdapter;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

import java.time.OffsetDateTime;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * Reads and writes the record timestamps (created, updated, removed) as ISO date-times with an
 * offset, e.g. "2021-04-30T15:27:37.833Z". Null or empty text gives null.
 */
public class DateAdapter {

    @FromJson
    public Date fromJson(String dateString) {
        return StringUtils.isEmpty(dateString)
                ? null
                : Date.from(OffsetDateTime.parse(dateString).toInstant());
    }

    @ToJson
    public String toJson(Date date) {
        return date == null
                ? null
                : date.toInstant().toString();
    }

}
