package cc.diffusion.progression.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import cc.diffusion.progression.android.activity.EntitySearchActivity;
import cc.diffusion.progression.android.activity.EquipmentListActivity;
import cc.diffusion.progression.android.activity.HumanResourceSearchActivity;
import cc.diffusion.progression.android.activity.equipment.EquipmentEditActivity;
import cc.diffusion.progression.android.activity.equipment.EquipmentSearchActivity;
import cc.diffusion.progression.ws.mobile.auth.EntityPermission;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.client.Client;
import cc.diffusion.progression.ws.mobile.resource.Resource;
import cc.diffusion.progression.ws.mobile.resource.ResourceType;
import cc.diffusion.progression.ws.mobile.task.Task;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;

/** Searching entities (remote and offline), picking a human resource, a task's equipment. */
public class EntitySearchTest extends TaskJobsBase {

    @Test
    public void remoteClientSearchReturnsTheSelectedClient() {
        logInWithTasks();
        EntitySearchActivity search = start(EntitySearchActivity.class, new Intent().putExtra("entityName", "Client"));
        Intent result = searchAndPick(search, "Beta", "Beta Foods");
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(search).getResultCode());
        assertEquals(51L, (long) ((Client) result.getSerializableExtra("selectedRecord")).getId());
        assertEquals("Client", result.getStringExtra("entityName"));
    }

    @Test
    public void offlineClientSearchUsesTheLocalStore() {
        logInWithTasks();
        waitFor(() -> dao().get(RecordType.CLIENT, 50L) != null); // the sync fetches the tasks' clients after saving the tasks
        Shadows.shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        EntitySearchActivity search = start(EntitySearchActivity.class, new Intent().putExtra("entityName", "Client"));
        Intent result = searchAndPick(search, "acme", "Acme Inc.");
        assertEquals(50L, (long) ((Client) result.getSerializableExtra("selectedRecord")).getId());
    }

    @Test
    public void humanResourcePickerOffersTaskPeopleThenEveryone() {
        logInWithTasks();
        HumanResourceSearchActivity search = start(HumanResourceSearchActivity.class, new Intent().putExtra("task", dao().getTask(uid(64))));
        ListView results = search.findViewById(R.id.results);
        assertEquals(1, results.getAdapter().getCount());
        search.findViewById(R.id.searchButton).performClick();
        waitFor(() -> results.getAdapter().getCount() == 2);
        for (int i = 0; i < 2; i++) {
            if (results.getAdapter().getItem(i).toString().contains("Helen")) {
                results.performItemClick(null, i, i);
            }
        }
        assertEquals(12L, ((RecordRef) Shadows.shadowOf(search).getResultIntent().getSerializableExtra("hrRef")).getId());
    }

    @Test
    public void humanResourcePickerGoesBackToTaskPeople() {
        logInWithTasks();
        HumanResourceSearchActivity search = start(HumanResourceSearchActivity.class, new Intent().putExtra("task", dao().getTask(uid(64))));
        ListView results = search.findViewById(R.id.results);
        search.findViewById(R.id.searchButton).performClick();
        waitFor(() -> results.getAdapter().getCount() == 2);
        search.findViewById(R.id.searchButton).performClick();
        assertEquals(1, results.getAdapter().getCount());
    }

    @Test
    public void equipmentEditOffersSaveWithResourcePermissionAlone() {
        ((EntityPermission) server.store.byId.get(9L)).setUpdate(false); // Item
        logInWithTasks();
        Resource ladder = new Resource();
        ladder.setId(95L);
        ladder.setLabel("Ladder 12ft");
        EquipmentEditActivity edit = start(EquipmentEditActivity.class, new Intent().putExtra("resource", ladder).putExtra("task", dao().getTask(uid(60))));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void equipmentAddedToTaskReachesTheServer() {
        ResourceType type = new ResourceType();
        type.setId(96L);
        type.setLabel("Tool");
        Resource ladder = new Resource();
        ladder.setId(95L);
        ladder.setLabel("Ladder 12ft");
        ladder.setTypeRef(new RecordRef(RecordType.RESOURCE_TYPE, null, 96L));
        server.store.index(type);
        server.store.index(ladder);
        logInWithTasks();

        EquipmentListActivity list = start(EquipmentListActivity.class, new Intent().putExtra("task", dao().getTask(uid(60))));
        list.findViewById(R.id.fab).performClick();
        Intent asked = next(list);
        Intent picked = searchAndPick(start(EquipmentSearchActivity.class, asked), "ladder", "Ladder");
        Shadows.shadowOf(list).receiveResult(asked, Activity.RESULT_OK, picked);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        waitFor(() -> serverTask(60).getResourceRefs() != null && serverTask(60).getResourceRefs().getRecordRef().stream().anyMatch(r -> r.getId() == 95));

        // a completed task's equipment can no longer be changed
        Task task = dao().getTask(uid(60));
        EquipmentListActivity completed = start(EquipmentListActivity.class, new Intent().putExtra("task", task)
                .putExtra("currentStep", dao().getWorkflowStepByLogicId(task, 600)));
        assertEquals(View.INVISIBLE, completed.findViewById(R.id.fab).getVisibility());
    }
}
