package cc.diffusion.progression.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.KeyEvent;

import cc.diffusion.progression.android.activity.scan.MotorolaDataWedge;
import cc.diffusion.progression.android.activity.task.TaskActivity;
import cc.diffusion.progression.android.activity.tasks.TasksActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Each scanner route ends in BarcodeAwareActivity.processBarcode, here the task list's (opens the scanned task). */
public class BarcodeTest extends DeviceAppTest {

    TasksActivity taskList() {
        logInWithTasks();
        return start(TasksActivity.class, new Intent().putExtra("closedTasks", false).putExtra("noRv", false));
    }

    /** The task the list opened last, skipping other screens it started. */
    static String openedTaskCode(Activity list) {
        for (Intent next = next(list); next != null; next = next(list)) {
            if (next.getComponent() != null && TaskActivity.class.getName().equals(next.getComponent().getClassName())) {
                return next.getStringExtra("txUID");
            }
        }
        return null;
    }

    @Test
    public void cameraScanFromMenuOpensScannedTask() {
        TasksActivity list = taskList();
        Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "CaptureActivity";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(scan, scanner);

        Shadows.shadowOf(list).clickMenuItem(R.id.scan);
        Intent request = Shadows.shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", request.getAction());
        assertEquals("CODE_128,EAN_13,CODE_39", request.getStringExtra("SCAN_FORMATS")); // MobileConf default formats

        Shadows.shadowOf(list).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "SC-2").putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
        assertEquals(dao().getTaskUid("SC-2"), openedTaskCode(list));
    }

    @Test
    public void hardwareScannersReachTheActiveScreen() {
        TasksActivity list = taskList();
        String sc1 = dao().getTaskUid("SC-1"), sc2 = dao().getTaskUid("SC-2");

        // Sonim scanner broadcast, padded data trimmed
        list.sendBroadcast(new Intent("com.sonim.barcode_read").putExtra("data", " SC-2 \n"));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sc2, openedTaskCode(list));

        // Zebra / Motorola DataWedge broadcast
        list.sendBroadcast(new Intent(MotorolaDataWedge.ACTION).putExtra(MotorolaDataWedge.EXTRA_DATA_STRING_MOTOROLA, "SC-1"));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sc1, openedTaskCode(list));

        // keyboard-wedge scanner: keys buffered until ENTER
        for (int key : new int[] {KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_MINUS, KeyEvent.KEYCODE_2}) {
            list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertEquals(null, openedTaskCode(list));
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(sc2, openedTaskCode(list));
    }
}
