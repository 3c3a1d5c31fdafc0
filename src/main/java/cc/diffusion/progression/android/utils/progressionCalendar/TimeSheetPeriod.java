/*
 * Sorts a week's time entries into seven per-day lists by start date and keeps a running total of
 * their durations. setTimeEntries rebuilds the lists and the total, add and remove adjust both,
 * and recalculateWeekTotalDuration recomputes the total from the lists. getCurrentDayLastTimeEntry
 * reads the list at the inherited current position to suggest where the next entry should begin.
 */
package cc.diffusion.progression.android.utils.progressionCalendar;

import cc.diffusion.progression.android.utils.CalendarUtils;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.conf.ModuleConfig;
import cc.diffusion.progression.ws.mobile.timesheet.TimeEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimeSheetPeriod extends WeekPeriod {
    /**
     * Declared again here, so it hides the inherited field of the same name; the superclass
     * constructors set the inherited one, not this one.
     */
    public int defaultPosition;
    /**
     * Slots stay null until setTimeEntries fills them, so add, which reads a slot directly, needs
     * setTimeEntries to have run first.
     */
    private ArrayOfRecord[] timeEntryListByDay = new ArrayOfRecord[7];
    private long weekTotalDuration;
    private ArrayOfRecord missingTask;

    public TimeSheetPeriod(ModuleConfig config) {
        super(config);
        timeEntryListByDay = new ArrayOfRecord[7];
    }

    public TimeSheetPeriod(Calendar firstDay, int defaultFirstDayOfWeek, int currentPosition) {
        super(firstDay, defaultFirstDayOfWeek, currentPosition);
        timeEntryListByDay = new ArrayOfRecord[7];
    }

    /**
     * Each day gets a new empty list before filing, so earlier entries are dropped. An entry whose
     * start falls outside the week gives an offset outside 0 to 6 and throws here, whereas add
     * ignores such an entry.
     */
    public void setTimeEntries(List<TimeEntry> entries) {
        for (int i = 0; i < 7; i++) {
            timeEntryListByDay[i] = new ArrayOfRecord();
            timeEntryListByDay[i].setRecord(new ArrayList<Record>());
        }
        this.weekTotalDuration = 0;
        for (TimeEntry te : entries) {
            timeEntryListByDay[getStartDay(te)].getRecord().add(te);
            this.weekTotalDuration += te.getDuration();
        }
    }

    /**
     * Takes the latest end time strictly after the current day's start and strictly before its
     * end. For example, ends at 09:30 and 16:45 give 16:45, and an entry ending the next day is
     * skipped. If nothing qualifies, the result is the current day at 07:00.
     */
    public Calendar getCurrentDayLastTimeEntry() {
        List<Record> recordList = timeEntryListByDay[currentPosition].getRecord();

        long maxTimeEntryTime = CalendarUtils.endOfTheDay(getCurrentDate()).getTimeInMillis();
        long lastEndTimeEntry = getCurrentDate().getTimeInMillis();
        // The double cast lets the Record list be read as TimeEntry; a stored Record of another
        // type throws ClassCastException here.
        for (TimeEntry timeEntry : (List<TimeEntry>) (List) recordList) {
            if (timeEntry.getEnd() != null && timeEntry.getEnd().getTime() < maxTimeEntryTime && timeEntry.getEnd().getTime() > lastEndTimeEntry) {
                lastEndTimeEntry = timeEntry.getEnd().getTime();
            }
        }
        Calendar lastDateTimeEntry = Calendar.getInstance();
        lastDateTimeEntry.setTimeInMillis(lastEndTimeEntry);

        if (lastEndTimeEntry == getCurrentDate().getTimeInMillis()) {//time 00:00:00
            lastDateTimeEntry.set(Calendar.HOUR_OF_DAY, 7);
        }

        return lastDateTimeEntry;
    }

    /**
     * Counts an entry if it starts before lastDay and either has an end at or after firstDay, or
     * has no end and starts strictly after firstDay. So an entry running from 23:00 into the range
     * counts, but an open entry starting exactly at firstDay does not.
     */
    public static boolean timeEntryIsSameDay(TimeEntry timeEntry, long firstDay, long lastDay) {
        boolean beforeNextDay = timeEntry.getStart().getTime() < lastDay;
        boolean endIsNow = timeEntry.getEnd() != null && timeEntry.getEnd().getTime() >= firstDay;
        boolean afterPreviousDay = timeEntry.getStart().getTime() > firstDay && timeEntry.getEnd() == null;

        return beforeNextDay && (endIsNow || afterPreviousDay);
    }

    /**
     * Gives the day offset from the first date using day-of-year numbers, ignoring the year. When
     * a week crosses New Year, the length of the first date's year is added. Example: the first
     * date is day 363 of a 365-day year and the entry falls on day 2; the result is 2 - (363 -
     * 365) = 4.
     */
    private int getStartDay(TimeEntry te) {
        Calendar calStart = Calendar.getInstance();
        calStart.setTime(te.getStart());
        int currentDay = calStart.get(Calendar.DAY_OF_YEAR);

        int month1stDay = getFirstDate().get(Calendar.DAY_OF_YEAR);

        if (month1stDay <= currentDay) {
            return currentDay - month1stDay;
        } else {
            return (currentDay - (month1stDay - getFirstDate().getActualMaximum(Calendar.DAY_OF_YEAR)));
        }
    }

    /**
     * A null slot is replaced by an empty ArrayOfRecord. The returned list is the stored one, so
     * changes made through it skip the running total until recalculateWeekTotalDuration runs.
     */
    public List getTimeEntriesByDay(int day) {
        if (timeEntryListByDay[day] == null) {
            timeEntryListByDay[day] = new ArrayOfRecord();
        }

        return timeEntryListByDay[day].getRecord();
    }

    /**
     * Returns the slot as it is, which is null before setTimeEntries or getTimeEntriesByDay fills
     * it.
     */
    public ArrayOfRecord getSerializableList(int day) {
        return timeEntryListByDay[day];
    }

    /**
     * Matches by UID and removes only the first match, searching from day 0. It subtracts the
     * duration of the stored entry, not of the argument.
     */
    public void remove(TimeEntry timeEntry) {
        for (int i = 0; i < 7; i++) {
            List timeEntriesByDay = getTimeEntriesByDay(i);
            TimeEntry timeEntryTemp = null;
            for (TimeEntry timeEntryItem : (List<TimeEntry>) timeEntriesByDay) {
                if (timeEntryItem.getUID().equals(timeEntry.getUID())) {
                    timeEntryTemp = timeEntryItem;
                    break;
                }
            }
            if (timeEntryTemp != null) {
                timeEntriesByDay.remove(timeEntryTemp);
                this.weekTotalDuration -= timeEntryTemp.getDuration();
                break;
            }
        }
    }

    public void add(TimeEntry timeEntry) {
        int day = getStartDay(timeEntry);
        // An entry outside the week is left out and the total does not change.
        if (day >= 0 && day < 7) {
            timeEntryListByDay[day].getRecord().add(timeEntry);
            this.weekTotalDuration += timeEntry.getDuration();
        }
    }

    public void recalculateWeekTotalDuration() {
        this.weekTotalDuration = 0;
        for (int i = 0; i < 7; i++) {
            List<TimeEntry> timeEntriesByDay = getTimeEntriesByDay(i);
            for (TimeEntry timeEntryTemp : timeEntriesByDay) {
                this.weekTotalDuration += timeEntryTemp.getDuration();
            }
        }
    }

    public long getWeekTotalDuration() {
        return this.weekTotalDuration;
    }

    /**
     * Held only for callers; nothing in this class reads it.
     */
    public ArrayOfRecord getMissingTask() {
        return this.missingTask;
    }

    public void setMissingTask(ArrayOfRecord returnMissingTaskList) {
        this.missingTask = returnMissingTaskList;
    }
}
