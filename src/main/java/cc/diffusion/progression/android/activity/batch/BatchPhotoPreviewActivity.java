/*
 * Lets the user name a captured file and attach it to several tasks at once. onCreate reads the
 * "tasks" and "file" extras, proposes a timestamped name and shows a preview chosen by MIME type.
 * Saving copies the file once per task into the app's taskAttachments folder, stores each
 * attachment through dao, links it to its task and queues a CreateRecordCommand. It then deletes
 * the source file and returns the attachments, the tasks and an addAnother flag to the caller.
 * Back offers save, discard or cancel.
 */
package cc.diffusion.progression.android.activity.batch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.command.mobile.CreateRecordCommand;
import cc.diffusion.progression.android.utils.PictureUtils;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskAttachment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

public class BatchPhotoPreviewActivity extends ProgressionActivity {

    private static final Logger log = Logger.getLogger(BatchPhotoPreviewActivity.class);

    private ArrayList<Task> tasks;
    private File file;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_preview);
        tasks = (ArrayList<Task>) getIntent().getSerializableExtra("tasks");
        file = (File) getIntent().getSerializableExtra("file");

        final EditText name = (EditText) findViewById(R.id.name);

        // The default name follows yyyy-MM-dd_HH-mm-ss.jpg in local time, so two saves in the same
        // second propose the same name; the stored filenames still differ through the attachment
        // UID hash.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        final String dt = sdf.format(new Date(System.currentTimeMillis()));

        name.setText(dt + ".jpg");
        name.setImeActionLabel(getString(android.R.string.ok), EditorInfo.IME_ACTION_DONE);
        name.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(final View textView, final int keycode, final KeyEvent event) {

                // Only the key-down event is handled, so one Enter press saves once rather than on
                // both down and up; other keys fall through to normal editing.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keycode) {
                        case KeyEvent.KEYCODE_ENTER:
                            validateAndSave(false);
                            return true;
                    }
                }
                return false;
            }
        });

        final View saveButton = findViewById(R.id.btnSave);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View arg0) {
                validateAndSave(false);
            }
        });

        final View saveNewButton = findViewById(R.id.btnSaveNew);
        saveNewButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View arg0) {
                validateAndSave(true);
            }
        });

        showImage();
    }

    private void validateAndSave(final boolean addAnother) {
        final EditText editText = (EditText) findViewById(R.id.name);
        final int length = editText.getText().length();

        // Only an empty name is refused, so a name of spaces passes. The dialog just informs the
        // user, and nothing is saved until they try again.
        if (length == 0) {
            // name is mandatory for attachment

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage(R.string.nameMandatory);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    // NOP
                }
            });
            builder.show();
            return;
        } else {
            save(addAnother);
        }
    }

    @Override
    public void onBackPressed() {

        final DialogInterface.OnClickListener dialogClickListenerr = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Yes goes through the same validation as the save button. No deletes the source
                // file and closes without calling setResult, so the caller gets RESULT_CANCELED.
                // Cancel matches no case, so the dialog closes and the user stays on this screen.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        validateAndSave(false);

                        break;

                    case DialogInterface.BUTTON_NEUTRAL:

                        file.delete();
                        finish();

                        break;
                }
            }
        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(R.string.saveChanges);
        builder.setPositiveButton(R.string.yes, dialogClickListenerr).setNeutralButton(R.string.no, dialogClickListenerr)
            .setNegativeButton(R.string.cancel, dialogClickListenerr).show();
    }

    private void save(final boolean addAnother) {

        // One attachment per task, each with its own UID and its own copy of the file.
        final ArrayList<TaskAttachment> results = new ArrayList<TaskAttachment>();

        for (final Task task : tasks) {
            final TaskAttachment attachment = new TaskAttachment();
            attachment.setContentType(getContentType());
            attachment.setUID(Utils.createUID());

            final EditText name = (EditText) findViewById(R.id.name);
            attachment.setName(name.getText().toString());

            final File dest = new File(getFilesDir().getAbsolutePath() + "/taskAttachments/");

            if (!dest.exists()) {
                dest.mkdirs();
            }
            // The filename is hash64(task UID)-hash64(attachment UID)-id-name, with 0 for a
            // missing UID or id. Every '/' in the name becomes '_', so "a/b.jpg" is stored as
            // "a_b.jpg" and cannot add a folder level.
            final String filename = String.format("%d-%d-%d-%s", Utils.hashcode64(task.getUID()), attachment.getUID() != null ? Utils.hashcode64(attachment
                .getUID()) : 0L,
                attachment.getId() != null ? attachment.getId() : 0L, attachment.getName().replaceAll("/", "_"));
            attachment.setFilename(String.format("%s/%s", dest.getAbsolutePath(), filename));

            Utils.copyfile(file.getAbsolutePath(), attachment.getFilename());
            results.add(attachment);

            // The attachment is stored locally before its reference is added to the task and the
            // create command is queued under that task's UID.
            dao.saveTaskAttachment(task.getUID(), attachment);

            if (task.getAttachmentRefs() == null) {
                task.setAttachmentRefs(new ArrayOfRecordRef());
            }
            task.getAttachmentRefs().getRecordRef().add(RecordsUtils.createRecordRef(attachment));
            final CreateRecordCommand createCommand = new CreateRecordCommand(attachment, RecordsUtils.createRecordRef(task));

            dao.queueCommand(this, progressionServiceConnection, createCommand, task.getUID(), true);
        }

        // The source is deleted only after every task has its own copy. With an empty task list
        // nothing is copied, the file is still deleted and an empty attachment list is returned.
        file.delete();

        finishActivity(results, addAnother);
    }

    private void finishActivity(final ArrayList<TaskAttachment> results, final boolean addAnother) {

        // The caller receives the new attachments, the same task objects now carrying the added
        // refs, and the addAnother flag.
        final Intent data = new Intent();
        data.putExtra("attachments", results);
        data.putExtra("tasks", tasks);
        data.putExtra("addAnother", addAnother);
        setResult(RESULT_OK, data);

        finish();
    }

    private String getContentType() {
        String extension = null;
        // The extension is taken after the last dot, and only when that dot is not the first
        // character. "IMG_1.jpg" gives "jpg", while ".jpg" or "photo" give none and so a null MIME
        // type.
        if (file.getName().lastIndexOf('.') > 0) {
            extension = file.getName().substring(file.getName().lastIndexOf('.') + 1);
        }

        final MimeTypeMap mime = MimeTypeMap.getSingleton();
        String mimetype = null;

        // if extension is known
        if (extension != null) {
            // get the mime type from the extension
            mimetype = mime.getMimeTypeFromExtension(extension);
        }
        return mimetype;
    }

    private void showImage() {

        final ImageView imageView = (ImageView) findViewById(R.id.preview);
        final String ct = getContentType();

        // Null or unmatched types get the help icon. "application/pdf" is tested before the
        // general application prefix so PDFs get their own icon. A failed image decode or rotation
        // falls back to the camera icon with a toast.
        if (ct == null) {
            imageView.setImageResource(R.drawable.attachment_preview__help_256);
        } else {

            if (ct.startsWith("image")) {
                try {
                    final Bitmap image = PictureUtils.decodeImageFileToBitmap(file, 500, 500);
                    imageView.setImageBitmap(PictureUtils.rotate(image, file));
                } catch (final Exception e) {
                    Toast.makeText(this, R.string.photoPreviewFailed, Toast.LENGTH_LONG).show();
                    imageView.setImageResource(R.drawable.attachment_preview__photo_camera_256);
                }
            } else if (ct.startsWith("audio")) {
                imageView.setImageResource(R.drawable.attachment_preview__music_256);
            } else if (ct.equals("application/pdf")) {
                imageView.setImageResource(R.drawable.attachment_preview__pdf_file);
            } else if (ct.startsWith("application") || ct.startsWith("text")) {
                imageView.setImageResource(R.drawable.attachment_preview__document_256);
            } else {
                imageView.setImageResource(R.drawable.attachment_preview__help_256);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Cancelling keeps the source file on disk, unlike choosing No after Back.
     */
    public void onCancelClick(final View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

}
