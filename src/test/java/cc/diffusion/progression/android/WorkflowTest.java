package cc.diffusion.progression.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import cc.diffusion.progression.android.activity.MandatoryFieldsActivity;
import cc.diffusion.progression.android.activity.PrintPreviewActivity;
import cc.diffusion.progression.android.activity.batch.BatchMandatoryFieldsActivity;
import cc.diffusion.progression.android.activity.batch.BatchProgressActivity;
import cc.diffusion.progression.android.activity.batch.BatchTaskItemListActivity;
import cc.diffusion.progression.android.activity.task.TaskActivity;
import cc.diffusion.progression.android.activity.task.TaskSignatureActivity;
import cc.diffusion.progression.android.activity.tasks.TasksActivity;
import cc.diffusion.progression.android.command.mobile.ProgressTaskCommand;
import cc.diffusion.progression.android.dialog.WaitForGeolocationPointDialog;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.base.ArrayOfInt;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.PropertyConfiguration;
import cc.diffusion.progression.ws.mobile.base.PropertyConfigurations;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.conf.ModuleConfig;
import cc.diffusion.progression.ws.mobile.location.Location;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskItem;
import cc.diffusion.progression.ws.mobile.task.TaskItemType;
import cc.diffusion.progression.ws.mobile.task.TaskType;
import cc.diffusion.progression.ws.mobile.tax.TaxConfig;
import cc.diffusion.progression.ws.mobile.workflow.Workflow;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Moving tasks through their workflow, one at a time or in a batch, and the rules it rests on. */
public class WorkflowTest extends TaskJobsBase {

    long serverStep(long taskId) {
        return serverTask(taskId).getCurrentState().getWorkflowStepRef().getId();
    }

    static Button stepButton(android.app.Activity screen, String label) {
        LinearLayout steps = screen.findViewById(R.id.steps);
        for (int i = 0; i < steps.getChildCount(); i++) {
            if (label.equals(((Button) steps.getChildAt(i)).getText().toString())) {
                return (Button) steps.getChildAt(i);
            }
        }
        throw new AssertionError("no step button " + label);
    }

    @Test
    public void stepButtonMovesTaskOnServerAndCompletionClosesTheScreen() {
        logInWithTasks();
        TaskActivity screen = start(TaskActivity.class, new Intent().putExtra("txUID", uid(60)));
        assertEquals(1, ((LinearLayout) screen.findViewById(R.id.steps)).getChildCount());
        stepButton(screen, "Go").performClick();
        waitFor(() -> serverStep(60) == 32);
        stepButton(screen, "Start").performClick();
        stepButton(screen, "Complete").performClick();
        assertTrue(screen.isFinishing());
        waitFor(() -> serverStep(60) == 34);
    }

    /** A synchronous step needs the network: offline it clocks no time; online it moves the task on the server and clocks. */
    @Test
    public void synchronousStepClocksTimeOnlyWhenItCanRun() {
        ((cc.diffusion.progression.ws.mobile.workflow.WorkflowStep) onServer(32)).setSynchronous(true);
        ((cc.diffusion.progression.ws.mobile.timesheet.Activity) onServer(86)).setLogicId(400); // "Go" clocks travel
        logInWithTasks();
        TaskActivity screen = start(TaskActivity.class, new Intent().putExtra("txUID", uid(60)));
        ConnectivityManager network = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        Shadows.shadowOf(network).setActiveNetworkInfo(null);
        stepButton(screen, "Go").performClick();
        assertNull(dao().getTimeEntryInProgress(dao().getTask(uid(60))));

        Shadows.shadowOf(network).setActiveNetworkInfo(online);
        stepButton(screen, "Go").performClick();
        waitFor(() -> serverStep(60) == 32);
        assertNotNull(dao().getTimeEntryInProgress(dao().getTask(uid(60))));
    }

