package cc.diffusion.progression.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import cc.diffusion.progression.android.activity.task.TaskActivity;
import cc.diffusion.progression.android.activity.tasks.TasksActivity;
import cc.diffusion.progression.ws.mobile.task.Task;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

public class TaskViewTest extends TasksAppTest {

    static String text(TaskActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void taskScreenShowsTheTaskAndTellsTheServerItWasOpened() {
        logInWithTasks("SC-1");
        TaskActivity screen = start(TaskActivity.class, new Intent().putExtra("txUID", uid("SC-1")));
        assertEquals("Received", text(screen, R.id.txtState));
        assertEquals("Replace air filter", text(screen, R.id.txtSummary));
        assertEquals("Unit on the roof, bring a ladder.", text(screen, R.id.txtDescription));
        assertEquals("Normal", text(screen, R.id.txtPriority));
        assertEquals("Acme Inc.", text(screen, R.id.txtClientLabel));
        assertNotNull(dao().getTask(uid("SC-1")).getOpened());
        Task onServer = (Task) server.store.byId.get(60L);
        waitFor(() -> onServer.getOpened() != null);
    }

    @Test
    public void vanishedTaskSaysSoAndGoesBackToTheList() {
        logInWithTasks("SC-1");
        TaskActivity screen = start(TaskActivity.class, new Intent().putExtra("txUID", "no-such-task"));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.taskDeleted), Shadows.shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TasksActivity.class.getName(), next(screen).getComponent().getClassName());
    }
}
