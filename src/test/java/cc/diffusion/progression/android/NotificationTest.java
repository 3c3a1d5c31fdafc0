package cc.diffusion.progression.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.activity.task.TaskActivity;
import cc.diffusion.progression.android.activity.tasks.TasksActivity;
import cc.diffusion.progression.android.service.IProgressionService;
import cc.diffusion.progression.android.service.NotificationMode;
import cc.diffusion.progression.android.service.ProgressionFirebaseMessagingService;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

public class NotificationTest extends SyncAppTest {

    @Test
    public void pushMessageStartsASync() {
        logInWithTasks();
        IProgressionService service = service();
        synchronized (server.port) {
            serverTask(67).setHumanResourceRef(hr(10));
        }
        waitFor(() -> syncThreadWaits(service));
        Robolectric.setupService(ProgressionFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("1234@fcm.googleapis.com").addData("tx", "SC-3").build());
        waitFor(() -> dao().getTaskUid("SC-3") != null);
    }

    @Test
    public void newTokenIsSavedAndEchoedToTheServer() {
        logInWithTasks();
        Robolectric.setupService(ProgressionFirebaseMessagingService.class).onNewToken("token-2");
        assertEquals("token-2", dao().getPreference(ProgressionPreference.FIREBASE_REGISTRATION_TOKEN.toString(), null));
        waitFor(() -> "token-2".equals(server.store.user("username", "tech").get("firebaseRegistrationToken")));
    }

    @Test
    public void newTasksNotifyAndOneNewTaskOpensIt() {
        logInWithTasks();
        waitFor(() -> notification(1) != null);
        assertEquals("New tasks: 2", notification(1).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(TasksActivity.class.getName(), tap(1).getComponent().getClassName());
        IProgressionService service = service();
        service.cancelNotification(NotificationMode.NEW_TASK); // as the task lists do on resume
        synchronized (server.port) {
            serverTask(67).setHumanResourceRef(hr(10));
        }
        sync(false);
        waitFor(() -> notification(1) != null);
        assertEquals("New tasks: 1", notification(1).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(TaskActivity.class.getName(), tap(1).getComponent().getClassName());
        assertEquals(dao().getTaskUid("SC-3"), tap(1).getStringExtra("txUID"));
    }

    @Test
    public void taskListClearsNotificationsAgainAfterATaskIsCreated() {
        logInWithTasks();
        waitFor(() -> notification(1) != null);
        ActivityController<TasksActivity> list = Robolectric.buildActivity(TasksActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TasksActivity.class).putExtra("closedTasks", false)).setup();
        waitFor(() -> notification(1) == null);
        list.get().findViewById(R.id.fab).performClick();
        Intent create = Shadows.shadowOf(list.get()).getNextStartedActivity();
        list.pause();
        Shadows.shadowOf(list.get()).receiveResult(create, Activity.RESULT_OK, new Intent().putExtra("txUID", dao().getTaskUid("SC-1"))); // created
        list.resume().pause(); // on its way to the created task
        synchronized (server.port) {
            serverTask(67).setHumanResourceRef(hr(10));
        }
        sync(false);
        waitFor(() -> notification(1) != null);
        list.resume(); // back to the list
        assertNull(notification(1));
    }

    @Test
    public void removedTaskNotifiesAndOpensTheList() {
        logInWithTasks();
        synchronized (server.port) {
            serverTask(64).setHumanResourceRef(hr(12));
        }
        sync(false);
        waitFor(() -> notification(2) != null);
        assertEquals("Tasks removed: 1", notification(2).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(TasksActivity.class.getName(), tap(2).getComponent().getClassName());
    }

    private static ShadowNotificationManager notifications() {
        return Shadows.shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static Notification notification(int id) {
        return notifications().getNotification(id);
    }

    private static Intent tap(int id) {
        return Shadows.shadowOf(notification(id).contentIntent).getSavedIntent();
    }
}
