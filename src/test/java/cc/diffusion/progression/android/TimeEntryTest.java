package cc.diffusion.progression.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;

import cc.diffusion.progression.android.activity.timeEntry.SheetTimeEntryEditActivity;
import cc.diffusion.progression.android.activity.timeEntry.TaskTimeEntryEditActivity;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.api.RetrofitWithCache;
import cc.diffusion.progression.android.dao.ProjectDao;
import cc.diffusion.progression.android.dao.WorkProfileDao;
import cc.diffusion.progression.android.service.workProfile.GetWorkProfileListQuery;
import cc.diffusion.progression.android.service.workProfile.WorkProfileService;
import cc.diffusion.progression.android.utils.TimesheetUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.EntityPermission;
import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.conf.ModuleConfig;
import cc.diffusion.progression.ws.mobile.project.Project;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.timesheet.TimeEntry;
import cc.diffusion.progression.ws.mobile.workProfile.WorkProfile;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import retrofit2.Retrofit;

public class TimeEntryTest extends TimeAppTest {

    private static TimeEntry saved(Activity screen) {
        screen.findViewById(R.id.fab).performClick();
        waitFor(screen::isFinishing);
        return (TimeEntry) Shadows.shadowOf(screen).getResultIntent().getSerializableExtra("timeEntry");
    }

    private void denyTimeEntryDelete() {
        ((EntityPermission) server.store.byId.get(15L)).setDelete(false);
    }

    @Test
    public void taskTimeEntryIsCreatedThenEditedThroughTheOutbox() {
        Task task = logInWithTask("SC-1");
        Intent intent = new Intent().putExtra("taskUid", task.getUID());
        TimeEntry created = saved(start(TaskTimeEntryEditActivity.class, intent));
        waitFor(() -> onServer(created.getUID()) != null);
        TimeEntry onServer = (TimeEntry) onServer(created.getUID());
        assertEquals(60L, onServer.getTaskRef().getId());
        synchronized (server.port) {
            assertTrue(((Task) server.store.byId.get(60L)).getTimeEntries().getRecord().contains(onServer));
        }

        TaskTimeEntryEditActivity edit = start(TaskTimeEntryEditActivity.class, intent.putExtra("timeEntry", dao().getTimeEntry(created.getUID())));
        ((EditText) edit.findViewById(R.id.comment)).setText("Changed the filter");
        saved(edit);
        waitFor(() -> "Changed the filter".equals(((TimeEntry) onServer(created.getUID())).getComment()));
    }

    @Test
    public void sheetTimeEntryIsSavedAndDeletedOnTheServerAtOnce() {
        logIn();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        SheetTimeEntryEditActivity create = start(SheetTimeEntryEditActivity.class, new Intent().putExtra("calendar", yesterday));
        TimeEntry created = saved(create);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(create).getResultCode());
        assertNotNull(onServer(created.getUID()));

