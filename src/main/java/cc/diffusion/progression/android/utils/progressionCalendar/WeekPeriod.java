/*
 * Models one seven-day window, stored as the start of its first day, plus the offset of the
 * selected day within it and the configured first day of week. Every other date is derived by
 * adding days to the first date, and the window can be serialized.
 */
package cc.diffusion.progression.android.utils.progressionCalendar;

import cc.diffusion.progression.android.utils.CalendarUtils;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.conf.ModuleConfig;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.commons.validator.GenericValidator;

public class WeekPeriod implements Serializable {
    /**
     * Package-visible so subclasses here can read it. The setter does not check that the value
     * stays within 0 to 6.
     */
    int currentPosition;
    private Calendar firstDate;
    private int firstDayOfWeek;
    public int defaultPosition;

    protected WeekPeriod(Calendar firstDay, int defaultFirstDayOfWeek, int currentPosition) {
        firstDayOfWeek = defaultFirstDayOfWeek;
        this.currentPosition = currentPosition;
        firstDate = CalendarUtils.startOfTheDay(firstDay);

        defaultPosition = 0;
    }

    /**
     * Finds today's offset within the configured week. Example: with a configured value of 0 on a
     * Monday (DAY_OF_WEEK 2), 2 - 0 - 1 = 1, so the week began Sunday. With 1 on a Sunday, 1 - 1 -
     * 1 = -1 becomes 6, so the week began the Monday six days earlier.
     */
    public WeekPeriod(ModuleConfig config) {
        firstDayOfWeek = getDefaultFirstDayOfWeek(config);

        // Java NOTICE : 1 => Sunday, 2 => Monday
        int todayDayInWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - firstDayOfWeek - 1;
        currentPosition = todayDayInWeek;
        if (todayDayInWeek < 0) {
            currentPosition = 7 + todayDayInWeek;
        }

        firstDate = CalendarUtils.startOfTheDay(CalendarUtils.addDay(Calendar.getInstance(), -currentPosition));

        defaultPosition = 0;
    }

    /**
     * A null config or a blank property gives 0; text that is not a number throws
     * NumberFormatException.
     */
    private static int getDefaultFirstDayOfWeek(ModuleConfig config) {
        if (config == null) return 0;
        String firstDayOfWeek = (String) RecordsUtils.getPropertyValue(config, "firstDayOfWeek");

        if (GenericValidator.isBlankOrNull(firstDayOfWeek)) return 0;

        return Integer.parseInt(firstDayOfWeek);
    }

    public Calendar getFirstDate() {
        return firstDate;
    }

    public Calendar getLastDate() {
        return CalendarUtils.endOfTheDay(CalendarUtils.addDay(firstDate, 6));
    }

    public Calendar getCurrentDate() {
        return CalendarUtils.addDay(firstDate, currentPosition);
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * The same offset counted from 1 instead of 0.
     */
    public int getCurrentPage() {
        return currentPosition + 1;
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    public int getFirstDayOfWeek() {
        return firstDayOfWeek;
    }

    /**
     * Moves by whole weeks; for example, an offset of -1 gives the previous week's first date.
     */
    public Calendar getFirstDate(int offset) {
        return CalendarUtils.addDay(getFirstDate(), 7 * offset);
    }

    @Override
    public String toString() {
        Calendar firstDate = getFirstDate();
        // Uses the default date style and locale, so the text depends on the device settings.
        SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
        return sdf.format(firstDate.getTime());
    }
}
