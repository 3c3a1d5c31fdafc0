package cc.diffusion.progression.android;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskState;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Helpers of the task job tests: server data before login, login with synced tasks, screens as the app starts them. */
abstract class TasksAppTest extends AppTest {
    static final String SETTING = "progression.module.gui.GUI.";

    /** Sets a mobile setting of the technician's profile on the stand-in server (before logging in). */
    void setting(String name, String value) {
        ArrayOfProperty settings = ((Profile) server.store.byId.get(3L)).getMobileConf().getMobileSettings();
        settings.getProperty().removeIf(p -> p.getName().equals(name));
        settings.getProperty().add(new Property(name, value));
    }

    /** Puts a task of the seeded type at the seeded workflow step on the server, given to the technician. */
    Task serverTask(long stepId, String code, Date rv) {
        Task t = new Task();
        t.setCode(code);
        t.setSummary("Task " + code);
        t.setRv(rv);
        t.setTypeRef(new RecordRef(RecordType.TASK_TYPE, null, 41));
        t.setPriorityRef(new RecordRef(RecordType.TASK_PRIORITY, null, 40));
        t.setHumanResourceRef(new RecordRef(RecordType.HUMAN_RESOURCE, null, 10));
        server.store.index(t);
        moveOnServer(t, stepId);
        return t;
    }

    void moveOnServer(Task t, long stepId) {
        TaskState state = new TaskState();
        state.setWorkflowStepRef(new RecordRef(RecordType.WORKFLOW_STEP, null, stepId));
        state.setDatetime(new Date());
        t.setCurrentState(state);
        server.store.index(t);
    }

    /** The next screen the activity started (permission requests skipped). */
    protected static Intent next(Activity from) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        while (next != null && next.getComponent() == null) {
            next = Shadows.shadowOf(from).getNextStartedActivity();
        }
        return next;
    }

    /** Every task list in the view tree. */
    static List<ListView> lists(View view) {
        List<ListView> lists = new ArrayList<>();
        if (view instanceof ListView && view.getId() == R.id.tasksList) {
            lists.add((ListView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                lists.addAll(lists(((ViewGroup) view).getChildAt(i)));
            }
        }
        return lists;
    }

    static List<String> uids(ListView lv) {
        List<String> uids = new ArrayList<>();
        for (int i = 0; i < lv.getCount(); i++) {
            uids.add((String) ((HashMap) lv.getItemAtPosition(i)).get("uid"));
        }
        return uids;
    }

    /** Uids of the rows of every task list of the screen, in order. */
    static List<String> rows(Activity screen) {
        List<String> uids = new ArrayList<>();
        lists(screen.getWindow().getDecorView()).forEach(lv -> uids.addAll(uids(lv)));
        return uids;
    }

    /** The row at the given position, as the list's adapter builds it. */
    static View row(ListView lv, int position) {
        return lv.getAdapter().getView(position, null, lv);
    }

    String uid(String code) {
        return dao().getTaskUid(code);
    }
}