    @Test
    public void mandatoryFieldsAreAskedBeforeTheStep() {
        addSerialProperty(400);
        logInWithTasks();
        TaskActivity screen = start(TaskActivity.class, new Intent().putExtra("txUID", uid(60)));
        stepButton(screen, "Go").performClick();
        Intent asked = next(screen);
        assertEquals(MandatoryFieldsActivity.class.getName(), asked.getComponent().getClassName());

        MandatoryFieldsActivity mandatory = start(MandatoryFieldsActivity.class, asked);
        mandatory.findViewById(R.id.fab).performClick();
        assertFalse("saved without the mandatory field", mandatory.isFinishing());
        ((EditText) propertyField(mandatory.getWindow().getDecorView(), R.integer.prop_def, "info.serial")).setText("SN-42");
        mandatory.findViewById(R.id.fab).performClick();
        assertTrue(mandatory.isFinishing());

        Shadows.shadowOf(screen).receiveResult(asked, Shadows.shadowOf(mandatory).getResultCode(), Shadows.shadowOf(mandatory).getResultIntent());
        waitFor(() -> serverStep(60) == 32 && "SN-42".equals(RecordsUtils.getPropertyValue(serverTask(60), "info.serial")));
        assertEquals(31, serverStep(64));
    }

    /** Makes the tax config of the seeded task type mandatory for step "Go" (logic id 400). */
    void addMandatoryTaxConfig() {
        PropertyConfiguration conf = new PropertyConfiguration();
        conf.setVisible(true);
        conf.setMandatoryInLogicIds(new ArrayOfInt());
        conf.getMandatoryInLogicIds().getValue().add(400);
        TaskType type = onServer(41);
        if (type.getContextPropertyConfigurations() == null || type.getContextPropertyConfigurations().getProperty().isEmpty()) {
            PropertyConfigurations confs = new PropertyConfigurations();
            confs.setPropertyConfigurations(new ArrayOfProperty());
            type.setContextPropertyConfigurations(new ArrayOfProperty(Collections.singletonList(new Property("mobile", confs))));
        }
        ((PropertyConfigurations) type.getContextPropertyConfigurations().getProperty().get(0).getValue())
                .getPropertyConfigurations().getProperty().add(new Property("tx.taxConfig", conf));
        server.store.index(type);
    }

