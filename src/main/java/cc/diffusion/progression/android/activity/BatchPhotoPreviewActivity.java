/*
 * Previews one file received through the launching intent and lets the user name it before
 * attaching a copy of it to every task in the "tasks" extra. On save, each task gets its own
 * TaskAttachment with a fresh UID and its own copy of the file under the app's taskAttachments
 * directory. Each attachment is stored through the inherited dao, referenced from the task, and
 * sent to the service as a queued CreateRecordCommand. The source file is then deleted, and the
 * attachments, the updated tasks and an addAnother flag go back to the caller. Pressing back asks
 * whether to save, discard the file, or stay.
 */
package cc.diffusion.progression.android.activity;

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
import cc.diffusion.progression.android.command.mobile.CreateRecordCommand;
import cc.diffusion.progression.android.utils.PictureUtils;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskAttachment;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

public class BatchPhotoPreviewActivity extends ProgressionActivity
{
    private static final Logger log = Logger.getLogger(BatchPhotoPreviewActivity.class);

    /**
     * Tasks from the "tasks" extra; save() adds an attachment reference to each, and the same list
     * is returned in the result intent.
     */
    private ArrayList<Task> tasks;

    /**
     * Source file shown in the preview; it is deleted after a successful save or when the user
     * discards from the back dialog.
     */
    private File file;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.photo_preview);

        // Both extras must be present; getExtras() is dereferenced directly and the casts are
        // unchecked.
        tasks = (ArrayList<Task>) getIntent().getExtras().getSerializable("tasks");
        file = (File) getIntent().getExtras().getSerializable("file");

        /* Generate proposed name */
        EditText nameField = (EditText) findViewById(R.id.name);
        // The pattern avoids colons and slashes so the proposed name is usable as a file name;
        // ".jpg" is appended whatever the file's real type, which getContentType() reads from the
        // source file name instead.
        DateFormat DF = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        nameField.setText(DF.format(new Date(System.currentTimeMillis())) + ".jpg");

        /* Imposta OK nella tastiera software */
        nameField.setImeActionLabel(getString(android.R.string.ok), EditorInfo.IME_ACTION_DONE);
        // Only the key-down of Enter is consumed and saves; every other key returns false so the
        // EditText still handles it.
        nameField.setOnKeyListener(new View.OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                boolean handled = false;

                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    validateAndSave(false);
                    handled = true;
                }

                return handled;
            }
        });

        View btnSave = findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                validateAndSave(false);
            }
        });

        // Differs from the Save button only in the addAnother flag, which save() passes back to
        // the caller untouched.
        View btnSaveAndNew = findViewById(R.id.btnSaveNew);
        btnSaveAndNew.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                validateAndSave(true);
            }
        });

        showImage();
    }

    /**
     * The only check is that the name is non-empty. On failure a non-cancelable alert with an OK
     * button that does nothing is shown, leaving the user on this screen to fix the name.
     */
    private void validateAndSave(final boolean addAnother)
    {
        // Validate
        boolean error = false;

        if (((EditText) findViewById(R.id.name)).getText().length() == 0)
        {
            error = true;
        }

        if (error)
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setCancelable(false);
            alert.setMessage(R.string.nameMandatory);
            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });

            alert.show();
        }
        else
        {
            save(addAnother);
        }
    }

    @Override
    public void onBackPressed()
    {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    // Goes through validation, so with an empty name the alert appears and the
                    // activity stays open.
                    case DialogInterface.BUTTON_POSITIVE:
                        // salva
                        validateAndSave(false);
                        break;

                    case DialogInterface.BUTTON_NEUTRAL:
                        // non salvare
                        file.delete();

                        // No setResult call here, so the caller receives the activity's default
                        // cancelled result with no data.
                        finish();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // non fare nulla
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(R.string.saveChanges);
        builder.setPositiveButton(R.string.yes, dialogClickListener);
        builder.setNeutralButton(R.string.no, dialogClickListener);
        builder.setNegativeButton(R.string.cancel, dialogClickListener);
        builder.show();
    }

    /**
     * With N tasks this makes N independent attachments and N file copies. The shared source file
     * is deleted only after the loop, because each iteration copies from it.
     */
    private void save(boolean addAnother)
    {
        ArrayList<TaskAttachment> taskAttachments = new ArrayList<TaskAttachment>();

        /* Attach a copy of the file to each task and queue a CreateRecordCommand */
        for (Task task : tasks)
        {
            TaskAttachment taskAttachment = new TaskAttachment();

            /* set all properties that can be set immediately */
            taskAttachment.setContentType(getContentType());
            // A new UID per task keeps attachments distinct even though they share name, content
            // type and bytes.
            taskAttachment.setUID(cc.diffusion.progression.android.utils.Utils.createUID());
            taskAttachment.setName(((EditText) findViewById(R.id.name)).getText().toString());

            /* create directory if it does not exist */
            File taskAttachmentsDirectory = new File(getFilesDir().getAbsolutePath() + "/taskAttachments/");
            if (!taskAttachmentsDirectory.exists())
            {
                taskAttachmentsDirectory.mkdirs();
            }

            /* set name of the file (stored in a different directory) */
            String filename = String.format("%d-%d-%d-%s", Utils
                    .hashcode64(task.getUID()), taskAttachment.getUID() != null ? Utils.hashcode64(taskAttachment
                    .getUID()) : 0, taskAttachment.getId() != null ? taskAttachment.getId() : 0, taskAttachment
                    .getName().replaceAll("/", "_"));

            taskAttachment.setFilename(String.format("%s/%s", taskAttachmentsDirectory.getAbsolutePath(), filename));

            /* save file */
            Utils.copyfile(file.getAbsolutePath(), taskAttachment.getFilename());

            taskAttachments.add(taskAttachment);

            /* save in local database */
            dao.saveTaskAttachment(task.getUID(), taskAttachment);

            /* update task */
            if (task.getAttachmentRefs() == null)
            {
                task.setAttachmentRefs(new ArrayOfRecordRef());
            }

            task.getAttachmentRefs().getRecordRef().add(RecordsUtils.createRecordRef(taskAttachment));

            /* queue the create command */
            CreateRecordCommand cmd = new CreateRecordCommand(
                    taskAttachment,
                    RecordsUtils.createRecordRef(task));
            dao.queueCommand(
                    this,
                    progressionServiceConnection,
                    cmd,
                    task.getUID(),
                    true);
        }

        file.delete();

        finishActivity(taskAttachments, addAnother);
    }

    /**
     * Returns RESULT_OK with the new attachments, the tasks now holding their new references, and
     * whether the caller should start another capture.
     */
    private void finishActivity(ArrayList<TaskAttachment> taskAttachments, boolean addAnother)
    {
        Intent results = new Intent();

        results.putExtra("attachments", taskAttachments);
        results.putExtra("tasks", tasks);
        results.putExtra("addAnother", addAnother);

        setResult(RESULT_OK, results);

        finish();
    }

    /* try guessing content type from file name */
    private String getContentType()
    {
        String extension = null;

        if (file.getName().lastIndexOf('.') > 0)
        {
            extension = file.getName().substring(file.getName().lastIndexOf('.') + 1);
        }

        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

        return extension != null ? mimeTypeMap.getMimeTypeFromExtension(extension) : null;
    }

    /**
     * Chooses the preview from the MIME type; a null type and any unmatched type both get the help
     * icon.
     */
    private void showImage()
    {
        ImageView imageView = (ImageView) findViewById(R.id.preview);

        String contentType = getContentType();

        if (contentType == null)
        {
            imageView.setImageResource(R.drawable.attachment_preview__help_256);
        }
        else if (contentType.startsWith("image"))
        {
            try
            {
                // Decoding is bounded to 500 by 500 to limit memory, and the bitmap is rotated
                // using the source file before display. Any exception shows a toast and the camera
                // icon instead.
                Bitmap bmp = PictureUtils.decodeImageFileToBitmap(file, 500, 500);

                /* rotate bmp */
                bmp = PictureUtils.rotate(bmp, file);

                imageView.setImageBitmap(bmp);
            }
            catch (Exception e)
            {
                Toast.makeText(this, R.string.photoPreviewFailed, Toast.LENGTH_LONG).show();
                imageView.setImageResource(R.drawable.attachment_preview__photo_camera_256);
            }
        }
        else if (contentType.startsWith("audio"))
        {
            imageView.setImageResource(R.drawable.attachment_preview__music_256);
        }
        else if (contentType.equals("application/pdf"))
        {
            imageView.setImageResource(R.drawable.attachment_preview__pdf_file);
        }
        else if (contentType.startsWith("application") || contentType.startsWith("text"))
        {
            imageView.setImageResource(R.drawable.attachment_preview__document_256);
        }
        else
        {
            imageView.setImageResource(R.drawable.attachment_preview__help_256);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Unlike the back dialog's "no" choice, this leaves the source file in place and reports
     * RESULT_CANCELED explicitly.
     */
    public void onCancelClick(View v)
    {
        setResult(RESULT_CANCELED);

        finish();
    }
}
