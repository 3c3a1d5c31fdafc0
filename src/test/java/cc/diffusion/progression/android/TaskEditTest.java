package cc.diffusion.progression.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import cc.diffusion.progression.android.activity.AddressedRecordActivity;
import cc.diffusion.progression.android.activity.AddressedRecordEditActivity;
import cc.diffusion.progression.android.activity.EntitySearchActivity;
import cc.diffusion.progression.android.activity.component.DateTimeField;
import cc.diffusion.progression.android.activity.task.TaskActivity;
import cc.diffusion.progression.android.activity.task.TaskEditActivity;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.base.PropertyDefinition;
import cc.diffusion.progression.ws.mobile.base.PropertyGroup;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.client.Client;
import cc.diffusion.progression.ws.mobile.task.TaskType;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Editing a task's fields, creating its client, viewing client details. */
public class TaskEditTest extends TaskJobsBase {

    @Test
    public void editedPropertyIsSavedLocallyAndReachesTheServer() {
        addSerialProperty();
        logInWithTasks();
        TaskActivity task = start(TaskActivity.class, new Intent().putExtra("txUID", uid(60)));
        task.onOptionsItemSelected(new RoboMenuItem(200));
        TaskEditActivity edit = start(TaskEditActivity.class, next(task));
        ((EditText) propertyField(edit.getWindow().getDecorView(), R.integer.prop_def, "info.serial")).setText("SN-7");
        edit.findViewById(R.id.fab).performClick();
        assertTrue(edit.isFinishing());
        assertEquals("SN-7", RecordsUtils.getPropertyValue(dao().getTask(uid(60)), "info.serial"));
        waitFor(() -> "SN-7".equals(RecordsUtils.getPropertyValue(serverTask(60), "info.serial")));
    }

    @Test
    public void dateTimePropertyPickedIsSaved() {
        addSerialProperty();
        ((PropertyDefinition) ((PropertyGroup) ((TaskType) onServer(41)).getPropertyGroups().getRecord().get(0))
                .getPropertyDefinitions().getRecord().get(0)).setWidget("DATETIME");
        logInWithTasks();
        TaskEditActivity edit = start(TaskEditActivity.class, new Intent().putExtra("txUID", uid(60)));
        DateTimeField field = (DateTimeField) propertyField(edit.getWindow().getDecorView(), R.integer.prop_def, "info.serial");
        field.getButton().performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.set).performClick(); // the date, then the time
        picker.findViewById(R.id.set).performClick();
        edit.findViewById(R.id.fab).performClick();
        assertEquals(field.getValue(), RecordsUtils.getPropertyValue(dao().getTask(uid(60)), "info.serial"));
    }

    @Test
    public void editOfATaskNoLongerStoredClosesWithAMessage() {
        logIn();
        TaskEditActivity edit = start(TaskEditActivity.class, new Intent().putExtra("txUID", "no-such-task"));
        assertTrue(edit.isFinishing());
        assertEquals(edit.getString(R.string.taskDeleted), lastToast());
    }

    @Test
    public void clientPickedBySearchBecomesTheTasksClient() {
        logInWithTasks();
        TaskEditActivity edit = start(TaskEditActivity.class, new Intent().putExtra("txUID", uid(64)));
        edit.findViewById(R.id.clientRightBtn).performClick();
        edit.findViewById(R.id.clientLeftBtn).performClick();
        Intent asked = next(edit, EntitySearchActivity.class);
        Intent picked = searchAndPick(start(EntitySearchActivity.class, asked), "Acme", "Acme Inc.");
        Shadows.shadowOf(edit).receiveResult(asked, Activity.RESULT_OK, picked);
        edit.findViewById(R.id.fab).performClick();
        waitFor(() -> serverTask(64).getClientRef() != null && serverTask(64).getClientRef().getId() == 50);
    }

    @Test
    public void clientCreatedWithATakenLabelGetsAUniqueOneAndIsLinkedToTheTask() {
        logInWithTasks();
        TaskEditActivity edit = start(TaskEditActivity.class, new Intent().putExtra("txUID", uid(64)));
        edit.findViewById(R.id.clientRightBtn).performClick();
        edit.findViewById(R.id.clientRightBtn).performClick();
        Intent asked = next(edit, AddressedRecordEditActivity.class);
        AddressedRecordEditActivity create = start(AddressedRecordEditActivity.class, asked);
        ((EditText) create.findViewById(R.id.name)).setText("Acme Inc.");
        create.onOptionsItemSelected(new RoboMenuItem(0));
        assertTrue(create.isFinishing());
        Shadows.shadowOf(edit).receiveResult(asked, Shadows.shadowOf(create).getResultCode(), Shadows.shadowOf(create).getResultIntent());
        edit.findViewById(R.id.fab).performClick();
        waitFor(() -> server.store.all(RecordType.CLIENT).stream().anyMatch(c -> "Acme Inc. - 1".equals(((Client) c).getLabel())
                && serverTask(64).getClientRef() != null && c.getUID().equals(serverTask(64).getClientRef().getUID())));
    }

    @Test
    public void clientDetailsShowTheClientsAddress() {
        logInWithTasks();
        AddressedRecordActivity details = start(AddressedRecordActivity.class, new Intent()
                .putExtra("recordRef", dao().getTask(uid(60)).getClientRef()));
        waitFor(() -> texts(details.getWindow().getDecorView()).contains("Acme Inc.")
                && texts(details.getWindow().getDecorView()).contains("514-555-0100"));
    }
}
