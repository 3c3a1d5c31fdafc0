package cc.diffusion.progression.android.activity.component;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.PhotoPreviewActivity;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.activity.TaskAttachmentsActivity;
import cc.diffusion.progression.ws.mobile.task.Task;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * <p>A file picker dialog.</p>
 */
public class FilePickerDialog {

	/**
	 * Not read anywhere in this class.
	 */
	private static final int DIALOG_LOAD_FILE = 1000;

	private static final Logger log = Logger.getLogger(FilePickerDialog.class);

	private ListAdapter adapter;

	private String chosenFile;

	private FileItem[] fileList;

	/**
	 * Names of the directories entered below the start path, innermost last. The Up entry pops
	 * from here.
	 */
	ArrayList<String> pathStack = new ArrayList<String>();

	/**
	 * True while at the start directory. Only then is the Up entry left out of the list.
	 */
	private Boolean firstLvl = true;

	private ProgressionActivity activity;
	private Task task;

	private File path;
	
	/**
	 * Default constructor for the FilePickerDialog
	 * @param activity the ProgressionActivity that called for the FilePickerDialog
	 * @param task the task concerned by the attachments
	 * @param startPath the path to display when the dialog opens
	 */
	public FilePickerDialog(ProgressionActivity activity, Task task, File startPath) {
		this.activity = activity;
		this.task = task;
		this.path = startPath;
	}
	
	/**
	 * Constructor of FilePickerDialog that sets the start path to the application's files directory
	 * @param activity the ProgressionActivity that called for the FilePickerDialog
	 * @param task the task concerned by the attachments
	 */
	public FilePickerDialog(ProgressionActivity activity, Task task) {
		this(activity, task, new File(activity.getFilesDir().getAbsolutePath()));
	}
	
	/**
	 * Refreshes the file list displayed in the list picker. 
	 */
	private void loadFileList() {
		this.chosenFile = ""; //$NON-NLS-1$
		try {
			// Creates the start directory if it is missing. A SecurityException is only logged,
			// and the exists check below then decides.
			path.mkdirs();
		} catch (SecurityException e) {
			log.error("unable to write on the sd card "); //$NON-NLS-1$
		}

		if (path.exists()) {
			FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					File sel = new File(dir, filename);
					// Hidden entries are left out. Only plain files and directories are listed.
					return !sel.isHidden() && (sel.isFile() || sel.isDirectory());
				}
			};

			String[] names = path.list(filter);
			List<String> fList = Arrays.asList(names);
			// Sorted in plain String order, so uppercase names come before lowercase ones.
			Collections.sort(fList);
			fileList = new FileItem[fList.size()];
			for (int i = 0; i < fList.size(); i++) {
				fileList[i] = new FileItem(fList.get(i), R.drawable.file_icon);

				File sel = new File(path, fList.get(i));
				if (sel.isDirectory()) {
					fileList[i].icon = R.drawable.directory_icon;
					log.debug("DIRECTORY = " + fileList[i].file); //$NON-NLS-1$
				} else {
					log.debug("FILE = " + fileList[i].file); //$NON-NLS-1$
				}
			}
			// Below the start directory an Up entry is put at index 0, which shifts every real
			// entry down by one.
			if (!firstLvl) {
				FileItem[] temp = new FileItem[fileList.length + 1];
				for (int i = 0; i < fileList.length; i++) {
					temp[i + 1] = fileList[i];
				}
				temp[0] = new FileItem("Up", R.drawable.directory_up); //$NON-NLS-1$
				fileList = temp;
			}
		} else {
			log.error("path does not exist"); //$NON-NLS-1$
			return;
		}

		adapter = new ArrayAdapter<FileItem>(activity, android.R.layout.select_dialog_item, android.R.id.text1,
				fileList) {
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView textView = (TextView) view.findViewById(android.R.id.text1);
				textView.setCompoundDrawablesWithIntrinsicBounds(fileList[position].icon, 0, 0, 0);
				// 5 dp in pixels, rounded. At density 1.5 this is 7.5 + 0.5 = 8 px.
				int dp5 = (int) (5 * activity.getResources().getDisplayMetrics().density + 0.5f);
				textView.setCompoundDrawablePadding(dp5);
				return view;
			}
		};
	}
	
	/**
	 * Creates an AlertDialog and fills it with a list of files existing in the current directory.
	 * @return the created file picker dialog
	 */
	public Dialog createDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		loadFileList();
		// fileList stays null when the click handler cleared it and the new path does not exist.
		// An empty, untitled dialog is then returned.
		if (fileList == null) {
			log.error("No files loaded"); //$NON-NLS-1$
			return builder.create();
		}
		builder.setTitle(R.string.chooseFile);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				chosenFile = fileList[which].file;
				final File sel = new File(path + "/" + chosenFile); //$NON-NLS-1$
				if (sel.isDirectory()) {
					firstLvl = false;
					pathStack.add(chosenFile);

					fileList = null;
					path = new File("" + sel); //$NON-NLS-1$
					loadFileList();
					dialog.dismiss();
					// Each move dismisses this dialog and shows a new one built from the new path.
					createDialog();
					if (log.isDebugEnabled())
						log.debug("current path = " + path.getAbsolutePath()); //$NON-NLS-1$
				} else if (chosenFile.equalsIgnoreCase("up") && !sel.exists()) { //$NON-NLS-1$

					// The Up entry has no file behind it, hence the exists check. A real file
					// named up does not take this branch.
					String lastDir = pathStack.remove(pathStack.size() - 1);
					// Cuts the path at the last occurrence of the popped name. For example,
					// /files/photos with photos gives /files/.
					path = new File(path.toString().substring(0, path.toString().lastIndexOf(lastDir)));
					fileList = null;
					if (pathStack.isEmpty()) {
						firstLvl = true;
					}
					loadFileList();
					dialog.dismiss();
					createDialog();
					if (log.isDebugEnabled())
						log.debug("current path: " + path.getAbsolutePath()); //$NON-NLS-1$
				} else if (sel.length() > 2 * 1024 * 1024) {
					// Files over 2 MiB (2,097,152 bytes) are refused. The same directory is shown
					// again with a message.
					loadFileList();
					dialog.dismiss();
					createDialog();
					Toast.makeText(activity, R.string.fileTooBig,
							Toast.LENGTH_LONG).show();
				} else {
					dialog.dismiss();
					Intent openPhoto = new Intent(activity, PhotoPreviewActivity.class);
					openPhoto.putExtra("task", task); //$NON-NLS-1$
					openPhoto.putExtra("file", sel); //$NON-NLS-1$
					openPhoto.putExtra("name", sel.getName()); //$NON-NLS-1$
					// attachMode is true only when the dialog was opened from
					// TaskAttachmentsActivity.
					openPhoto.putExtra("attachMode", activity instanceof TaskAttachmentsActivity);
					// The result comes back to the calling activity's onActivityResult with
					// request code 3.
					activity.startActivityForResult(openPhoto, 3);
				}
			}
		});
		return builder.show();
	}
	
	/**
	 * <p>An {@link Object} that represents a file component for the FilePickerDialog list.</p>
	 */
	private class FileItem {
		public String file;
		public int icon;

		public FileItem(String file, Integer icon) {
			this.file = file;
			this.icon = icon;
		}

		/**
		 * This is the text the ArrayAdapter shows for each row.
		 */
		@Override
		public String toString() {
			return file;
		}
	}
}
