package cc.diffusion.progression.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import cc.diffusion.progression.android.activity.task.TaskActivity;
import cc.diffusion.progression.android.activity.task.TaskEditActivity;
import cc.diffusion.progression.android.activity.tasks.TasksActivity;
import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

public class TaskCreateTest extends TasksAppTest {

    @Test
    public void fabCreatesTaskOnServerWithCodePrefixAtInitialStep() {
        logInWithTasks("SC-1");
        TasksActivity list = start(TasksActivity.class, TaskListTest.list(false, false));
        list.findViewById(R.id.fab).performClick();
        Intent create = next(list);
        assertEquals(TaskEditActivity.class.getName(), create.getComponent().getClassName());
        assertEquals("", create.getStringExtra("txUID"));

        TaskEditActivity edit = start(TaskEditActivity.class, create);
        ((EditText) edit.findViewById(R.id.txtSummary)).setText("Check compressor");
        edit.findViewById(R.id.fab).performClick();
        ShadowActivity shadow = Shadows.shadowOf(edit);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        String uid = shadow.getResultIntent().getStringExtra("txUID");
        assertEquals(200, dao().getWorkflowStep(dao().getTask(uid).getCurrentState().getWorkflowStepRef()).getLogicId());

        Shadows.shadowOf(list).receiveResult(create, Activity.RESULT_OK, shadow.getResultIntent());
        Intent opened = next(list);
        assertEquals(TaskActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(uid, opened.getStringExtra("txUID"));

        waitFor(() -> server.store.byUid.get(uid) != null);
        Task onServer = (Task) server.store.byUid.get(uid);
        assertEquals("SC-4", onServer.getCode());
        assertEquals("Check compressor", onServer.getSummary());
        assertEquals(31L, onServer.getCurrentState().getWorkflowStepRef().getId());
        waitFor(() -> "SC-4".equals(dao().getTask(uid).getCode()));
    }

    @Test
    public void creationAtSynchronousStepRunsAtOnceWithoutAppointment() {
        ((WorkflowStep) server.store.byId.get(31L)).setSynchronous(true);
        logInWithTasks("SC-1");
        TaskEditActivity edit = start(TaskEditActivity.class, new Intent().putExtra("txUID", ""));
        ((EditText) edit.findViewById(R.id.txtSummary)).setText("Urgent leak");
        ((CheckBox) edit.findViewById(R.id.noRv)).setChecked(true);
        edit.findViewById(R.id.fab).performClick();
        waitFor(edit::isFinishing);
        Task onServer = (Task) server.store.byUid.get(Shadows.shadowOf(edit).getResultIntent().getStringExtra("txUID"));
        assertEquals("Urgent leak", onServer.getSummary());
        assertNull(onServer.getRv());
        assertNotNull(onServer.getOpened());
    }

    @Test
    public void noAddButtonWithoutTaskCreatePermission() {
        ((Profile) server.store.byId.get(3L)).getRole().getEntityPermissions().get(0).setCreate(false); // TX
        logInWithTasks("SC-1");
        assertNotEquals(View.VISIBLE, start(TasksActivity.class, TaskListTest.list(false, false)).findViewById(R.id.fab).getVisibility());
    }
}
