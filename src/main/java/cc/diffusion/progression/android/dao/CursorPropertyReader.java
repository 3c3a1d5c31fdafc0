/*
 * Reads typed values from the current row of an Android Cursor by column name, as the
 * Cursor-backed PropertyReader. Every getter looks up the column index and returns null when the
 * column is missing (index -1) or holds SQL NULL, so absent data yields null rather than an
 * exception. The cursor must already be positioned on a row.
 */
package cc.diffusion.progression.android.dao;

import android.database.Cursor;

import cc.diffusion.progression.android.utils.Utils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Optional;

public class CursorPropertyReader implements PropertyReader {
    private final Cursor cursor;

    public CursorPropertyReader(Cursor cursor) {
        this.cursor = cursor;
    }

    @Override
    public String getString(String name) {
        return Optional.of(cursor.getColumnIndex(name))
                .filter(i -> i > -1 && !cursor.isNull(i))
                .map(cursor::getString)
                .orElse(null);
    }

    @Override
    public Boolean getBoolean(String name) {
        // A stored integer maps to true only when it is exactly 1; 0, 2 or -1 all give false.
        return Optional.of(cursor.getColumnIndex(name))
                .filter(i -> i > -1 && !cursor.isNull(i))
                .map(cursor::getInt)
                .map(i -> i == 1)
                .orElse(null);
    }

    @Override
    public Long getLong(String name) {
        return Optional.of(cursor.getColumnIndex(name))
                .filter(i -> i > -1 && !cursor.isNull(i))
                .map(cursor::getLong)
                .orElse(null);
    }

    @Override
    public BigDecimal getBigDecimal(String name) {
        return Optional.of(cursor.getColumnIndex(name))
                .filter(i -> i > -1 && !cursor.isNull(i))
                .map(cursor::getDouble)
                .map(Utils::newBigDecimal)
                .orElse(null);
    }

    @Override
    public Date getDate(String name) {
        // The column holds epoch milliseconds, which become a Date.
        return Optional.of(cursor.getColumnIndex(name))
                .filter(i -> i > -1 && !cursor.isNull(i))
                .map(cursor::getLong)
                .map(Date::new)
                .orElse(null);
    }
}
