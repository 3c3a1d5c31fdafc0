/*
 * Holds one week of time entries split into seven day lists, starting at firstDate, which is the
 * first day of the week as set by firstDayOfWeek. It also tracks the selected day and a running
 * total of durations. setTimeEntries fills the week, add and remove keep the lists and the total
 * in step, and changeWeek builds the neighbouring week.
 */
package cc.diffusion.progression.android.utils;

import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.timesheet.TimeEntry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class TimeSheetPeriod implements Serializable {
  private Calendar firstDate;
  /**
   * Offset of the selected day from firstDate, from 0 to 6.
   */
  private int currentPosition;
  private ArrayOfRecord[] timeEntryListByDay = new ArrayOfRecord[7];
  private ArrayOfRecord missingTask;
  /**
   * Sum of the entry durations, kept up to date by setTimeEntries, add and remove.
   */
  private long weekTotalDuration;
  private int firstDayOfWeek;
  /**
   * Day offset that changeWeek gives the new week.
   */
  public int defaultPosition;

  public TimeSheetPeriod(Calendar aCurrentDate, int firstDayOfWeek) {
    this.firstDayOfWeek = firstDayOfWeek;
    // Adding 7 keeps the value non-negative before the modulo. With firstDayOfWeek 1, a Wednesday
    // (DAY_OF_WEEK 4) gives (4-1-1+7)%7 = 2, and a Sunday (1) gives 6, so the week starts on
    // Monday.
    currentPosition = (aCurrentDate.get(Calendar.DAY_OF_WEEK) - this.firstDayOfWeek - 1 + 7) % 7;

    firstDate = CalendarUtils.startOfTheDay(CalendarUtils.addDay(aCurrentDate, -currentPosition));

    timeEntryListByDay = new ArrayOfRecord[7];
    defaultPosition = 0;
  }

  /**
   * firstDay is taken as the day at newPosition, so the week's first date lands newPosition days
   * earlier.
   */
  private TimeSheetPeriod(Calendar firstDay, int firstDayOfWeek, int newPosition) {
    this.firstDayOfWeek = firstDayOfWeek;
    currentPosition = newPosition;
    firstDate = CalendarUtils.startOfTheDay(CalendarUtils.addDay(firstDay, -currentPosition));

    timeEntryListByDay = new ArrayOfRecord[7];
    defaultPosition = 0;
  }

  /**
   * Replaces all seven lists and resets the total. Every entry must start within the week, because
   * the day index is used without a range check here.
   */
  public void setTimeEntries(List<TimeEntry> timeEntries) {

    for (int i=0;i<7;i++) {
      timeEntryListByDay[i] = new ArrayOfRecord();
      timeEntryListByDay[i].setRecord(new ArrayList<>());
    }
    weekTotalDuration = 0;
    for (TimeEntry timeEntry : timeEntries) {
      timeEntryListByDay[getStartDay(timeEntry)].getRecord().add(timeEntry);
      weekTotalDuration += timeEntry.getDuration();
    }
  }

  public Calendar getFirstDate() {
    return firstDate;
  }

  public Calendar getLastDate() {
    Calendar lastDate = CalendarUtils.addDay(firstDate, 6);
    return CalendarUtils.endOfTheDay(lastDate);
  }

  public Calendar getCurrentDate() {
    return CalendarUtils.addDay(firstDate, currentPosition);
  }

  public int getCurrentPosition() {
    return currentPosition;
  }

  public int getCurrentPage() {
    return currentPosition + 1;
  }

  public void setCurrentPosition(int i){
    currentPosition = i;
  }

  public List getTimeEntriesByDay(int i) {
    if (timeEntryListByDay[i] == null) {
      timeEntryListByDay[i] = new ArrayOfRecord();
    }
    return timeEntryListByDay[i].getRecord();
  }

  public ArrayOfRecord getSerializableList(int i) {
    return timeEntryListByDay[i];
  }

  /**
   * Finds the latest entry end strictly inside the selected day. For example, ends at 10:30 and
   * 16:15 give 16:15. Entries with no end are ignored.
   */
  public Calendar getCurrentDayLastTimeEntry() {
    List<TimeEntry> timeEntryList = (List<TimeEntry>) (List) timeEntryListByDay[currentPosition].getRecord();
    long endOfDay = CalendarUtils.endOfTheDay(getCurrentDate()).getTimeInMillis();
    long lastEnd = getCurrentDate().getTimeInMillis();

    for (TimeEntry entry : timeEntryList) {

      // On va toujours vouloir la derniere timeentry de la journee
      if (entry.getEnd() != null) {
        if (entry.getEnd().getTime() < endOfDay && entry.getEnd().getTime() > lastEnd) {
          lastEnd = entry.getEnd().getTime();
        }
      }
    }
    Calendar temp = Calendar.getInstance();
    temp.setTimeInMillis(lastEnd);
    // If no valid date was found, we default to 7:00 of today
    if (lastEnd == getCurrentDate().getTimeInMillis()) {
      temp.set(Calendar.HOUR_OF_DAY, 7);
    }

    return temp;
  }

  public int getFirstDayOfWeek() {
    return firstDayOfWeek;
  }

  /**
   * Checks whether an entry overlaps [startTime, endTime]. It must start before endTime and either
   * end at or after startTime, or have no end and start strictly after startTime. An open entry
   * starting exactly at startTime therefore fails.
   */
  public static boolean timeEntryIsSameDay(TimeEntry timeEntry, long startTime, long endTime) {
    boolean overlapsBeginning = timeEntry.getStart().getTime() < endTime;
    boolean overlapsEnd = (timeEntry.getEnd() != null) && (timeEntry.getEnd().getTime() >= startTime);
    boolean overlapsMiddle = (timeEntry.getStart().getTime() > startTime) && (timeEntry.getEnd() == null);


    return overlapsBeginning && (overlapsEnd || overlapsMiddle);
  }

  private int getStartDay(TimeEntry timeEntry) {
    Calendar timeEntryStartCal = Calendar.getInstance();
    timeEntryStartCal.setTime(timeEntry.getStart());
    // Day difference computed from the dates so that weeks spanning two years stay in range
    Calendar timeEntryStartDay = CalendarUtils.startOfTheDay(timeEntryStartCal);
    // Rounding absorbs 23- or 25-hour days: a 23-hour gap gives 0.958, which rounds to day 1.
    return (int) Math.round((timeEntryStartDay.getTimeInMillis() - firstDate.getTimeInMillis()) / 86400000d);
  }

  /**
   * The entry is matched by UID. The search stops at the first day holding a match, and that
   * stored entry's duration is what gets subtracted from the total.
   */
  public void remove(TimeEntry timeEntry) {
    for (int i=0 ; i<7 ; i++) {
      List<TimeEntry> entriesByDay = getTimeEntriesByDay(i);
      TimeEntry oldTimeEntry = null;
      for (TimeEntry entry : entriesByDay) {
        if (entry.getUID().equals(timeEntry.getUID())) {
          oldTimeEntry = entry;
          break;
        }
      }
      if (oldTimeEntry != null) {
        entriesByDay.remove(timeEntry);
        weekTotalDuration -= oldTimeEntry.getDuration();
        break;
      }
    }
  }

  public void add(TimeEntry timeEntry) {
    int startDay = getStartDay(timeEntry);

    // Entries starting outside the week are ignored and the total is left unchanged.
    if (startDay < 0 || startDay >= 7) {
      return;
    }

    timeEntryListByDay[startDay].getRecord().add(timeEntry);
    weekTotalDuration += timeEntry.getDuration();
  }

  public void recalculateWeekTotalDuration() {
    weekTotalDuration = 0;
    for (int i=0 ; i<7 ; i++) {
      List<TimeEntry> entriesByDay = getTimeEntriesByDay(i);
      for (TimeEntry timeEntry : entriesByDay) {
        weekTotalDuration += timeEntry.getDuration();
      }
    }
  }

  public long getWeekTotalDuration() {
    return weekTotalDuration;
  }

  public static TimeSheetPeriod changeWeek(int direction, TimeSheetPeriod currentPage) {
    Calendar newDate = currentPage.getFirstDate();

    // Moves 7 days per direction step from firstDate and adds defaultPosition, which the
    // constructor then takes off again. With direction 1 and defaultPosition 2, the current day is
    // firstDate+9 and the new first date is firstDate+7.
    Calendar newCurrentDay = CalendarUtils.addDay(newDate, (direction * 7) + currentPage.defaultPosition);
    return new TimeSheetPeriod(newCurrentDay, currentPage.getFirstDayOfWeek(), currentPage.defaultPosition);
  }

  @Override
  public String toString() {
    Calendar cal = getFirstDate();
    // The day number is joined straight to the French Canadian long month name, with no separator.
    return cal.get(Calendar.DAY_OF_MONTH) + cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.CANADA_FRENCH);
  }

  public ArrayOfRecord getMissingTask() {
    return missingTask;
  }

  public void setMissingTask(ArrayOfRecord missingTask) {
    this.missingTask = missingTask;
  }
}
