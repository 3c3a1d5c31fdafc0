/*
 * Maps LocalTime to and from hour:minute text; null and empty text read as null.
 */
package cc.diffusion.progression.android.api.jsonAdapter;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import org.apache.commons.lang.StringUtils;

public class LocalTimeAdapter {

    /**
     * With H the hour is printed without a leading zero, so nine hours five minutes is written
     * "9:05". Both "9:05" and "09:05" parse, and trailing seconds make parsing throw.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("H:mm");

    @FromJson
    public LocalTime fromJson(String timeString) {
        return StringUtils.isEmpty(timeString)
                ? null
                : LocalTime.parse(timeString, FORMATTER);
    }

    @ToJson
    public String toJson(LocalTime time) {
        return time == null
                ? null
                : time.format(FORMATTER);
    }

}