        TimeEntry existing = serverEntry(60, 86, new Date(), 30);
        SheetTimeEntryEditActivity edit = start(SheetTimeEntryEditActivity.class, new Intent().putExtra("timeEntry", existing));
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        confirm();
        waitFor(edit::isFinishing);
        assertEquals(4, Shadows.shadowOf(edit).getResultCode());
        assertNotNull(((TimeEntry) onServer(existing.getUID())).getRemoved());
    }

    @Test
    public void netModeStartsAtTheConfiguredHourAndPicksDurationsInRoundSteps() {
        ((Profile) server.store.byId.get(3L)).getMobileConf().getMobileSettings().getProperty()
                .add(new Property("progression.module.timesheet.Timesheet.ENTRY_MODE", "NET"));
        ArrayOfProperty config = ((Record) server.store.byId.get(84L)).getProperties();
        config.getProperty().removeIf(p -> p.getName().equals("startTime"));
        config.getProperty().add(new Property("startTime", String.valueOf(new GregorianCalendar(2020, 0, 1, 8, 0).getTimeInMillis())));
        config.getProperty().add(new Property("roundPeriod", "15"));
        Task task = logInWithTask("SC-1");

        TaskTimeEntryEditActivity screen = start(TaskTimeEntryEditActivity.class, new Intent().putExtra("taskUid", task.getUID()));
        assertEquals(View.GONE, screen.findViewById(R.id.rowStart).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rowDurationPicker).getVisibility());
        screen.findViewById(R.id.durationPicker).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        NumberPicker minutes = picker.findViewById(R.id.minutesPicker);
        assertEquals(3, minutes.getMaxValue());
        ((NumberPicker) picker.findViewById(R.id.hoursPicker)).setValue(1);
        minutes.setValue(2);
        picker.findViewById(R.id.set).performClick();
        assertEquals("1h30", ((Button) screen.findViewById(R.id.durationPicker)).getText().toString());

        TimeEntry created = saved(screen);
        waitFor(() -> onServer(created.getUID()) != null);
        TimeEntry onServer = (TimeEntry) onServer(created.getUID());
        Calendar start = Calendar.getInstance();
        start.setTime(onServer.getStart());
        assertEquals(8, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, start.get(Calendar.MINUTE));
        assertEquals(90 * 60000L, onServer.getEnd().getTime() - onServer.getStart().getTime());
    }

    @Test
    public void workProfilesAndProjectsOfTheTechnicianAreFetchedAndKeptLocally() {
        logIn();
        WorkProfileService service = new WorkProfileService(org.robolectric.RuntimeEnvironment.getApplication());
        GetWorkProfileListQuery query = new GetWorkProfileListQuery();
        query.setHumanResourceId(10L);
        List<WorkProfile> profiles = service.getWorkProfileRecordList(query);
        assertEquals(2, profiles.size());
        long primary = service.getPrimaryWorkProfileRef(10L).get().getId();
        assertEquals(90L, primary);
        assertEquals("Apprentice", service.getWorkProfileById(91).get().getName());
        assertFalse(service.getWorkProfileById(999).isPresent());

        WorkProfileDao local = dao().getWorkProfileDao();
        local.saveWorkProfiles(profiles, 10, primary);
        assertEquals("Technician", local.getPrimaryWorkProfile(10).get().getName());
        assertEquals(2, local.getRelatedWorkProfiles(10).size());
        assertTrue(local.getRelatedWorkProfiles(12).isEmpty());

        ProjectDao projects = ProjectDao.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        projects.saveProjects(List.of((Project) server.store.byId.get(92L)), 10);
        assertEquals("Acme roof units", projects.getProjectSummary(92));
        assertEquals(1, projects.getRelatedProjects(10).size());
        assertTrue(projects.getRelatedProjects(12).isEmpty());
    }

    @Test
    public void restClientIsKeptForAServerNamedWithCapitals() {
        Utils.savePreference(RuntimeEnvironment.getApplication(), ProgressionPreference.SERVER, "Example.TEST");
        Retrofit client = RetrofitWithCache.getInstance(RuntimeEnvironment.getApplication());
        assertSame(client, RetrofitWithCache.getInstance(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void approvedOrUnpermittedEntriesCannotBeChangedOrDeleted() {
        denyTimeEntryDelete();
        logInWithTask("SC-1");
        TimeEntry entry = serverEntry(60, 86, new Date(), 30);
        SheetTimeEntryEditActivity plain = start(SheetTimeEntryEditActivity.class, new Intent().putExtra("timeEntry", entry));
        assertFalse(Shadows.shadowOf(plain).getOptionsMenu().findItem(R.id.delete).isVisible());
        assertTrue(plain.findViewById(R.id.comment).isEnabled());

        entry.setApprovalDate(new Date());
        SheetTimeEntryEditActivity approved = start(SheetTimeEntryEditActivity.class, new Intent().putExtra("timeEntry", entry));
        assertFalse(approved.findViewById(R.id.comment).isEnabled());
        assertFalse(approved.findViewById(R.id.start).isEnabled());
        assertTrue(approved.findViewById(R.id.fab).getVisibility() != View.VISIBLE);
    }

    @Test
    public void clockOutRoundsTheEndToTheConfiguredPeriodAndNeverBeforeTheStart() {
        assertEquals("10:45", clockOut("UP", "15", 10, 37, 10, 0));
        assertEquals("11:00", clockOut("UP", "15", 10, 52, 10, 0));
        assertEquals("10:30", clockOut("DOWN", "15", 10, 44, 10, 0));
        assertEquals("10:30", clockOut("DEFAULT", "15", 10, 37, 10, 0));
        assertEquals("10:45", clockOut("DEFAULT", "15", 10, 38, 10, 0));
        assertEquals("10:37", clockOut("DEFAULT", null, 10, 37, 10, 0));
        assertEquals("10:40", clockOut("DOWN", "15", 10, 44, 10, 40));
    }

    /** Clocks out an entry started at startH:startM at h:m; answers the end as HH:mm (duration = end - start). */
    private String clockOut(String option, String period, int h, int m, int startH, int startM) {
        ModuleConfig config = new ModuleConfig();
        config.setProperties(new ArrayOfProperty());
        config.getProperties().getProperty().add(new Property("roundOption", option));
        if (period != null) {
            config.getProperties().getProperty().add(new Property("roundPeriod", period));
        }
        Task task = new Task();
        task.setUID("task-1");
        TimeEntry te = new TimeEntry();
        te.setUID("te-" + option + h + m);
        te.setStart(new GregorianCalendar(2026, 0, 5, startH, startM).getTime());
        WorkflowStep step = new WorkflowStep();
        step.setLogicId(1000);
        TimesheetUtils.getInstance().closeTimeEntry(org.robolectric.RuntimeEnvironment.getApplication(), null, config, task, te,
                new GregorianCalendar(2026, 0, 5, h, m, 20).getTime(), step);
        assertEquals(te.getEnd().getTime() - te.getStart().getTime(), te.getDuration());
        return new java.text.SimpleDateFormat("HH:mm").format(te.getEnd());
    }
}
