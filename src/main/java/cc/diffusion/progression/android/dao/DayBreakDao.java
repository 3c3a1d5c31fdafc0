/*
 * Builds the day-break settings from the stored properties of the module config named ccq.
 * getDayBreakConfig collects the name/value rows into a map. getDayBreakConfigFromPropertyMap then
 * fills a DayBreakConfig from the keys present, using BreakStatus for the three break flags and
 * parseTime for the times. Any failure along the way, in the query or in the parsing, is logged
 * and makes the whole result null.
 */
package cc.diffusion.progression.android.dao;

import android.content.Context;
import android.database.Cursor;

import cc.diffusion.progression.android.utils.daybreak.BreakStatus;
import cc.diffusion.progression.ws.mobile.daybreak.DayBreakConfig;

import java.time.LocalTime;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class DayBreakDao {

    private static final Logger LOG = Logger.getLogger(DayBreakDao.class);

    private final ProgressionDbWrapper db;

    public DayBreakDao(ProgressionDbWrapper db) {
        this.db = db;
    }

    public DayBreakDao(Context context) {
        this(ProgressionDao.getInstance(context).getDb());
    }

    /**
     * Builds a new DAO on each call, over the database that ProgressionDao gives for the context.
     */
    public static DayBreakDao getInstance(Context context) {
        return new DayBreakDao(context);
    }

    public DayBreakConfig getDayBreakConfig() {
        String query = "SELECT mcp.* " +
                "FROM MODULECONFIG_PROPERTIES mcp " +
                "JOIN MODULECONFIG mc ON mcp.module_config_id = mc._id " +
                "WHERE mc.module_name = ?";

        // The module name is a bound parameter. Rows are read by column name through
        // PropertyReader, and a name seen twice keeps its last value.
        try (Cursor cursor = db.rawQuery(query, new String[]{"ccq"})) {
            HashMap<String, String> properties = new HashMap<>();
            PropertyReader reader = PropertyReader.from(cursor);

            while (cursor.moveToNext()) {
                String name = reader.getString("name");
                String value = reader.getString("value");
                
                properties.put(name, value);
            }

            // No rows means no config at all, so callers get null instead of a config with every
            // field unset.
            return properties.isEmpty()
                    ? null
                    : getDayBreakConfigFromPropertyMap(properties);
        } catch (Exception e) {
            LOG.error("Error retrieving default day break config", e);
            return null;
        }
    }

    private DayBreakConfig getDayBreakConfigFromPropertyMap(HashMap<String, String> properties) {
        DayBreakConfig config = new DayBreakConfig();

        // A key missing from the map leaves the matching DayBreakConfig field as it was after
        // construction.
        if (properties.containsKey("breakTimeAmDefault")) {
            config.setAmBreak(BreakStatus.fromString(properties.get("breakTimeAmDefault")).value);
        }

        if (properties.containsKey("lunchTimeDefault")) {
            config.setLunchBreak(BreakStatus.fromString(properties.get("lunchTimeDefault")).value);
        }

        if (properties.containsKey("breakTimePmDefault")) {
            config.setPmBreak(BreakStatus.fromString(properties.get("breakTimePmDefault")).value);
        }

        if (properties.containsKey("breakTimeAm")) {
            config.setAmBreakTime(parseTime(properties.get("breakTimeAm")));
        }

        if (properties.containsKey("lunchTime")) {
            config.setLunchBreakTime(parseTime(properties.get("lunchTime")));
        }

        if (properties.containsKey("breakTimePm")) {
            config.setPmBreakTime(parseTime(properties.get("breakTimePm")));
        }

        // A duration that is present but empty reads as 0; non-numeric text makes parseInt throw.
        if (properties.containsKey("breakDurationAm")) {
            String breakDurationAm = properties.get("breakDurationAm");
            config.setAmBreakDuration(breakDurationAm == null || breakDurationAm.isEmpty()
                    ? 0
                    : Integer.parseInt(breakDurationAm));
        }
        if (properties.containsKey("lunchDuration")) {
            String lunchDuration = properties.get("lunchDuration");
            config.setLunchBreakDuration(lunchDuration == null || lunchDuration.isEmpty()
                    ? 0
                    : Integer.parseInt(lunchDuration));
        }
        if (properties.containsKey("breakDurationPm")) {
            String breakDurationPm = properties.get("breakDurationPm");
            config.setPmBreakDuration(breakDurationPm == null || breakDurationPm.isEmpty()
                    ? 0
                    : Integer.parseInt(breakDurationPm));
        }

        return config;
    }

    private LocalTime parseTime(String timeString) {
        if (timeString == null || timeString.trim().isEmpty()) {
            return null;
        }

        // Only the first two colon-separated parts count, so "12:30:00" gives 12:30. A value
        // without a colon throws, and an hour above 23 or a minute above 59 makes LocalTime.of
        // throw.
        String[] parts = timeString.split(":");
        if (parts.length < 2) {
            throw new IllegalArgumentException("Error parsing time: " + timeString);
        }

        int hour = Integer.parseInt(parts[0]);
        int minute = Integer.parseInt(parts[1]);
        return LocalTime.of(hour, minute);
    }

}
