package cc.diffusion.progression.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import cc.diffusion.progression.android.activity.task.TaskTimesheetActivity;
import cc.diffusion.progression.android.activity.timeEntry.TaskTimeEntryEditActivity;
import cc.diffusion.progression.android.activity.timeSheet.TimeSheetActivity;
import cc.diffusion.progression.android.utils.progressionCalendar.TimeSheetPeriod;
import cc.diffusion.progression.android.utils.progressionCalendar.WeekPeriod;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.conf.ModuleConfig;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskItem;
import cc.diffusion.progression.ws.mobile.timesheet.TimeEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class TimesheetTest extends TimeAppTest {

    @Test
    public void taskTimesheetRefreshShowsServerEntriesAndBillsThem() {
        Task task = logInWithTask("SC-1");
        TimeEntry onServer = serverEntry(60, 87, new Date(), 90);
        TaskTimesheetActivity screen = start(TaskTimesheetActivity.class, new Intent().putExtra("taskUid", task.getUID()));
        TableLayout list = screen.findViewById(R.id.list);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.sync));
        waitFor(() -> list.getChildCount() > 0);
        assertEquals("Work", ((TextView) list.findViewById(R.id.activity)).getText().toString());
        assertEquals("1h30", ((TextView) list.findViewById(R.id.duration)).getText().toString());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.bill));
        confirm();
        waitFor(() -> ((TimeEntry) onServer(onServer.getUID())).getItemRef() != null);
        Task serverTask = (Task) server.store.byId.get(60L);
        TaskItem labour = null;
        for (Record r : serverTask.getTaskItemList().getTaskItems().getRecord()) {
            if (((TaskItem) r).getProductRef().getId() == 73) {
                labour = (TaskItem) r;
            }
        }
        assertNotNull(labour);
        assertEquals(1.5f, labour.getQuantity(), 0.001);
        assertEquals(labour.getUID(), onServer.getItemRef().getUID());
    }

    @Test
    public void deletedTimeEntryIsNoLongerListedAfterARefresh() {
        Task task = logInWithTask("SC-1");
        TimeEntry onServer = serverEntry(60, 87, new Date(), 90);
        TaskTimesheetActivity screen = start(TaskTimesheetActivity.class, new Intent().putExtra("taskUid", task.getUID()));
        TableLayout list = screen.findViewById(R.id.list);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.sync));
        waitFor(() -> list.getChildCount() > 0);

        TaskTimeEntryEditActivity edit = start(TaskTimeEntryEditActivity.class, new Intent().putExtra("taskUid", task.getUID())
                .putExtra("timeEntry", dao().getTimeEntry(onServer.getUID())));
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        confirm();
        waitFor(() -> ((TimeEntry) onServer(onServer.getUID())).getRemoved() != null);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.sync));
        waitFor(() -> list.getChildCount() == 0);
    }

    @Test
    public void weeklyTimesheetShowsTheWeekFromTheServerAndMovesBetweenWeeks() {
        logInWithTask("SC-1");
        serverEntry(60, 87, new Date(), 60);
        serverEntry(64, 86, new Date(System.currentTimeMillis() - 7 * 86400000L), 45);
        TimeSheetActivity screen = start(TimeSheetActivity.class, new Intent());
        waitFor(() -> texts(screen).contains("SC-1"));
        assertTrue(texts(screen).contains("Work"));
        assertTrue(!texts(screen).contains("SC-2"));

        String week = ((TextView) screen.findViewById(R.id.week)).getText().toString();
        screen.findViewById(R.id.previousWeek).performClick();
        waitFor(() -> texts(screen).contains("SC-2"));
        assertTrue(!texts(screen).contains("SC-1"));
        assertTrue(((TextView) screen.findViewById(R.id.week)).getText().toString().contains("(45 min.)"));
        screen.findViewById(R.id.nextWeek).performClick();
        waitFor(() -> texts(screen).contains("SC-1"));
        assertEquals(week, ((TextView) screen.findViewById(R.id.week)).getText().toString());
    }

    private static String texts(TimeSheetActivity screen) {
        LinearLayout days = screen.findViewById(R.id.days);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < days.getChildCount(); i++) {
            View v = days.getChildAt(i);
            sb.append(((TextView) v).getText()).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void periodsStartOnTheConfiguredDayAndSortEntriesByDayAcrossTheYearEnd() {
        ModuleConfig config = new ModuleConfig();
        config.setProperties(new ArrayOfProperty());
        config.getProperties().getProperty().add(new Property("firstDayOfWeek", "1"));
        WeekPeriod monday = new WeekPeriod(config);
        assertEquals(Calendar.MONDAY, monday.getFirstDate().get(Calendar.DAY_OF_WEEK));
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), monday.getCurrentDate().get(Calendar.DAY_OF_YEAR));
        assertEquals(Calendar.SUNDAY, new WeekPeriod(null).getFirstDate().get(Calendar.DAY_OF_WEEK));

        TimeSheetPeriod period = new TimeSheetPeriod(new GregorianCalendar(2025, Calendar.DECEMBER, 29), 1, 0);
        assertEquals(new GregorianCalendar(2025, Calendar.DECEMBER, 22).getTime(), period.getFirstDate(-1).getTime());
        assertEquals(new GregorianCalendar(2026, Calendar.JANUARY, 4, 23, 59, 59).getTimeInMillis() / 1000,
                period.getLastDate().getTimeInMillis() / 1000);
        TimeEntry monday10 = entry(new GregorianCalendar(2025, Calendar.DECEMBER, 29, 9, 0), 60);
        TimeEntry friday = entry(new GregorianCalendar(2026, Calendar.JANUARY, 2, 8, 0), 120);
        period.setTimeEntries(new ArrayList<>(Arrays.asList(monday10, friday)));
        assertEquals(List.of(friday), period.getTimeEntriesByDay(4));
        assertEquals(180 * 60000L, period.getWeekTotalDuration());
        assertEquals(10, period.getCurrentDayLastTimeEntry().get(Calendar.HOUR_OF_DAY));
        period.setCurrentPosition(1);
        assertEquals(7, period.getCurrentDayLastTimeEntry().get(Calendar.HOUR_OF_DAY));
        period.remove(friday);
        assertEquals(60 * 60000L, period.getWeekTotalDuration());
    }

    private static TimeEntry entry(Calendar start, long minutes) {
        TimeEntry te = new TimeEntry();
        te.setUID("te-" + start.getTimeInMillis());
        te.setStart(start.getTime());
        te.setEnd(new Date(start.getTimeInMillis() + minutes * 60000));
        te.setDuration(minutes * 60000);
        return te;
    }
}
