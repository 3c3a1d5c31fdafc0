package cc.diffusion.progression.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.timesheet.TimeEntry;

import java.util.Date;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Helpers of the time job tests (timesheets, time entries, breaks, availability). */
abstract class TimeAppTest extends AppTest {

    /** Logs in as the technician and waits until the sync has brought the task of that code. */
    Task logInWithTask(String code) {
        logIn();
        waitFor(() -> dao().getTaskUid(code) != null);
        return dao().getTaskByUID(dao().getTaskUid(code));
    }

    /** Presses the positive button of the dialog on screen. */
    static void confirm() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Adds a time entry of the technician (HR 10) to a task on the stand-in server. */
    TimeEntry serverEntry(long taskId, long activityId, Date start, long minutes) {
        synchronized (server.port) {
            Task task = (Task) server.store.byId.get(taskId);
            TimeEntry te = new TimeEntry();
            te.setTaskRef(new RecordRef(RecordType.TASK, task.getUID(), taskId, task.getCode()));
            te.setActivityRef(new RecordRef(RecordType.ACTIVITY, null, activityId, activityId == 87 ? "Work" : "Travel"));
            te.setHumanResourceRef(new RecordRef(RecordType.HUMAN_RESOURCE, null, 10L, "Tom Tech"));
            te.setStart(start);
            te.setEnd(new Date(start.getTime() + minutes * 60000));
            te.setDuration(minutes * 60000);
            server.store.index(te);
            if (task.getTimeEntries() == null) {
                task.setTimeEntries(new ArrayOfRecord());
            }
            task.getTimeEntries().getRecord().add(te);
            return te;
        }
    }

    /** The stand-in server's record of that uid (read under the server's lock). */
    Record onServer(String uid) {
        synchronized (server.port) {
            return server.store.byUid.get(uid);
        }
    }
}
