package cc.diffusion.progression.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.widget.ListView;
import android.widget.TextView;

import cc.diffusion.progression.android.activity.task.TaskActivity;
import cc.diffusion.progression.android.activity.task.TaskCommentsActivity;
import cc.diffusion.progression.ws.mobile.task.TaskComment;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** Reading task comments and acknowledging tasks and comments. */
public class CommentsTest extends TaskJobsBase {

    @Test
    public void readingACommentStoresReadTimeAndAcknowledgesItOnTheServer() {
        logInWithTasks();
        waitFor(() -> dao().getTaskComments(uid(60)) != null);
        TaskCommentsActivity screen = start(TaskCommentsActivity.class, new Intent().putExtra("taskUID", uid(60)));
        ListView list = screen.findViewById(R.id.list);
        TextView line = list.getAdapter().getView(0, null, list).findViewById(R.id.comment);
        assertEquals("Call the janitor on arrival.", line.getText().toString());
        assertEquals(Typeface.BOLD, line.getTypeface().getStyle());

        list.performItemClick(list.getChildAt(0), 0, 0);
        commentDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> dao().getTaskComments(uid(60)).get(0).getReadTime() != null);
        waitFor(() -> ((TaskComment) onServer(66)).getReadTime() != null);
    }

    /** The dialog showing the seeded comment (other dialogs, such as the sync one, may be up too). */
    static AlertDialog commentDialog() {
        return (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && "Call the janitor on arrival.".equals(String.valueOf(Shadows.shadowOf((AlertDialog) d).getMessage()))).findFirst().get();
    }

    /** The task's received time (the model has no getter for it). */
    static Object received(Object task) {
        try {
            java.lang.reflect.Field f = task.getClass().getDeclaredField("received");
            f.setAccessible(true);
            return f.get(task);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void openingATaskAcknowledgesItAndShowsItsPriorityCommentOnce() {
        ((TaskComment) onServer(66)).setHighPriority(true);
        logInWithTasks();
        waitFor(() -> received(serverTask(60)) != null);
        assertNull(serverTask(60).getOpened());
        waitFor(() -> dao().getTaskComments(uid(60)) != null);

        TaskActivity screen = start(TaskActivity.class, new Intent().putExtra("txUID", uid(60)));
        AlertDialog shown = commentDialog();
        assertFalse(Shadows.shadowOf(shown).isCancelable());
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> serverTask(60).getOpened() != null && ((TaskComment) onServer(66)).getReadTime() != null);
        assertNotNull(dao().getTask(uid(60)).getOpened());
    }
}
