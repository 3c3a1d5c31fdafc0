/*
 * Reads a date range as one or two ISO dates separated by a comma, handing each date to
 * LocalDateAdapter. Output is whatever LocalDateRange.toString produces.
 */
package cc.diffusion.progression.android.api.jsonAdapter;

import cc.diffusion.progression.android.api.dto.LocalDateRange;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

import java.time.LocalDate;

import org.apache.commons.lang.StringUtils;

public class LocalDateRangeAdapter {
   
    private static final LocalDateAdapter localDateAdapter = new LocalDateAdapter();

    @FromJson
    public LocalDateRange fromJson(String rangeString) {
        if (StringUtils.isEmpty(rangeString)) {
            return null;
        }

        // One part gives a range with no end, two parts give start and end, and three or more
        // throw. String.split drops trailing empty parts, so "start," counts as one part. ",end"
        // gives a null start, because the empty first part reads as null.
        String[] parts = rangeString.split(",");
        if (parts.length == 1) {
            LocalDate start = localDateAdapter.fromJson(parts[0].trim());
            return new LocalDateRange(start, null);
        } else if (parts.length == 2) {
            LocalDate start = localDateAdapter.fromJson(parts[0].trim());
            LocalDate end = localDateAdapter.fromJson(parts[1].trim());
            return new LocalDateRange(start, end);
        } else {
            throw new IllegalArgumentException("Invalid LocalDateRange format: " + rangeString);
        }
    }

    @ToJson
    public String toJson(LocalDateRange range) {
        return range == null
                ? null
                : range.toString();    
    }

}