    static void selectTaxConfig(android.app.Activity screen, long id) {
        Spinner taxes = screen.findViewById(R.id.taxConfig);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < taxes.getCount(); i++) {
            if (Long.valueOf(id).equals(((TaxConfig) taxes.getItemAtPosition(i)).getId())) {
                taxes.setSelection(i);
            }
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mandatoryFieldsWithANewTaxConfigStillSendTheTypedValues() {
        addSerialProperty(400);
        addMandatoryTaxConfig();
        logInWithTasks();
        TaskActivity screen = start(TaskActivity.class, new Intent().putExtra("txUID", uid(64)));
        stepButton(screen, "Go").performClick();
        Intent asked = next(screen, MandatoryFieldsActivity.class);
        MandatoryFieldsActivity mandatory = start(MandatoryFieldsActivity.class, asked);
        selectTaxConfig(mandatory, 80);
        ((EditText) propertyField(mandatory.getWindow().getDecorView(), R.integer.prop_def, "info.serial")).setText("SN-7");
        mandatory.findViewById(R.id.fab).performClick();
        assertTrue(mandatory.isFinishing());

        Shadows.shadowOf(screen).receiveResult(asked, Shadows.shadowOf(mandatory).getResultCode(), Shadows.shadowOf(mandatory).getResultIntent());
        waitFor(() -> serverStep(64) == 32);
        assertEquals(80, serverTask(64).getTaxConfigRef().getId());
        assertEquals("SN-7", RecordsUtils.getPropertyValue(serverTask(64), "info.serial"));
    }

    @Test
    public void batchProgressMovesEveryTickedTask() {
        logInWithTasks();
        TasksActivity list = Robolectric.buildActivity(TasksActivity.class).setup().visible().get();
        MenuItem item = Shadows.shadowOf(list).getOptionsMenu().findItem(R.id.batchProgress);
        assertTrue(item.isVisible());
        list.onOptionsItemSelected(item);
        BatchProgressActivity batch = start(BatchProgressActivity.class, next(list));
        ListView tasks = batch.findViewById(R.id.list);
        for (int i = 0; i < tasks.getAdapter().getCount(); i++) {
            findCheckBox(tasks.getAdapter().getView(i, null, tasks)).setChecked(true);
        }
        stepButton(batch, "Go").performClick();
        assertTrue(batch.isFinishing());
        waitFor(() -> serverStep(60) == 32 && serverStep(64) == 32);
    }

    /** Logs in and opens batch progress from the task list with every task ticked. */
    private BatchProgressActivity batchOfAllTasks() {
        logInWithTasks();
        TasksActivity list = Robolectric.buildActivity(TasksActivity.class).setup().visible().get();
        list.onOptionsItemSelected(Shadows.shadowOf(list).getOptionsMenu().findItem(R.id.batchProgress));
        BatchProgressActivity batch = start(BatchProgressActivity.class, next(list));
        ListView tasks = batch.findViewById(R.id.list);
        for (int i = 0; i < tasks.getAdapter().getCount(); i++) {
            findCheckBox(tasks.getAdapter().getView(i, null, tasks)).setChecked(true);
        }
        return batch;
    }

    @Test
    public void batchItemListOpensForTheTickedTasks() {
        BatchProgressActivity batch = batchOfAllTasks();
        batch.onOptionsItemSelected(new RoboMenuItem(400)); // items
        BatchTaskItemListActivity items = start(BatchTaskItemListActivity.class, next(batch));
        assertFalse(items.isFinishing());
    }

    @Test
    public void batchMandatoryTaxConfigChosenAfterRestoreReachesTheServer() {
        addMandatoryTaxConfig();
        BatchProgressActivity batch = batchOfAllTasks();
        stepButton(batch, "Go").performClick();
        Intent asked = next(batch, BatchMandatoryFieldsActivity.class);
        ActivityController<BatchMandatoryFieldsActivity> first = Robolectric.buildActivity(BatchMandatoryFieldsActivity.class,
                asked.setClass(RuntimeEnvironment.getApplication(), BatchMandatoryFieldsActivity.class)).setup();
        Bundle state = new Bundle();
        first.pause().stop().saveInstanceState(state).destroy();
        // the screen comes back in a new process: Android hands it parcelled copies of its intent and state
        Parcel parcel = Parcel.obtain();
        asked.writeToParcel(parcel, 0);
        parcel.writeBundle(state);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        Bundle restored = parcel.readBundle(BatchMandatoryFieldsActivity.class.getClassLoader());
        parcel.recycle();
        BatchMandatoryFieldsActivity mandatory = Robolectric.buildActivity(BatchMandatoryFieldsActivity.class, intent).setup(restored).get();
        selectTaxConfig(mandatory, 536);
        mandatory.findViewById(R.id.fab).performClick();
        assertTrue(mandatory.isFinishing());

        Shadows.shadowOf(batch).receiveResult(asked, Shadows.shadowOf(mandatory).getResultCode(), Shadows.shadowOf(mandatory).getResultIntent());
        waitFor(() -> serverStep(64) == 32);
        assertNotNull("the tax config chosen was lost", serverTask(64).getTaxConfigRef()); // SC-2 had none
        assertEquals(536, serverTask(64).getTaxConfigRef().getId());
    }

    static CheckBox findCheckBox(android.view.View v) {
        if (v instanceof CheckBox) {
            return (CheckBox) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                CheckBox c = findCheckBox(((android.view.ViewGroup) v).getChildAt(i));
                if (c != null) {
                    return c;
                }
            }
        }
        return null;
    }

    @Test
    public void onlyWorkflowTransitionsAreOfferedAndAccepted() {
        addSerialProperty(600);
        logInWithTasks();
        Task task = dao().getTask(uid(60));
        TaskType type = dao().getTaskType(41L);
        Workflow workflow = dao().getWorkflow(30L);
        assertTrue(dao().isTransitionPermitted(workflow, 200, 400));
        assertFalse(dao().isTransitionPermitted(workflow, 200, 600));
        assertFalse(dao().isTransitionPermitted(workflow, 400, 200));
        assertTrue(TaskActivity.hasMandatoryFields(type, 600));
        assertFalse(TaskActivity.hasMandatoryFields(type, 400));

        // the server refuses a jump with no transition: the command is dropped, the task stays
        dao().queueCommand(null, null, new ProgressTaskCommand(34L, RecordsUtils.createRecordRef(task), new Date(), null, null), task.getUID(), true);
        Robolectric.buildActivity(TasksActivity.class).setup().get().onOptionsItemSelected(new RoboMenuItem(100));
        waitForOutbox();
        assertEquals(31, serverStep(60));
    }

