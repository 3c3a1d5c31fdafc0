package cc.diffusion.progression.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.GridView;

import cc.diffusion.progression.android.activity.PhotoPreviewActivity;
import cc.diffusion.progression.android.activity.TaskAttachmentsActivity;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskAttachment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class AttachmentTest extends AppTest {

    private TaskAttachmentsActivity open(int logicId) {
        logIn();
        waitFor(() -> dao().get(RecordType.TASK, 60L) != null);
        Intent intent = new Intent().putExtra("task", dao().get(RecordType.TASK, 60L)).putExtra("logicId", logicId);
        return Robolectric.buildActivity(TaskAttachmentsActivity.class, intent).setup().get();
    }

    private TaskAttachment onServer(String name) {
        return (TaskAttachment) server.store.all(RecordType.TASK_ATTACHMENT).stream()
                .filter(a -> name.equals(((TaskAttachment) a).getName())).findFirst().orElse(null);
    }

    @Test
    public void fileFromPickerIsSentToServer() throws Exception {
        byte[] bytes = "meter reading 4711".getBytes(StandardCharsets.UTF_8);
        TaskAttachmentsActivity activity = open(200);
        Files.write(new File(activity.getFilesDir(), "notes.txt").toPath(), bytes);
        ShadowActivity.IntentForResult preview = pickFile(activity, "notes.txt");
        PhotoPreviewActivity photo = Robolectric.buildActivity(PhotoPreviewActivity.class, preview.intent).setup().get();
        assertEquals("notes.txt", ((EditText) photo.findViewById(R.id.name)).getText().toString());
        ((EditText) photo.findViewById(R.id.name)).setText("Meter");
        photo.findViewById(R.id.btnSave).performClick();
        Shadows.shadowOf(activity).receiveResult(preview.intent, Activity.RESULT_OK, Shadows.shadowOf(photo).getResultIntent());
        waitFor(() -> onServer("Meter") != null);
        assertArrayEquals(bytes, onServer("Meter").getData());
        Task task = (Task) server.store.byId.get(60L);
        assertEquals(onServer("Meter").getId().longValue(), task.getAttachmentRefs().getRecordRef().get(0).getId());
        assertEquals(1, ((GridView) activity.findViewById(R.id.grid)).getAdapter().getCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes real bytes, so a broken picture is not read
    public void pictureThatCannotBeDecodedIsSentAsItIs() throws Exception {
        byte[] bytes = "not really a picture".getBytes(StandardCharsets.UTF_8);
        Shadows.shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        TaskAttachmentsActivity activity = open(200);
        Files.write(new File(activity.getFilesDir(), "scan.jpg").toPath(), bytes);
        ShadowActivity.IntentForResult preview = pickFile(activity, "scan.jpg");
        PhotoPreviewActivity photo = Robolectric.buildActivity(PhotoPreviewActivity.class, preview.intent).setup().get();
        ((EditText) photo.findViewById(R.id.name)).setText("Scan");
        photo.findViewById(R.id.btnSave).performClick();
        Shadows.shadowOf(activity).receiveResult(preview.intent, Activity.RESULT_OK, Shadows.shadowOf(photo).getResultIntent());
        waitForOutbox();
        assertEquals("image/jpeg", onServer("Scan").getContentType());
        assertArrayEquals(bytes, onServer("Scan").getData());
    }

    @Test
    public void photoPickedWithoutALocalFileIsRefusedWithAMessage() {
        TaskAttachmentsActivity activity = open(200);
        activity.findViewById(R.id.fab).performClick();
        activity.findViewById(R.id.photo).performClick();
        ShadowActivity.IntentForResult gallery = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        Shadows.shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.example.cloud.photos/media/17")));
        assertEquals(activity.getString(R.string.error), lastToast());
    }

    /** Picks the named file in the attachment screen's file picker; returns the preview it starts. */
    private ShadowActivity.IntentForResult pickFile(TaskAttachmentsActivity activity, String name) {
        activity.findViewById(R.id.fab).performClick();
        activity.findViewById(R.id.file).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        int index = 0;
        while (!name.equals(String.valueOf(picker.getListView().getAdapter().getItem(index)))) {
            index++;
        }
        Shadows.shadowOf(picker).clickOnItem(index);
        return Shadows.shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Puts a PDF on the seeded task SC-1 on the server. */
    private TaskAttachment serverAttachment() {
        TaskAttachment manual = new TaskAttachment();
        manual.setName("manual.pdf");
        manual.setContentType("application/pdf");
        manual.setData(new byte[]{1, 2, 3});
        manual.setSize(3);
        server.store.index(manual);
        ((Task) server.store.byId.get(60L)).getAttachmentRefs().getRecordRef().add(new RecordRef(manual));
        return manual;
    }

    private static GridView layOut(GridView grid) {
        grid.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 800, 800);
        return grid;
    }

    @Test
    public void serverAttachmentIsListedRenamedAndDeleted() {
        TaskAttachment manual = serverAttachment();
        TaskAttachmentsActivity activity = open(200);
        GridView grid = activity.findViewById(R.id.grid);
        // the grid first shows the stored ref, then the attachment once its name has been fetched
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1
                && ((TaskAttachment) grid.getAdapter().getItem(0)).getName() != null);
        View item = grid.getAdapter().getView(0, null, grid);
        assertEquals("manual.pdf", ((android.widget.TextView) item.findViewById(R.id.label)).getText().toString());

        item.findViewById(R.id.editBtn).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.field)).setText("Manual v2");
        rename.findViewById(R.id.okButton).performClick();
        waitFor(() -> "Manual v2".equals(manual.getName()));

        layOut(grid).getChildAt(0).performLongClick();
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> manual.getRemoved() != null);
        assertEquals(0, grid.getAdapter().getCount());
    }

    @Test
    public void completedTaskAttachmentsCannotBeAddedRenamedOrDeleted() {
        serverAttachment();
        TaskAttachmentsActivity activity = open(600);
        GridView grid = activity.findViewById(R.id.grid);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());
        assertEquals(View.GONE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.editBtn).getVisibility());
        ShadowAlertDialog.reset();
        layOut(grid).getChildAt(0).performLongClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // no delete entry, so no context menu
    }
}
