package cc.diffusion.progression.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cc.diffusion.progression.android.activity.task.TaskActivity;
import cc.diffusion.progression.android.activity.tasks.TasksActivity;
import cc.diffusion.progression.android.activity.tasks.TasksCalendarActivity;
import cc.diffusion.progression.android.activity.tasks.TasksGroupByActivity;
import cc.diffusion.progression.android.utils.BarcodeRecord;
import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TaskListTest extends TasksAppTest {

    static Intent list(boolean closed, boolean noRv) {
        return new Intent().putExtra("closedTasks", closed).putExtra("noRv", noRv);
    }

    @Test
    public void openTasksListedByAppointmentWithStateAndTapOpensTask() {
        logInWithTasks("SC-1", "SC-2");
        TasksActivity screen = start(TasksActivity.class, list(false, false));
        ListView lv = screen.findViewById(R.id.tasksList);
        assertEquals(Arrays.asList(uid("SC-1"), uid("SC-2")), rows(screen)); // SC-3 is another technician's
        assertEquals("Received", ((TextView) row(lv, 0).findViewById(R.id.fakeTxtTxState)).getText().toString());
        Shadows.shadowOf(lv).performItemClick(0);
        Intent next = next(screen);
        assertEquals(TaskActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(uid("SC-1"), next.getStringExtra("txUID"));
    }

    @Test
    public void completedTasksListOnlyClosedOnesInTheirStepColour() {
        setting(SETTING + "WORKFLOW_STEP_COLOR", "true");
        moveOnServer((Task) server.store.byId.get(64L), 34);
        logInWithTasks("SC-1", "SC-2");
        TasksActivity screen = start(TasksActivity.class, list(true, false));
        assertEquals(screen.getString(R.string.completedTasks), screen.getTitle().toString());
        assertEquals(Collections.singletonList(uid("SC-2")), rows(screen));
        View row = row(screen.findViewById(R.id.tasksList), 0);
        assertEquals("Completed", ((TextView) row.findViewById(R.id.fakeTxtTxState)).getText().toString());
        assertEquals(Color.parseColor("#A24caf50"), ((ColorDrawable) row.getBackground()).getColor());
        assertEquals(Collections.singletonList(uid("SC-1")), rows(start(TasksActivity.class, list(false, false))));
    }

    @Test
    public void calendarShowsTodaysTasksAndMenuListsThoseWithoutAppointment() {
        setting(SETTING + "CALENDAR_MODE", "true");
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 10);
        today.set(Calendar.MINUTE, 0);
        serverTask(31, "SC-8", today.getTime());
        serverTask(34, "SC-9", today.getTime());
        serverTask(31, "SC-10", null);
        logInWithTasks("SC-8", "SC-9", "SC-10");
        TasksCalendarActivity week = start(TasksCalendarActivity.class, list(false, false));
        assertTrue(rows(week).containsAll(Arrays.asList(uid("SC-8"), uid("SC-9")))); // open and completed of the day
        assertFalse(rows(week).contains(uid("SC-10")));
        ListView day = lists(week.getWindow().getDecorView()).stream().filter(lv -> uids(lv).contains(uid("SC-9"))).findFirst().get();
        TextView done = row(day, uids(day).indexOf(uid("SC-9"))).findViewById(R.id.txtCode);
        assertTrue((done.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        week.onOptionsItemSelected(new RoboMenuItem(106));
        Intent noRv = next(week);
        assertEquals(TasksActivity.class.getName(), noRv.getComponent().getClassName());
        TasksActivity withoutRv = start(TasksActivity.class, noRv);
        assertEquals(Collections.singletonList(uid("SC-10")), rows(withoutRv));
    }

    @Test
    public void deepLinkAndBarcodeOpenTheTask() {
        ((WorkflowStep) server.store.byId.get(32L)).setAutoProgressOnScan(true); // "On the way" follows a scan
        logInWithTasks("SC-1", "SC-2");
        Intent byCode = next(start(TasksActivity.class, list(false, false).setData(Uri.parse("progression://task?code=SC-2"))));
        assertEquals(uid("SC-2"), byCode.getStringExtra("txUID"));
        Intent byId = next(start(TasksActivity.class, list(false, false).setData(Uri.parse("progression://task?id=60"))));
        assertEquals(uid("SC-1"), byId.getStringExtra("txUID"));

        TasksActivity screen = start(TasksActivity.class, list(false, false));
        screen.processBarcode("sc-1");
        Intent scanned = next(screen);
        assertEquals(TaskActivity.class.getName(), scanned.getComponent().getClassName());
        assertEquals(uid("SC-1"), scanned.getStringExtra("txUID"));
        assertEquals(uid("SC-1"), ((BarcodeRecord) scanned.getSerializableExtra("barcodeRecord")).getTaskUid());
        assertTrue(scanned.getBooleanExtra("autoProgressOnScan", false));
        assertEquals(32L, (long) ((List<WorkflowStep>) scanned.getSerializableExtra("autoProgressOnScanSteps")).get(0).getId());

        for (int key : new int[]{KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_MINUS, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_ENTER}) {
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key)); // a scanner typing like a keyboard
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertEquals(uid("SC-2"), next(screen).getStringExtra("txUID"));
    }

    @Test
    public void unknownOrMalformedReferencesOpenNothing() {
        logInWithTasks("SC-1");
        TasksActivity screen = start(TasksActivity.class, list(false, false).setData(Uri.parse("progression://task?code=NOPE")));
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.taskNotFound, "NOPE")));
        screen = start(TasksActivity.class, list(false, false).setData(Uri.parse("progression://task?code=SC-1&id=60")));
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.invalidRequest)));
        screen.processBarcode("XYZ-404");
        assertTrue(ShadowToast.showedToast(String.format(screen.getString(R.string.barcodeNotFound), "XYZ-404")));
        assertNull(next(screen));
    }

    @Test
    public void listFollowsConfiguredSort() {
        setting(SETTING + "CONFIG_TX_SORT", "rv-");
        logInWithTasks("SC-1", "SC-2");
        assertEquals(Arrays.asList(uid("SC-2"), uid("SC-1")), rows(start(TasksActivity.class, list(false, false))));
    }

    @Test
    public void invalidSortFallsBackToCodeOrderAndAlertsOnce() {
        setting(SETTING + "CONFIG_TX_SORT", "rv-,metas.bad name+");
        logInWithTasks("SC-1", "SC-2");
        TasksActivity screen = start(TasksActivity.class, list(false, false));
        assertEquals(Arrays.asList(uid("SC-1"), uid("SC-2")), rows(screen));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(String.format(screen.getString(R.string.invalidSort), "rv-,metas.bad name+"),
                Shadows.shadowOf(alert).getMessage().toString());
        alert.dismiss();
        start(TasksActivity.class, list(false, false));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void groupedListCountsPerClientAndOpensTheGroup() {
        setting(SETTING + "CONFIG_TX_GROUP_BY", "clientRef.label");
        serverTask(31, "SC-11", new Date());
        logInWithTasks("SC-1", "SC-2", "SC-11");
        TasksGroupByActivity groups = start(TasksGroupByActivity.class, list(false, false).putExtra("groupBy", "clientRef.label"));
        ListView lv = groups.findViewById(R.id.tasksList);
        assertEquals(Arrays.asList("Acme Inc.", "Beta Foods", "N/A"), Arrays.asList(lv.getItemAtPosition(0), lv.getItemAtPosition(1), lv.getItemAtPosition(2)));
        Shadows.shadowOf(lv).performItemClick(1);
        assertEquals(Collections.singletonList(uid("SC-2")), rows(start(TasksActivity.class, next(groups))));
        Shadows.shadowOf(lv).performItemClick(2);
        assertEquals(Collections.singletonList(uid("SC-11")), rows(start(TasksActivity.class, next(groups))));
        Intent emptyGroup = list(false, false).putExtra("groupBy", "clientRef.label").putExtra("filter", "Nobody");
        assertTrue(start(TasksActivity.class, emptyGroup).isFinishing());
    }

    @Test
    public void iconLayoutMarksNewTasksAndThoseTheTechnicianOnlyHelpsOn() {
        setting(SETTING + "TXS_ICON", "true");
        Profile profile = (Profile) server.store.byId.get(3L);
        profile.getHumanResource().setId(1010L); // ids as large as real ones
        server.store.index(profile);
        ((Task) server.store.byId.get(60L)).getHumanResourceRef().setId(1010);
        ((Task) server.store.byId.get(64L)).getHumanResourceRef().setId(1010);
        Task helped = serverTask(31, "SC-12", new Date());
        helped.getHumanResourceRef().setId(12);
        helped.setHelpersRefs(new ArrayOfRecordRef(Collections.singletonList(new RecordRef(RecordType.HUMAN_RESOURCE, null, 1010))));
        logInWithTasks("SC-1", "SC-2", "SC-12");
        TasksActivity screen = start(TasksActivity.class, list(false, false));
        ListView lv = screen.findViewById(R.id.tasksList);
        View own = row(lv, rows(screen).indexOf(uid("SC-1")));
        assertEquals(View.VISIBLE, own.findViewById(R.id.imgUnread).getVisibility());
        assertEquals(View.GONE, own.findViewById(R.id.imgHelper).getVisibility());
        assertEquals(View.VISIBLE, row(lv, rows(screen).indexOf(uid("SC-12"))).findViewById(R.id.imgHelper).getVisibility());
    }
}
