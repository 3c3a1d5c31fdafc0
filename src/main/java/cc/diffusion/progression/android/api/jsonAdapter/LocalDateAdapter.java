/*
 * Maps LocalDate to and from ISO year-month-day text. Null and empty text both read as null, and
 * text in any other form makes LocalDate.parse throw.
 */
package cc.diffusion.progression.android.api.jsonAdapter;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.apache.commons.lang.StringUtils;

public class LocalDateAdapter {

    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ISO_LOCAL_DATE;

    @FromJson
    public LocalDate fromJson(String dateString) {
        return StringUtils.isEmpty(dateString)
                ? null
                : LocalDate.parse(dateString, FORMATTER);
    }

    @ToJson
    public String toJson(LocalDate date) {
        return date == null
                ? null
                : date.format(FORMATTER);
    }

}
