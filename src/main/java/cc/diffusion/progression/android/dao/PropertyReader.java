/*
 * Typed, nullable column reads for building records, with from wrapping an Android Cursor in a
 * CursorPropertyReader.
 */
package cc.diffusion.progression.android.dao;

import android.database.Cursor;

import java.math.BigDecimal;
import java.util.Date;

public interface PropertyReader {

    static PropertyReader from(Cursor cursor) {
        return new CursorPropertyReader(cursor);
    }

    String getString(String name);

    Boolean getBoolean(String name);

    Long getLong(String name);

    BigDecimal getBigDecimal(String name);

    Date getDate(String name);
}
