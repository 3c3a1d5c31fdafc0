package cc.diffusion.progression.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskState;

import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import cc.diffusion.progression.android.activity.ConfigActivity;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.service.IProgressionService;
import cc.diffusion.progression.ws.mobile.client.Client;
import cc.diffusion.progression.ws.mobile.product.Product;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class SyncTest extends SyncAppTest {

    @Test
    public void pullBringsMyTasksAcknowledgesThemAndDropsReassignedOnes() {
        logInWithTasks();
        assertNull("a task of another resource", dao().getTaskUid("SC-3"));
        waitFor(() -> field(serverTask(60), "received") != null && field(serverTask(64), "received") != null);
        synchronized (server.port) { // the dispatcher moves SC-2 to the helper and SC-3 to the technician
            serverTask(64).setHumanResourceRef(hr(12));
            serverTask(67).setHumanResourceRef(hr(10));
        }
        sync(true);
        waitFor(() -> dao().getTaskUid("SC-3") != null && dao().getTaskUid("SC-2") == null);
        waitFor(() -> field(serverTask(67), "received") != null);
        assertNotNull(dao().getTaskUid("SC-1"));
    }

    @Test
    public void taskGoneFromServerStaysOnlyWhileCompletedLessThanADay() {
        logInWithTasks();
        synchronized (server.port) { // SC-1 completed just now, SC-2 completed two days ago
            complete(serverTask(60), new Date());
            complete(serverTask(64), new Date(System.currentTimeMillis() - 2 * 86400000L));
        }
        sync(true);
        waitFor(() -> Arrays.stream(new String[]{"SC-1", "SC-2"}).allMatch(c -> dao().getTaskCurrentState(dao().getTaskUid(c)).getWorkflowStepRef().getId() == 34)
                && dao().getTaskCurrentState(dao().getTaskUid("SC-2")).getDatetime().getTime() < System.currentTimeMillis() - 86400000L);
        synchronized (server.port) {
            serverTask(60).setHumanResourceRef(hr(12));
            serverTask(64).setHumanResourceRef(hr(12));
        }
        sync(true);
        waitFor(() -> dao().getTaskUid("SC-2") == null);
        assertNotNull("completed less than a day ago: kept", dao().getTaskUid("SC-1"));
    }

    private void complete(Task task, Date when) {
        TaskState state = new TaskState();
        state.setWorkflowStepRef(new RecordRef(RecordType.WORKFLOW_STEP, null, 34, "Completed"));
        state.setDatetime(when);
        server.store.index(state);
        task.setCurrentState(state);
    }

    @Test
    public void statusMenuShowsUserServerAndOutbox() {
        logInWithTasks();
        ConfigActivity screen = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        screen.onOptionsItemSelected(new RoboMenuItem(ProgressionActivity.MENU_STATUS));
        TableLayout table = ShadowDialog.getLatestDialog().findViewById(R.id.status);
        Map<String, String> rows = new HashMap<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            View row = table.getChildAt(i);
            rows.put(((TextView) row.findViewById(R.id.name)).getText().toString(), ((TextView) row.findViewById(R.id.value)).getText().toString());
        }
        assertEquals("tech", rows.get("Username"));
        assertEquals("Tom Tech", rows.get("HR"));
        assertEquals("Technician", rows.get("Role"));
        assertEquals("http://" + serverAddress(), rows.get(screen.getString(R.string.server)));
        assertEquals("0", rows.get("Outbox"));
    }

    @Test
    public void manageScreenLoadsWholeClientAndProductSets() {
        logInWithTasks();
        Client client = new Client();
        client.setLabel("Gamma Labs");
        client.setTypeRef(new RecordRef(RecordType.CLIENT_TYPE, null, 42));
        synchronized (server.port) {
            server.store.index(client);
        }
        ConfigActivity screen = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        load(screen, R.string.loadClient);
        assertNotNull(dao().get(RecordType.CLIENT, client.getId()));
        load(screen, R.string.loadProduct);
        String lastSync = dao().getPreference(ProgressionPreference.LAST_PRODUCT_SYNC.toString(), null);
        assertNotNull(lastSync);
        assertNotNull(dao().getProduct(73));
        Product added = new Product();
        added.setCode("P-200");
        added.setLabel("Belt");
        added.setPrice(new java.math.BigDecimal("12.50"));
        synchronized (server.port) { // only what changed since the last load comes next time
            server.store.index(added);
            added.setUpdated(new Date());
            server.store.byId.get(73L).setRemoved(new Date());
        }
        load(screen, R.string.loadProduct);
        assertNotNull(dao().getProduct(added.getId()));
        assertNotNull("flagged removed", dao().getProduct(73).getRemoved());
    }

    @Test
    public void manageScreenLoadEndsTheSyncThreadItReplaces() {
        logInWithTasks();
        IProgressionService service = service();
        waitFor(() -> syncThreadWaits(service));
        Thread before = (Thread) field(service, "syncThread");
        load(Robolectric.buildActivity(ConfigActivity.class).setup().get(), R.string.loadClient);
        waitFor(() -> before.getState() == Thread.State.TERMINATED);
    }

    @Test
    public void manageScreenLoadThatFailsShowsItsError() {
        logInWithTasks();
        IProgressionService service = service();
        Object before = field(service, "syncThread");
        ConfigActivity screen = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        TextView message = screen.findViewById(R.id.message);
        server.stop(); // the company server cannot be reached
        ((TableLayout) screen.findViewById(R.id.list)).getChildAt(2).findViewById(R.id.button).performClick(); // load clients
        waitFor(() -> field(service, "syncThread") != null && field(service, "syncThread") != before); // the ended load restarts the sync
        waitFor(() -> message.getText().length() > 0);
        assertTrue(message.getText().toString(), message.getText().toString().startsWith("ERROR: "));
    }

    private void load(ConfigActivity screen, int label) {
        TableLayout list = screen.findViewById(R.id.list);
        TextView message = screen.findViewById(R.id.message);
        message.setText("");
        for (int i = 0; i < list.getChildCount(); i++) {
            Button button = list.getChildAt(i).findViewById(R.id.button);
            if (button.getText().toString().equals(screen.getString(label))) {
                button.performClick();
            }
        }
        waitFor(() -> message.getText().toString().equals(screen.getString(R.string.loadCompleted)));
    }
}
