package cc.diffusion.progression.android;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.task.Task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/** Helpers of the item, payment and terminal tests: seeded task SC-1 (id 60) synced, screens chained as the app does. */
abstract class ItemsAppTest extends AppTest {

    /** Logs in and returns the local uid of task SC-1 once it is synced. */
    String logInWithTask() {
        logIn();
        waitFor(() -> dao().getTaskUid("SC-1") != null && dao().getTaskItemList(dao().getTask(dao().getTaskUid("SC-1"))) != null);
        return dao().getTaskUid("SC-1");
    }

    private final Map<Activity, ActivityController<?>> screens = new HashMap<>();

    <T extends Activity> T startKeepingController(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup();
        screens.put(c.get(), c);
        return c.get();
    }

    /** Starts the screen the caller asked for (for result) and returns it; the caller is paused meanwhile. */
    <T extends Activity> T next(Activity from, Class<T> screen) {
        ShadowActivity.IntentForResult started = Shadows.shadowOf(from).getNextStartedActivityForResult();
        while (!screen.getName().equals(started.intent.getComponent().getClassName())) {
            started = Shadows.shadowOf(from).getNextStartedActivityForResult();
        }
        if (screens.containsKey(from)) {
            screens.get(from).pause();
        }
        return startKeepingController(screen, started.intent);
    }

    /** Hands the finished screen's result back to its caller, as Android does. */
    void back(Activity caller, Activity done) {
        ShadowActivity s = Shadows.shadowOf(done);
        Shadows.shadowOf(caller).receiveResult(done.getIntent(), s.getResultCode(), s.getResultIntent());
        screens.get(caller).resume();
    }

    /** Server copy of task SC-1. */
    Task serverTask() {
        return (Task) server.store.byId.get(60L);
    }

    List<Record> serverRecords(RecordType type) {
        return server.store.all(type).stream().collect(Collectors.toList());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
