package cc.diffusion.progression.android.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Day arithmetic on calendars. Every method returns a new calendar and leaves its argument as it
 * was.
 */
public final class CalendarUtils {

    /**
     * Visit (rv) date and time, and the time alone for a visit on the day shown.
     */
    public static final SimpleDateFormat RV_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    public static final SimpleDateFormat RV_FORMAT_SHORT = new SimpleDateFormat("HH:mm");

    private CalendarUtils() {
    }

    public static Calendar addDay(Calendar calendar, int days) {
        Calendar result = (Calendar) calendar.clone();
        result.add(Calendar.DATE, days);
        return result;
    }

    /**
     * 00:00:00.000 of the same day.
     */
    public static Calendar startOfTheDay(Calendar calendar) {
        Calendar result = (Calendar) calendar.clone();
        result.set(Calendar.HOUR_OF_DAY, 0);
        result.set(Calendar.MINUTE, 0);
        result.set(Calendar.SECOND, 0);
        result.set(Calendar.MILLISECOND, 0);
        return result;
    }

    /**
     * 23:59:59.999 of the same day.
     */
    public static Calendar endOfTheDay(Calendar calendar) {
        Calendar result = (Calendar) calendar.clone();
        result.set(Calendar.HOUR_OF_DAY, 23);
        result.set(Calendar.MINUTE, 59);
        result.set(Calendar.SECOND, 59);
        result.set(Calendar.MILLISECOND, 999);
        return result;
    }

    public static boolean isSameDay(Calendar first, Calendar second) {
        return first.get(Calendar.ERA) == second.get(Calendar.ERA)
                && first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }
}
