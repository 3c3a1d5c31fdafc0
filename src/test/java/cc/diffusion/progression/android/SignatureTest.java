package cc.diffusion.progression.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;

import cc.diffusion.progression.android.activity.HumanResourceSignatureActivity;
import cc.diffusion.progression.android.activity.component.DrawingPanel;
import cc.diffusion.progression.android.activity.task.TaskSignatureActivity;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.resource.HumanResource;
import cc.diffusion.progression.ws.mobile.resource.HumanResourceSignature;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskSignature;
import cc.diffusion.progression.ws.mobile.task.TaskSignatureType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SignatureTest extends AppTest {

    static void draw(DrawingPanel panel) {
        panel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        panel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 60, 40, 0));
        panel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 60, 40, 0));
    }

    static String alertMessage() {
        return String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** Logs in, waits for the seeded task SC-1 and opens the signature screen on it as TaskActivity does. */
    private TaskSignatureActivity open(TaskSignatureType type) {
        logIn();
        waitFor(() -> dao().get(RecordType.TASK, 60L) != null);
        ArrayList<RecordRef> refs = new ArrayList<>(List.of(new RecordRef(dao().get(RecordType.TASK, 60L))));
        Intent intent = new Intent().putExtra("signatureType", type).putExtra("taskRefs", refs);
        return Robolectric.buildActivity(TaskSignatureActivity.class, intent).setup().get();
    }

    private Task serverTask() {
        return (Task) server.store.byId.get(60L);
    }

    @Test
    public void clientSignatureWithNameReachesServer() {
        TaskSignatureActivity activity = open(TaskSignatureType.CLIENT);
        DrawingPanel panel = activity.findViewById(R.id.drawingPanel);
        draw(panel);
        activity.findViewById(R.id.fab).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.field)).setText("John Client");
        name.findViewById(R.id.okButton).performClick();
        waitFor(activity::isFinishing);
        assertEquals(3, Shadows.shadowOf(activity).getResultCode());
        waitFor(() -> serverTask().getSignatureRef() != null && server.store.find(serverTask().getSignatureRef()) != null);
        assertEquals("John Client", serverTask().getSignatureText());
        assertTrue(Arrays.equals(panel.getVectors(), ((TaskSignature) server.store.find(serverTask().getSignatureRef())).getData()));
        waitFor(() -> ((Task) dao().get(RecordType.TASK, 60L)).getSignatureRef().getId() == serverTask().getSignatureRef().getId());
    }

    @Test
    public void clientSignatureOfTwoTasksSavedAfterACancelledNameSignsEachTaskOnce() {
        logIn();
        waitFor(() -> dao().get(RecordType.TASK, 60L) != null && dao().get(RecordType.TASK, 64L) != null);
        ArrayList<RecordRef> refs = new ArrayList<>(List.of(new RecordRef(dao().get(RecordType.TASK, 60L)), new RecordRef(dao().get(RecordType.TASK, 64L))));
        Intent intent = new Intent().putExtra("signatureType", TaskSignatureType.CLIENT).putExtra("taskRefs", refs);
        TaskSignatureActivity activity = Robolectric.buildActivity(TaskSignatureActivity.class, intent).setup().get();
        draw(activity.findViewById(R.id.drawingPanel));
        activity.findViewById(R.id.fab).performClick();
        ShadowDialog.getLatestDialog().cancel();
        activity.findViewById(R.id.fab).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.field)).setText("John Client");
        name.findViewById(R.id.okButton).performClick();
        waitFor(activity::isFinishing);
        assertEquals(2, ((List<?>) Shadows.shadowOf(activity).getResultIntent().getSerializableExtra("signatureRefs")).size());
    }

    @Test
    public void emptyDrawingOrEmptyNameIsRefused() {
        TaskSignatureActivity activity = open(TaskSignatureType.CLIENT);
        activity.findViewById(R.id.fab).performClick();
        assertEquals(activity.getString(R.string.signatureEmpty), alertMessage());
        draw(activity.findViewById(R.id.drawingPanel));
        activity.findViewById(R.id.fab).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        assertEquals(activity.getString(R.string.nameMandatory), alertMessage());
        assertFalse(activity.isFinishing());
        assertNull(serverTask().getSignatureText());
    }

    @Test
    public void technicianSignatureNeedsNoNameAndIsStoredAsTaskField() {
        TaskSignatureActivity activity = open(TaskSignatureType.HUMAN_RESOURCE);
        assertEquals("Signature technician", activity.getTitle().toString());
        draw(activity.findViewById(R.id.drawingPanel));
        activity.findViewById(R.id.fab).performClick();
        waitFor(activity::isFinishing);
        waitFor(() -> serverTask().getSignatureHRRef() != null);
        assertTrue(server.store.find(serverTask().getSignatureHRRef()) instanceof TaskSignature);
        assertNull(serverTask().getSignatureRef());
    }

    @Test
    public void strokeEndedByACancelStaysApartFromTheNextStroke() throws Exception {
        TaskSignatureActivity activity = open(TaskSignatureType.HUMAN_RESOURCE);
        DrawingPanel panel = activity.findViewById(R.id.drawingPanel);
        panel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        panel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 140, 120, 0));
        panel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 140, 120, 0));
        draw(panel);
        activity.findViewById(R.id.fab).performClick();
        waitFor(activity::isFinishing);
        waitFor(() -> serverTask().getSignatureHRRef() != null);
        DrawingPanel reloaded = new DrawingPanel(activity);
        reloaded.drawVectors(((TaskSignature) server.store.find(serverTask().getSignatureHRRef())).getData());
        assertEquals(2, reloaded.getPaths().size());
    }

    @Test
    public void mySignatureReplacesThePreviousOne() {
        logIn();
        HumanResource hr = (HumanResource) server.store.byId.get(10L);
        HumanResourceSignatureActivity first = Robolectric.buildActivity(HumanResourceSignatureActivity.class).setup().get();
        draw(first.findViewById(R.id.drawingPanel));
        first.findViewById(R.id.fab).performClick();
        assertTrue(first.isFinishing());
        waitFor(() -> hr.getSignatureRef() != null);
        waitForOutbox(); // the command reloads the profile, so it is read once the command is done
        assertNotNull(dao().getProfile(false).getHumanResource().getSignatureRef());
        Record old = server.store.find(hr.getSignatureRef());
        assertEquals("image/x-progression-signature-v2", ((HumanResourceSignature) old).getContentType());

        HumanResourceSignatureActivity second = Robolectric.buildActivity(HumanResourceSignatureActivity.class).setup().get();
        second.onOptionsItemSelected(new RoboMenuItem(R.id.clear));
        draw(second.findViewById(R.id.drawingPanel));
        second.findViewById(R.id.fab).performClick();
        waitFor(() -> old.getRemoved() != null && hr.getSignatureRef().getId() != old.getId());
        assertNotNull(server.store.find(hr.getSignatureRef()));
    }
}