    @Test
    public void signingWithPrintPreviewFirst() {
        ((Profile) onServer(3)).getMobileConf().getMobileSettings().getProperty()
                .add(new Property("progression.module.gui.GUI.SHOW_PRINT_PREVIEW_ON_SIGN", "true"));
        logInWithTasks();
        TaskActivity screen = start(TaskActivity.class, new Intent().putExtra("txUID", uid(60)));
        waitForOutbox(); // the preview starts its one-minute sync timeout while a command is pending
        screen.onOptionsItemSelected(new RoboMenuItem(209)); // the technician's signature
        Intent asked = next(screen, PrintPreviewActivity.class);
        assertTrue(asked.getBooleanExtra("beforeSignature", false));
        PrintPreviewActivity preview = start(PrintPreviewActivity.class, asked);
        preview.findViewById(R.id.fab).performClick();
        Shadows.shadowOf(screen).receiveResult(asked, Shadows.shadowOf(preview).getResultCode(), Shadows.shadowOf(preview).getResultIntent());

        TaskSignatureActivity signature = start(TaskSignatureActivity.class, next(screen, TaskSignatureActivity.class));
        SignatureTest.draw(signature.findViewById(R.id.drawingPanel));
        signature.findViewById(R.id.fab).performClick();
        waitFor(() -> serverTask(60).getSignatureHRRef() != null);
    }

    @Test
    public void stepNeedingGeolocationPointCarriesTheFixItWasGiven() throws Exception {
        PropertyConfiguration conf = new PropertyConfiguration();
        conf.setMandatoryInLogicIds(new ArrayOfInt());
        conf.getMandatoryInLogicIds().getValue().add(400);
        PropertyConfigurations confs = new PropertyConfigurations();
        confs.setPropertyConfigurations(new ArrayOfProperty(Collections.singletonList(new Property("__GEOLOCATION_POINT__", conf))));
        ((TaskType) onServer(41)).setContextPropertyConfigurations(new ArrayOfProperty(Collections.singletonList(new Property("mobile", confs))));
        DeviceAppTest.grantLocation();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationTest.gps();
        logInWithTasks();
        TaskActivity screen = start(TaskActivity.class, new Intent().putExtra("txUID", uid(60)));
        stepButton(screen, "Go").performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting instanceof WaitForGeolocationPointDialog);

        // the device's fused location provider hands the dialog its fix
        Method fixed = WaitForGeolocationPointDialog.class.getDeclaredMethod("returnLocationResult", android.location.Location.class);
        fixed.setAccessible(true);
        fixed.invoke(waiting, LocationTest.fix(45.5017, -73.5673));
        waitFor(() -> serverStep(60) == 32); // with no mandatory-fields screen for the reserved entry
        assertEquals(45.5017, ((Location) server.store.locations.get(10L)).getLatitude(), 0);
    }

    @Test
    public void undeliveredParcelsAskForJustificationBeforeCompletion() {
        ((Profile) onServer(3)).getCie().getModules().getValue().add("courrierPro");
        ModuleConfig courrier = new ModuleConfig();
        courrier.setModuleName("courrierPro");
        courrier.setEnabled(true);
        courrier.setProperties(new ArrayOfProperty(Collections.singletonList(new Property("justificationEnabled", "true"))));
        TaskItemType parcel = new TaskItemType();
        parcel.setName("colis");
        server.store.index(courrier);
        server.store.index(parcel);
        ((TaskType) onServer(41)).setQuantityConfirm(true);
        TaskItem item = onServer(63);
        item.setTaskItemTypeRef(new RecordRef(parcel));
        item.setQuantityConfirmed(0); // one ordered, none delivered
        logInWithTasks();
        TaskActivity screen = start(TaskActivity.class, new Intent().putExtra("txUID", uid(60)));
        stepButton(screen, "Go").performClick();
        stepButton(screen, "Start").performClick();
        stepButton(screen, "Complete").performClick();
        assertTrue(next(screen, MandatoryFieldsActivity.class).getBooleanExtra("checkMandatoryJustifications", false));
        assertFalse(screen.isFinishing());
    }
}
