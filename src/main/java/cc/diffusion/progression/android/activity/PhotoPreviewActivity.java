/*
 * Previews a file the user is about to attach to a task, lets them name it, and returns a
 * TaskAttachment pointing at the stored copy. Intent extras supply the task, the file, the mode
 * flags and an optional name. When no name is given, an unused default is generated from the
 * task's existing attachment names. The save buttons, the Enter key and the back-press
 * confirmation all go through validateAndSave. Saving moves or copies the file into the app's
 * taskAttachments directory and finishes with RESULT_OK, returning the attachment, the task and
 * both flags.
 */
package cc.diffusion.progression.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.task.BaseTaskActivity;
import cc.diffusion.progression.android.utils.PictureUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskAttachment;

import java.io.File;
import java.util.List;

import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public class PhotoPreviewActivity extends BaseTaskActivity {

	private Task		task;
	private File		file;
	/**
	 * When true, the source file is copied and left in place. Otherwise it is moved by rename, or
	 * by copy and delete if the rename fails.
	 */
	private boolean		attachFileMode;
	/**
	 * Not used here beyond being passed back in the result intent.
	 */
	private boolean		fromImagePicker;

	private static final Logger					log									= Logger.getLogger(PhotoPreviewActivity.class);


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.photo_preview);

		task = (Task) getIntent().getSerializableExtra("task");
		file = (File) getIntent().getSerializableExtra("file");
		attachFileMode = getIntent().getBooleanExtra("attachMode", false);
		fromImagePicker = getIntent().getBooleanExtra("imagePicker", false);
		String currentName = getIntent().getStringExtra("name");

		// Default naming starts at the count of taken names plus one and advances until a free
		// name is found. Example: taken P_01.jpg and P_03.jpg start at 3, find P_03.jpg taken, and
		// give P_04.jpg. Numbers below 10 get a leading zero, and the extension is always .jpg,
		// even for non-image files.
		if (GenericValidator.isBlankOrNull(currentName)) {
			List<String> takenNames = dao.getTaskAttachmentsName(task.getUID());

			String ct = getContentType();
			String prefix = getString(ct != null && ct.startsWith("image") ? R.string.image : R.string.file);
			if (takenNames != null && !takenNames.isEmpty()) {

				int i = takenNames.size() + 1;
				boolean stop;
				do {
					stop = true;
					currentName = prefix + "_" + (i < 10 ? "0" : "") + i + ".jpg";

					if (takenNames.contains(currentName)) {
						stop = false;
					}
					i++;
				} while (!stop);
			} else {
				currentName = prefix + "_01" + ".jpg";
			}
		}

		EditText tName = (EditText) findViewById(R.id.name);
		tName.setText(currentName);
		tName.setImeActionLabel(getString(android.R.string.ok), EditorInfo.IME_ACTION_DONE);
		tName.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter on key down saves like the Save button. Returning false for other keys
				// keeps normal text editing.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
						validateAndSave(false);
						return true;
					default:
						break;
					}
				}
				return false;
			}
		});

		findViewById(R.id.btnSave).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				validateAndSave(false);
			}
		});

		findViewById(R.id.btnSaveNew).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// addAnother is passed back to the caller in the result intent.
				validateAndSave(true);
			}
		});

		showImage();
	}

	private void validateAndSave(boolean addAnother) {

		EditText tName = (EditText) findViewById(R.id.name);

		// Only an empty name is rejected. A name of spaces passes. The dialog just dismisses and
		// leaves the user on the screen.
		if (tName.getText().length() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(PhotoPreviewActivity.this);
			builder.setCancelable(false);
			builder.setMessage(R.string.nameMandatory);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
		} else {
			save(addAnother);
		}
	}

	@Override
	public void onBackPressed() {

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Yes saves, No deletes the previewed file and finishes without setting a result,
				// and Cancel stays on the screen.
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					validateAndSave(false);
					break;
				case DialogInterface.BUTTON_NEUTRAL:
					file.delete();
					finish();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					break;
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(PhotoPreviewActivity.this);
		builder.setCancelable(false);
		builder.setMessage(R.string.saveChanges);
		builder.setPositiveButton(R.string.yes, listener);
		builder.setNeutralButton(R.string.no, listener);
		builder.setNegativeButton(R.string.cancel, listener);
		builder.show();
	}

	private void save(boolean addAnother) {

		final TaskAttachment toReturn = new TaskAttachment();

		toReturn.setContentType(getContentType());
		toReturn.setUID(Utils.createUID());
		toReturn.setName(((EditText) findViewById(R.id.name)).getText().toString());

		File directory = new File(getFilesDir().getAbsolutePath() + "/taskAttachments/");
		if (!directory.exists()) {
			directory.mkdirs();
		}

		// The stored name joins the 64-bit hash of the task UID, the hash of the new UID (or 0),
		// the id (or 0 when null) and the user's name with slashes replaced. Example: the name
		// "a/b.jpg" ends as "-a_b.jpg", which keeps the file inside the directory.
		String newFilename = String.format("%d-%d-%d-%s",
				Utils.hashcode64(task.getUID()),
				toReturn.getUID() != null ? Utils.hashcode64(toReturn.getUID()) : 0L,
				toReturn.getId() != null ? toReturn.getId() : 0L,
				toReturn.getName().replaceAll("/", "_"));
		toReturn.setFilename(String.format("%s/%s", directory.getAbsolutePath(), newFilename));
		finishActivity(toReturn, attachFileMode, addAnother);
	}

	private void finishActivity(TaskAttachment toReturn, boolean attachMode, boolean addAnother) {
		if (attachMode) {
			Utils.copyfile(file.getAbsolutePath(), toReturn.getFilename());
		} else {
			// renameTo can fail, for example across file systems, so the fallback copies the file
			// and then deletes the source.
			if (!file.renameTo(new File(toReturn.getFilename()))) {
				Utils.copyfile(file.getAbsolutePath(), toReturn.getFilename());
				file.delete();
			}
		}

		Intent returnIntent = new Intent();
		returnIntent.putExtra("attachment", toReturn);
		returnIntent.putExtra("task", task);
		returnIntent.putExtra("addAnother", addAnother);
		returnIntent.putExtra("imagePicker", fromImagePicker);
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	private String getContentType() {

		String ctype;
		// 46 is the '.' character. An extension is taken only when the last dot is after position
		// 0, so names with no dot or a single leading dot yield null.
		String ext = (file.getName().lastIndexOf(46) > 0) ? file.getName().substring(file.getName().lastIndexOf(46) + 1) : null;
		MimeTypeMap mime = MimeTypeMap.getSingleton();

		if (ext != null) {
			// The extension is passed as is. Unknown extensions give null, which shows the help
			// icon.
			ctype = mime.getMimeTypeFromExtension(ext);
		} else {
			ctype = null;
		}

		return ctype;
	}

	private void showImage() {

		ImageView imageToPreview = (ImageView) findViewById(R.id.preview);
		String ctype = getContentType();

		if (ctype == null) {
			imageToPreview.setImageResource(R.drawable.attachment_preview__help_256);
		} else if (ctype.startsWith("image")) {
			try {
				// The image is decoded within a 500 by 500 bound before rotation. A null bitmap or
				// any exception falls back to the camera icon with a toast.
				Bitmap bitmap = PictureUtils.decodeImageFileToBitmap(file, 500, 500);
				if (bitmap != null) {
					Bitmap rotatedBitmap = PictureUtils.rotate(bitmap, file);
					imageToPreview.setImageBitmap(rotatedBitmap);
				} else {
					Toast.makeText(PhotoPreviewActivity.this, R.string.photoPreviewFailed, Toast.LENGTH_LONG).show();
					imageToPreview.setImageResource(R.drawable.attachment_preview__photo_camera_256);
				}
			} catch (Exception e) {
				Toast.makeText(PhotoPreviewActivity.this, R.string.photoPreviewFailed, Toast.LENGTH_LONG).show();
				imageToPreview.setImageResource(R.drawable.attachment_preview__photo_camera_256);
			}
		} else if (ctype.startsWith("audio")) {
			imageToPreview.setImageResource(R.drawable.attachment_preview__music_256);

		}  else if (ctype.equals("application/pdf")) {
			imageToPreview.setImageResource(R.drawable.attachment_preview__pdf_file);

		} else if (ctype.startsWith("application") || ctype.startsWith("text")) {
			imageToPreview.setImageResource(R.drawable.attachment_preview__document_256);
		} else {
			imageToPreview.setImageResource(R.drawable.attachment_preview__help_256);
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

	public void onCancelClick(View v) {
		// Cancelling leaves the source file untouched.
		setResult(RESULT_CANCELED);
		finish();
	}

}
