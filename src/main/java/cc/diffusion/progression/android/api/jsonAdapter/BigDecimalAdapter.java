/*
 * Moshi adapter that carries BigDecimal values as JSON strings and passes nulls through unchanged.
 */
package cc.diffusion.progression.android.api.jsonAdapter;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

import java.math.BigDecimal;

public class BigDecimalAdapter {
    @ToJson
    public String toJson(BigDecimal bigDecimal) {
        // toPlainString avoids exponent form, so 1E+3 is written as "1000".
        return bigDecimal != null ? bigDecimal.toPlainString() : null;
    }

    @FromJson
    public BigDecimal fromJson(String bigDecimalString) {
        return bigDecimalString != null ? new BigDecimal(bigDecimalString) : null;
    }
}
