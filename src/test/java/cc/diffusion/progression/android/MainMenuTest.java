package cc.diffusion.progression.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cc.diffusion.progression.android.activity.MainActivity;
import cc.diffusion.progression.android.activity.tasks.TasksActivity;
import cc.diffusion.progression.ws.mobile.auth.Profile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public class MainMenuTest extends AppTest {

    /** The main menu's entries, by label, as the list shows them. */
    static List<String> menuLabels(MainActivity main) {
        ListAdapter adapter = ((ListView) main.findViewById(R.id.menuList)).getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            labels.add(((TextView) adapter.getView(i, null, null).findViewById(R.id.txtMenu)).getText().toString());
        }
        return labels;
    }

    static void click(MainActivity main, String label) {
        ListAdapter adapter = ((ListView) main.findViewById(R.id.menuList)).getAdapter();
        adapter.getView(menuLabels(main).indexOf(label), null, null).performClick();
    }

    @Test
    public void seededUserSeesMenuAndTasksOpensTheList() {
        logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Arrays.asList("Tasks", "Completed tasks", "Availability", "Timesheet", "Reports", "Dispatch", "My signature",
                "Contact support", "Manage", "Copy database", "Log out"),
                menuLabels(main));
        click(main, "Tasks");
        Intent next = SessionTest.nextStarted(main, TasksActivity.class.getName());
        assertFalse(next.getBooleanExtra("closedTasks", true));
    }

    @Test
    public void tasksRefusedWithoutHumanResource() {
        ((Profile) server.store.byId.get(3L)).setHumanResource(null);
        logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, "Tasks");
        assertEquals(main.getString(R.string.noHumanResourceTaskList), lastToast());
        for (Intent next; (next = Shadows.shadowOf(main).getNextStartedActivity()) != null; ) {
            assertNull("a screen opened: " + next, next.getComponent());
        }
    }

    @Test
    public void entriesFollowPermissionsAndModules() {
        Profile profile = (Profile) server.store.byId.get(3L);
        profile.getRole().getPermissions().getValue().removeAll(Arrays.asList("web_timesheet", "web_reports"));
        profile.getCie().getModules().getValue().remove("disponibility");
        logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> labels = menuLabels(main);
        assertEquals(Arrays.asList("Tasks", "Completed tasks", "Dispatch", "My signature", "Contact support"), labels.subList(0, 5));
        click(main, "Dispatch");
        String uid = main.getProgressionServiceConnection().getProgressionService().getCurrentUid();
        assertEquals("http://" + serverAddress() + "/web/mobile/dashboard?uid=" + uid + "&",
                SessionTest.nextStarted(main, Intent.ACTION_VIEW).getDataString());
    }
}
