/*
 * Shows the attachments of one task as a grid of thumbnails and lets the user add, download, view,
 * rename and delete them. onCreate reads the task and logicId from the launching intent, and the
 * list is first loaded in initList once the service is bound. A tap on a row either asks to
 * download the file or opens a temporary copy in a viewer. Downloads and web service calls run on
 * background threads and report back through updateProgressStatus and onLoadCompleted, which share
 * the inherited progressDialog and the volatile cancel flag. Each local change is saved through
 * dao and queued as a create, update or delete command for the task.
 */
package cc.diffusion.progression.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.task.BaseTaskActivity;
import cc.diffusion.progression.android.activity.component.FilePickerDialog;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.command.mobile.CreateRecordCommand;
import cc.diffusion.progression.android.command.mobile.DeleteRecordCommand;
import cc.diffusion.progression.android.command.mobile.GetFilesDataCommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordFieldCommand;
import cc.diffusion.progression.android.utils.PictureUtils;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.ProgressionWebServiceFault;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordField;
import cc.diffusion.progression.ws.mobile.base.RecordFieldType;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskAttachment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;

import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

/**
 * Relies on inherited members such as task, dao, progressionServiceConnection, progressDialog,
 * mobileConf, isMainHR and isNetworkAvailable, which are not declared in this class.
 */
public class TaskAttachmentsActivity extends BaseTaskActivity {

	private static final Logger log = Logger.getLogger(TaskAttachmentsActivity.class);


	/**
	 * Item id of the single delete entry added in onCreateContextMenu.
	 */
	private static final int MENU_DELETE = 1;

	/**
	 * Request code for viewer launches; its result in onActivityResult always triggers deletion of
	 * tempFile.
	 */
	private static final int VIEWER = 100;

	/**
	 * Filled only by initList to pick which records still need fetching;
	 * displayAttachmentsThumbnails reads its own fresh list from dao instead.
	 */
	private List<TaskAttachment> taskAttachments;

	/**
	 * Together with the entity permissions and isMainHR, values below 600 enable the add, rename
	 * and delete actions.
	 */
	private int logicId;


	/**
	 * Built once here and shared by the edit button of every grid row.
	 */
	private IconDrawable editIcon;

	/**
	 * Copy of the attachment handed to the viewer; set in callViewerAttachment, deleted and nulled
	 * when the VIEWER result arrives, and null while no copy is pending.
	 */
	private File tempFile;

	/**
	 * Volatile because the progress dialog's cancel listener writes it on the UI thread while the
	 * download loop reads it on a worker thread.
	 */
	private volatile boolean cancel = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_attachments);

		editIcon = new IconDrawable(this, FontAwesomeIcons.fa_edit).sizeDp(20).color(getResources().getColor(R.color.defaultText));

		// Both extras must be present; a missing extras bundle makes getExtras return null and
		// onCreate throws.
		task = (Task) getIntent().getExtras().getSerializable("task");
		logicId = getIntent().getExtras().getInt("logicId");

	}


	/**
	 * The list is loaded only after binding because initList needs a bound service connection to
	 * fetch missing attachment data.
	 */
	@Override protected void onServiceBound() { initList(); }


	@Override
	protected void setupActionButton() {
		final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		final FloatingActionButton fabFile = (FloatingActionButton) findViewById(R.id.file);
		final FloatingActionButton fabPhoto = (FloatingActionButton) findViewById(R.id.photo);

		// The file and photo buttons start hidden; the main button toggles them.
		fabFile.setVisibility(View.INVISIBLE);
		fabPhoto.setVisibility(View.INVISIBLE);

		// For API < 21 fix the margin
		if(Build.VERSION.SDK_INT < 21){
			fixMarginPreLOLLIPOP(fab); fixMarginPreLOLLIPOP(fabFile); fixMarginPreLOLLIPOP(fabPhoto);
		}

		// The add controls appear only when all three conditions hold; otherwise the main button
		// is removed from the layout with GONE.
		if(logicId < 600
				&& dao.hasEntityPermission("TXAttachment", CRUDPermission.create)
				&& isMainHR()) {
			// A one-entry color list with state spec {0} matches every state, so each button keeps
			// the same tint whatever its state.
			fabFile.setBackgroundTintList(new ColorStateList(new int[][] {new int[] { 0 }}, new int[] { getResources().getColor(R.color.plive) }));
			fabPhoto.setBackgroundTintList(new ColorStateList(new int[][] {new int[] { 0 }}, new int[] { getResources().getColor(R.color.plive) }));
			fab.setBackgroundTintList(new ColorStateList(new int[][] {new int[] { 0 }}, new int[] { getResources().getColor(R.color.plive) }));

			// Use Awesome Fonts for the icons
			fabFile.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_folder_open_o).color(Color.WHITE));
			fabPhoto.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_picture_o).color(Color.WHITE));
			fab.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_plus).color(Color.WHITE));

			fabFile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openFilePicker();
				}
			});
			fabPhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openPhotoPicker();
				}
			});
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The file button's visibility is the only record of whether the menu is open;
					// opening it also swaps the main button to a close icon with its own tint.
					if (fabFile.getVisibility() == View.INVISIBLE) {
						fabFile.setVisibility(View.VISIBLE);
						fabPhoto.setVisibility(View.VISIBLE);
						fab.setImageDrawable(new IconDrawable(TaskAttachmentsActivity.this, FontAwesomeIcons.fa_close).color(Color.WHITE));
						fab.setBackgroundTintList(new ColorStateList(new int[][] {new int[] { 0 }}, new int[] { getResources().getColor(R.color.close_floating_action_button) }));
					} else {
						fabFile.setVisibility(View.INVISIBLE);
						fabPhoto.setVisibility(View.INVISIBLE);
						fab.setImageDrawable(new IconDrawable(TaskAttachmentsActivity.this, FontAwesomeIcons.fa_plus).color(Color.WHITE));
						fab.setBackgroundTintList(new ColorStateList(new int[][] {new int[] { 0 }}, new int[] { getResources().getColor(R.color.plive) }));
					}
				}
			});
		} else fab.setVisibility(View.GONE);
	}


	protected void openFilePicker() {
		FilePickerDialog picker = new FilePickerDialog(TaskAttachmentsActivity.this, task);
		picker.createDialog();
	}


	/**
	 * The picked image comes back under request code 19, where onActivityResult resolves its path
	 * and forwards it to PhotoPreviewActivity.
	 */
	protected void openPhotoPicker() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, 19);
	}


	/**
	 * Before API 21 only the compat elevation is set to zero; nothing else about the margins is
	 * changed.
	 */
	private void fixMarginPreLOLLIPOP(FloatingActionButton fab) {
		fab.setCompatElevation(0f);
	}


	/**
	 * Fetches data for the given records on a worker thread and then redraws the grid, because it
	 * ends with onLoadCompleted given a null attachment. Any exception from the call is caught
	 * inside the Runnable and passed on as the error message.
	 */
	public void loadAttachments(final ArrayOfRecordRef taskAttachmentsToFetch) throws ProgressionWebServiceFault {
		updateProgressStatus(getString(R.string.loading));
		Utils.run(new Runnable() {
			public void run() {
				try {
					// Locking the service object serializes this command with the other blocks in
					// this class that lock the same object.
					synchronized (progressionServiceConnection.getProgressionService()) {
						GetFilesDataCommand getFileDataCommand = new GetFilesDataCommand(taskAttachmentsToFetch, true, 1L);
						progressionServiceConnection.getProgressionService().runCommand(getFileDataCommand);
					}
					updateProgressStatus(getString(R.string.loadCompleted));
					onLoadCompleted(null, null);
				} catch (Exception e) {
					log.error("An error occured calling WEB service", e);
					onLoadCompleted(e.getMessage(), null);
				}
			}
		});
	}


	/**
	 * Attachments whose name is null are treated as not yet loaded and are fetched in one batch.
	 * When every record already has a name, the grid is drawn at once. A null or empty list draws
	 * nothing here; onResume handles that.
	 */
	private void initList() {
		if ((progressionServiceConnection != null)
				&& progressionServiceConnection.isBinded()) {
			taskAttachments = dao.getTaskAttachments(task.getUID());
			if (taskAttachments != null && !taskAttachments.isEmpty()) {
				ArrayOfRecordRef taskAttachmentsToFetch = new ArrayOfRecordRef();
				for (TaskAttachment taskAttachment : taskAttachments) {
					if (taskAttachment.getName() == null) {
						taskAttachmentsToFetch.getRecordRef().add(RecordsUtils.createRecordRef(taskAttachment));
					}
				}

				if (!taskAttachmentsToFetch.getRecordRef().isEmpty()) {
					try {
						loadAttachments(taskAttachmentsToFetch);
					} catch (ProgressionWebServiceFault fault) {
						Toast.makeText(TaskAttachmentsActivity.this, R.string.error, Toast.LENGTH_LONG).show();
					}
				} else {
					displayAttachmentsThumbnails();
				}
			}
		} else {
			// Reached when the activity is notified before the connection reports itself bound;
			// nothing is loaded in that case.
			TaskAttachmentsActivity.log.warn("progressionServiceConnection null ou non bindé");
		}
	}


	/**
	 * Redrawing on every resume picks up records that other activities changed through dao.
	 */
	@Override protected void onResume() { super.onResume(); displayAttachmentsThumbnails(); }


	/**
	 * Builds a new adapter from the current dao records each time. When the list is empty, the old
	 * adapter is cleared instead, so removing the last attachment also empties the grid.
	 */
	private void displayAttachmentsThumbnails() {
		List<TaskAttachment> taskAttachments = dao.getTaskAttachments(task.getUID());
		GridView grid = (GridView)this.findViewById(R.id.grid);
		if (taskAttachments != null && !taskAttachments.isEmpty()) {
			grid.setAdapter(new TaskAttachmentsArrayAdapter(this, taskAttachments));
		}
		else {
			if (grid.getAdapter() != null) {
				((TaskAttachmentsArrayAdapter) grid.getAdapter()).clear();
			}
		}
	}


	/**
	 * Opens an attachment only if it has a local filename and that file exists; otherwise it shows
	 * an error toast and returns. The file is copied to the public temp directory under a name
	 * made of the current millis, an underscore and the attachment name with slashes replaced. For
	 * example, name "a/b.pdf" becomes "12345_a_b.pdf", a single path segment. Copy failures,
	 * including a null name, are caught, shown as a toast, and leave tempFile null.
	 */
	public void callViewerAttachment(TaskAttachment attachment) {

		if(attachment == null || attachment.getFilename() == null) {
			Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG).show();
			return;
		}

		try {
			File file = new File(attachment.getFilename());
			if(!file.exists()) {
				log.error("Unable file does not exists "+file.getAbsolutePath());
				Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG).show();
				return;
			}

			tempFile = new File(Utils.getPublicTempDirectory(this)+"/"+ System.currentTimeMillis()+"_"+attachment.getName().replaceAll("/", "_"));
			Utils.copyfile(file.getAbsolutePath(), tempFile.getAbsolutePath());
			log.info("Utils.copyfile "+file.getAbsolutePath()+" ==> "+tempFile.getAbsolutePath());
		} catch (Exception e) {
			log.error("Error calling viewerAttachment",e);
			if(e.getMessage()!=null)
				Toast.makeText(this, getString(R.string.error) +": "+e.getMessage(), Toast.LENGTH_LONG).show();
			else
				Toast.makeText(this, getString(R.string.error) +": "+e.toString(), Toast.LENGTH_LONG).show();
			tempFile = null;
			return;
		}

		// Special case for image
		if(attachment.getContentType()!=null
				&& attachment.getContentType().startsWith("image/")
				&& mobileConf.internalImageViewer) {
				// Reached only for an image/ content type when mobileConf.internalImageViewer is
				// set; ImageViewerActivity gets the copy's path, the attachment, the task and
				// logicId.
				log.info("Using internal viewer");
				Intent imageViewerIntent = new Intent(this, ImageViewerActivity.class);
				imageViewerIntent.putExtra("filePath", tempFile.getAbsolutePath());
				imageViewerIntent.putExtra("attachment", attachment);
				imageViewerIntent.putExtra("task", task);
				imageViewerIntent.putExtra("logicId", logicId);
				startActivityForResult(imageViewerIntent,VIEWER);

		}else {
			// Other types go to any app that handles ACTION_VIEW for the copy's file Uri and
			// content type; ActivityNotFoundException means no app accepted that type.
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			try {
				intent.setDataAndType(android.net.Uri.fromFile(tempFile), attachment.getContentType());
				startActivityForResult(intent,VIEWER);
			}catch(android.content.ActivityNotFoundException exception) {
				Toast.makeText(this, R.string.attachmentViewError, Toast.LENGTH_LONG).show();
			}catch(Exception e) {
				if(e.getMessage()!=null)
					Toast.makeText(this, getString(R.string.error) +": "+e.getMessage(), Toast.LENGTH_LONG).show();
				else
					Toast.makeText(this, getString(R.string.error) +": "+e.toString(), Toast.LENGTH_LONG).show();
			}
		}

	}


	/**
	 * Shows a no-network toast when isNetworkAvailable fails. Otherwise it asks for confirmation,
	 * showing the formatted size; only the positive button starts a download, and the negative
	 * button just closes the dialog.
	 */
	public void askForDownload(final TaskAttachment attachment) {

		if (isNetworkAvailable(this, false, R.string.noNetwork, null)) {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Attachments of size 2097152 or less are fetched with the web service
							// command; larger ones are streamed over HTTP.
							if(2097152L >= attachment.getSize()) loadAttachmentFromWS(attachment);
							else loadAttachmentFromWeb(attachment);
							break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			String sizeStr = Utils.formatFileSize(attachment.getSize());
			builder.setMessage(String.format(getString(R.string.downloadAttachments), sizeStr));
			builder.setPositiveButton(R.string.yes, dialogClickListener);
			builder.setNegativeButton(R.string.no, dialogClickListener);
			builder.show();
		}else {
			Toast.makeText(this, R.string.downloadAttachmentsErrorNoNetwork, Toast.LENGTH_LONG).show();
		}

	}


	/**
	 * Streams one attachment over HTTP on a worker thread. The URL is built from the SERVER and
	 * PROTOCOL preferences (protocol default "http"), the current service uid, the URL-encoded
	 * name and the id. A null id throws inside the try and is reported through onLoadCompleted.
	 * The file is stored under filesDir/taskAttachments, and the record is saved and then opened.
	 */
	private void loadAttachmentFromWeb(final TaskAttachment attachment) {

		updateProgressStatus(getString(R.string.loading));

		Utils.run(new Runnable() {
			public void run() {

				String server = Utils.getPreference(TaskAttachmentsActivity.this, ProgressionPreference.SERVER, "");
				String protocol = Utils.getPreference(TaskAttachmentsActivity.this, ProgressionPreference.PROTOCOL, "http");
				String uid = progressionServiceConnection.getProgressionService().getCurrentUid();



				URL url = null;
				// Reset before each download so a cancel left from an earlier dialog does not stop
				// this one at once.
				cancel = false;

				try {
					// Download file
					String	urlStr = String.format("%s://%s/web/exe/attachment/%s?uid=%s&id=%d&entityName=TXAttachment",protocol,server, URLEncoder.encode(attachment.getName().replaceAll("/", "_"), "utf-8"),uid,attachment.getId().longValue());
					if(log.isDebugEnabled()) log.debug("url="+urlStr);
					url = new URL(urlStr);

					// Creates the directory in which the attachment will be downloaded
					File taskAttachmentsDirectory = new File(getFilesDir().getAbsolutePath() + "/taskAttachments/");

					if(!taskAttachmentsDirectory.exists()) taskAttachmentsDirectory.mkdirs();
					// Create the local attachment on the Android Device and store the download
					// path of the attachment
					String filename =String.format("%d-%d-%d-%s",
							Utils.hashcode64(task.getUID()),
							attachment.getUID()!=null?Utils.hashcode64(attachment.getUID()):0,
							attachment.getId() != null ? attachment.getId() : 0,
							attachment.getName().replaceAll("/", "_"));
					// The target name joins the task UID hash, the attachment UID hash (0 if
					// null), the id (0 if null) and the name with slashes replaced. For example,
					// hashes 11 and 0, id 42 and name "a/b.png" give "11-0-42-a_b.png".
					attachment.setFilename(String.format("%s/%s", taskAttachmentsDirectory.getAbsolutePath(),
							filename));

					File file = new File(attachment.getFilename());

					long startTime = System.currentTimeMillis();

					if(log.isDebugEnabled()) {
						log.debug("download beginning");
						log.debug("download url:" + url);
						log.debug("downloaded file name:" + filename);
					}

					// Open a connection to that URL.
					URLConnection urlConnection= url.openConnection();
					// A read timeout of 30000 ms applies to each read on the stream; no connect
					// timeout is set here.
					urlConnection.setReadTimeout(30000);

					//this timeout affects how long it takes for the app to realize there's a connection problem
					//this configures timeouts at 30 seconds
					FileOutputStream fileOutput = new FileOutputStream(file);
					InputStream inputStream = null;
					try {
						inputStream = urlConnection.getInputStream();
						// getContentLength returns -1 when the server sends no length; that value
						// is still passed to the progress text as the total.
						int totalSize = urlConnection.getContentLength();

						//create a buffer...
						byte[] buffer = new byte[1024];
						int bufferLength = 0;
						int downloadedSize = 0;

						// The flag is checked before each read, so a cancel stops the download
						// within one 1024-byte chunk; the progress message is refreshed after
						// every chunk.
						while (!cancel
								&& (bufferLength = inputStream.read(buffer)) > 0) {
							fileOutput.write(buffer, 0, bufferLength);
							downloadedSize += bufferLength;
							updateProgressStatus(String.format("%s\n%s / %s", getString(R.string.loading), Utils.formatFileSize(downloadedSize), Utils.formatFileSize(totalSize)));
						}
					} catch (Exception e) {
						// A partial file is removed before the exception is rethrown to the outer
						// catch, which reports it through onLoadCompleted.
						file.delete();
						throw e;
					} finally {
						if (inputStream != null) inputStream.close();
						fileOutput.close();
					}

					// Delete file
					if(cancel) {
						// A cancelled download leaves a partial file, so it is deleted and the
						// filename cleared; the saved record then shows as not downloaded, and a
						// later tap asks again.
						cancel = false;
						file.delete();
						attachment.setFilename(null);
					}

					// The record is saved in either case, and onLoadCompleted then re-reads it
					// from dao and tries to open it.
					dao.saveRecord(attachment);
					updateProgressStatus(getString(R.string.loadCompleted));
					onLoadCompleted(null, attachment);
				} catch (Exception e) {
					log.error("An error occured downloading", e);
					onLoadCompleted(e.getMessage(), null);
				}
			}
		});
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The delete entry needs delete permission and logicId below 600.
		if(dao.hasEntityPermission("txattachment", CRUDPermission.delete) && logicId<600) {
			MenuItem item = menu.add(Menu.NONE, MENU_DELETE, 0, R.string.delete);
			// The long-pressed view's tag is the TaskAttachment that getView stored, so the
			// listener keeps the record for that row.
			item.setOnMenuItemClickListener(new MenuItemClickListener((TaskAttachment)v.getTag()) {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					if(attachment!=null) {
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										if(TaskAttachmentsActivity.log.isDebugEnabled()) TaskAttachmentsActivity.log.debug("remove TaskAttachment "+(attachment.getUID() != null ? attachment.getUID() : " ")+String.valueOf(attachment.getId()!=null?attachment.getId():0));
										// Deletion removes the local record, drops its ref from
										// the task's ref list when the list exists, queues a
										// DeleteRecordCommand under the task UID and redraws the
										// grid.
										RecordRef attachmentRef = RecordsUtils.createRecordRef(attachment);
										dao.remove(attachmentRef);
										if(task.getAttachmentRefs() != null) {
											task.getAttachmentRefs().getRecordRef().remove(attachmentRef);
										}
										dao.queueCommand(TaskAttachmentsActivity.this, progressionServiceConnection, new DeleteRecordCommand(attachmentRef), task.getUID(), true);
										displayAttachmentsThumbnails();
										break;
								}
							}
						};
						AlertDialog.Builder builder = new AlertDialog.Builder(TaskAttachmentsActivity.this);
						builder.setCancelable(false);
						builder.setMessage(String.format(getString(R.string.deleteAttachment), attachment.getName() != null ? attachment.getName() : ""));
						builder.setPositiveButton(R.string.yes, dialogClickListener);
						builder.setNegativeButton(R.string.no, dialogClickListener);
						builder.show();
					}
					return true;
				}
			});
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Code 3 receives a new attachment, code 19 a gallery pick, and VIEWER the return from a
		// viewer.
		switch (requestCode) {
			case 3:
				if(resultCode== RESULT_OK) {
					// The returned task replaces the current one before the attachment is saved
					// and linked. The ref list is created if absent, and a CreateRecordCommand is
					// queued with the task ref as parent.
					TaskAttachment attachment = (TaskAttachment) data.getExtras().getSerializable("attachment");
					task =(Task) data.getExtras().getSerializable("task");
					dao.saveTaskAttachment(task.getUID(), attachment);

					if(task.getAttachmentRefs() == null)
						task.setAttachmentRefs(new ArrayOfRecordRef());

					task.getAttachmentRefs().getRecordRef().add(RecordsUtils.createRecordRef(attachment));


					dao.queueCommand(TaskAttachmentsActivity.this, progressionServiceConnection, new CreateRecordCommand(attachment, RecordsUtils.createRecordRef(task)), task.getUID(), true);

					boolean addAnother = data.getBooleanExtra("addAnother", false);
					// With addAnother set, the flow chains straight into the next picker. For the
					// image picker the grid is not redrawn first; the next result redraws it.
					if(addAnother) {
						boolean imagePicker = data.getBooleanExtra("imagePicker", false);
						// Pick another photo directly
						if(imagePicker) {
							openPhotoPicker();
						} else {
							displayAttachmentsThumbnails();
							openFilePicker();
						}
					} else {
						displayAttachmentsThumbnails();
					}
				}
				break;
			case 19:
				if(resultCode==RESULT_OK){
					// A null path from getPath shows an error toast and stops; otherwise the file
					// goes to PhotoPreviewActivity in attach mode, whose result returns under code
					// 3.
					Uri imageUri = data.getData();
					String imagePath = getPath(imageUri);
					if (imagePath == null) {
						Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
						break;
					}
					File selectedImage = new File(imagePath);

					Intent openPhoto = new Intent(this, PhotoPreviewActivity.class);
					openPhoto.putExtra("task", task);
					openPhoto.putExtra("file", selectedImage);
					openPhoto.putExtra("name", selectedImage.getName());
					openPhoto.putExtra("attachMode", true);
					openPhoto.putExtra("imagePicker", true);
					startActivityForResult(openPhoto, 3);
				}
				break;
			case VIEWER:
				// Result code 4 redraws the grid and takes the task sent back by the viewer.
				if(resultCode == 4) {
					displayAttachmentsThumbnails();
					this.task = (Task) data.getSerializableExtra("task");
				}

				// The temp copy is deleted whatever the result code, so each viewer launch leaves
				// no copy behind once it returns.
				if(tempFile != null && tempFile.exists()) {
					tempFile.delete();
					tempFile = null;
				}
				break;
		}
	}


	/**
	 * Resolves a content Uri to a file path by reading the MediaStore DATA column of the first
	 * row; loadInBackground runs the query on the calling thread here. A null cursor gives null,
	 * which case 19 reports as an error.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };

		CursorLoader loader = new CursorLoader(this, uri, projection, null, null, null);
		Cursor cursor = loader.loadInBackground();
		if (cursor == null) return null;
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();

		String path = cursor.getString(column_index);
		cursor.close();
		return path;
	}


	/**
	 * Fetches one attachment with the web service command on a new thread, holding the same
	 * service lock as loadAttachments. On success onLoadCompleted re-reads the record from dao and
	 * opens it, because this method never sets a filename on the object it was given.
	 */
	private void loadAttachmentFromWS(final TaskAttachment attachment) {

		updateProgressStatus(getString(R.string.loading));

		new Thread(new Runnable() {
			public void run() {
				try {
					synchronized (progressionServiceConnection.getProgressionService()) {
						GetFilesDataCommand getFileDataCommand = new GetFilesDataCommand(RecordsUtils.createRecordRef(attachment), true, 2097152L);
						progressionServiceConnection.getProgressionService().runCommand(getFileDataCommand);
					}
					updateProgressStatus(getString(R.string.loadCompleted));
					onLoadCompleted(null, attachment);
				} catch (Exception e) {
					log.error("An error occured calling WEB service", e);
					onLoadCompleted(e.getMessage(), null);
				}
			}
		}).start();
	}


	/**
	 * Runs on the UI thread. It dismisses and nulls the progress dialog, ignoring any dismiss
	 * exception, so the next updateProgressStatus creates a fresh one. A non-blank error shows as
	 * a toast. A non-null attachment is re-read from dao and opened; otherwise the grid is
	 * redrawn. Every error path passes a null attachment, so failures only redraw the grid.
	 */
	private void onLoadCompleted(final String error, final TaskAttachment taskAttachment) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (progressDialog != null) {
					try {
						progressDialog.dismiss();
					} catch(Exception e) {}
					progressDialog= null;
				}
				if (!GenericValidator.isBlankOrNull(error)) {
					Toast.makeText(TaskAttachmentsActivity.this,
							"ERROR: " + error, Toast.LENGTH_LONG).show();
				}
				if (taskAttachment != null) {
					callViewerAttachment(dao.getTaskAttachment(task.getUID(), taskAttachment.getUID(), taskAttachment.getId()));
				}
				else {
					displayAttachmentsThumbnails();
				}
			}
		});
	}


	/**
	 * Can be called from any thread; it logs the message, then creates the progress dialog on the
	 * UI thread if none exists and shows the message in it. Cancelling the dialog sets cancel,
	 * which only the HTTP download loop reads, and redraws the grid.
	 */
	private void updateProgressStatus(final String message) {
		TaskAttachmentsActivity.log.info(message);
		runOnUiThread(new Runnable() {
			public void run() {
				if (progressDialog == null) {
					progressDialog = ProgressDialog.show(TaskAttachmentsActivity.this, "", getString(R.string.loading), true);
					progressDialog.setCancelable(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							cancel = true;
							displayAttachmentsThumbnails();
						}
					});
				}
				progressDialog.setMessage(message);
			}
		});
	}


	/**
	 * Carries the attachment chosen when the context menu was built to the listener subclass that
	 * handles the click.
	 */
	private abstract class MenuItemClickListener implements MenuItem.OnMenuItemClickListener {
		protected TaskAttachment attachment;
		public MenuItemClickListener(TaskAttachment attachment) {
			this.attachment = attachment;
		}

		public TaskAttachment getAttachment() {
			return attachment;
		}

		public abstract boolean onMenuItemClick(final MenuItem menuItem);
	}

	/**
	 * Passes the tasks_list_line layout to the superclass, but getView inflates
	 * task_attachment_item itself and builds every row from scratch.
	 */
	private class TaskAttachmentsArrayAdapter extends ArrayAdapter {
		private List<TaskAttachment> taskAttachments;
		private TaskAttachmentsActivity activity;

		public TaskAttachmentsArrayAdapter(TaskAttachmentsActivity activity, List<TaskAttachment> taskAttachments) {
			super(TaskAttachmentsActivity.this, R.layout.tasks_list_line, taskAttachments);
			this.taskAttachments = taskAttachments;
			this.activity = activity;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = getLayoutInflater().inflate(R.layout.task_attachment_item, null, true);

			final TaskAttachment taskAttachment = taskAttachments.get(position);
			final TextView tv = (TextView) itemView.findViewById(R.id.label);
			tv.setText(taskAttachment.getName());
			final ImageView imageView = (ImageView) itemView.findViewById(R.id.image);
			itemView.setTag(taskAttachment);
			// Registering each row makes a long press open onCreateContextMenu with this row as
			// the view, and its tag as the attachment.
			registerForContextMenu(itemView);

			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					TaskAttachment attachment = (TaskAttachment)view.getTag();
					// A missing filename or a missing local file both lead to the download prompt;
					// only an existing file opens the viewer directly.
					if (attachment.getFilename() == null) {
						askForDownload(attachment);
					}
					else {
						File file = new File(attachment.getFilename());
						if(!file.exists()){
							askForDownload(attachment);
						} else {
							callViewerAttachment(attachment);
						}
					}
				}
			});

			// Images with an existing local file get a 92 by 92 decoded, rotated thumbnail; images
			// not on the device get the camera icon. "application/pdf" is tested before the
			// general application and text prefixes, since it would otherwise match the document
			// icon. Any other type falls back to the help icon.
			if(taskAttachment.getContentType()==null) {
				imageView.setImageResource(R.drawable.attachment_preview__help_256);
			}else {
				if(taskAttachment.getContentType().startsWith("image")) {
					if(taskAttachment.getFilename()!=null) {
						File file = new File(taskAttachment.getFilename());
						if(file.exists()) {
							try {
								Bitmap bmp = PictureUtils.decodeImageFileToBitmap(file, 92, 92);
								bmp = PictureUtils.rotate(bmp, file);
								imageView.setImageBitmap(bmp);
							}catch(Exception e) {
								Toast.makeText(TaskAttachmentsActivity.this,  R.string.photoPreviewFailed, Toast.LENGTH_LONG).show();
								log.error("Error", e);
							}
						}else {
							imageView.setImageResource(R.drawable.attachment_preview__photo_camera_256);
						}
					}else {
						imageView.setImageResource(R.drawable.attachment_preview__photo_camera_256);
					}
				} else if(taskAttachment.getContentType().startsWith("audio")) {
					imageView.setImageResource(R.drawable.attachment_preview__music_256);
				} else if(taskAttachment.getContentType().equals("application/pdf")) {
					imageView.setImageResource(R.drawable.attachment_preview__pdf_file);
				} else if(taskAttachment.getContentType().startsWith("application") || taskAttachment.getContentType().startsWith("text")) {
					imageView.setImageResource(R.drawable.attachment_preview__document_256);
				}else {
					imageView.setImageResource(R.drawable.attachment_preview__help_256);
				}
			}

			ImageButton editButton = (ImageButton) itemView.findViewById(R.id.editBtn);
			// Renaming uses the same conditions as adding, except that update permission is
			// required instead of create.
			if(logicId < 600
					&& isMainHR()
					&& dao.hasEntityPermission("TXAttachment", CRUDPermission.update)) {
				editButton.setImageDrawable(editIcon);

				editButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						final Dialog inputDialog = new Dialog(activity);
						inputDialog.setTitle(R.string.name);
						inputDialog.setContentView(R.layout.input_box);
						final EditText input = (EditText) inputDialog.findViewById(R.id.field);
						input.setText(taskAttachment.getName());
						final Button button = (Button) inputDialog.findViewById(R.id.okButton);

						input.setOnKeyListener(new View.OnKeyListener() {
							// Enter on key-down acts as a press of OK; other keys pass through
							// unhandled.
							public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
								boolean handled = false;
								if ((event.getAction() == KeyEvent.ACTION_DOWN)
										&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
									button.performClick();
									handled = true;
								}

								return handled;
							}
						});

						button.setText(android.R.string.ok);
						button.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view) {
								// An empty name is refused with an alert and the dialog stays
								// open. Otherwise the local record is saved, an
								// UpdateRecordFieldCommand for the "name" field is queued, and
								// only this row's label is updated, without rebuilding the grid.
								if (input.getText().length() == 0) {
									AlertDialog.Builder alert = new AlertDialog.Builder(activity);
									alert.setCancelable(false);
									alert.setMessage(R.string.nameMandatory);
									alert.setPositiveButton(android.R.string.ok, null);
									alert.show();
								} else {
									taskAttachment.setName(input.getText().toString());
									dao.saveTaskAttachment(task.getUID(), taskAttachment);

									RecordRef recordRef = RecordsUtils.createRecordRef(taskAttachment);
									RecordField recordField = new RecordField(RecordFieldType.FIELD, "name", input.getText().toString());
									dao.queueCommand(activity, progressionServiceConnection, new UpdateRecordFieldCommand(recordRef, recordField), task.getUID(), true);
									tv.setText(input.getText());
									inputDialog.dismiss();
								}
							}
						});
						inputDialog.show();
					}
				});
			} else {
				editButton.setVisibility(View.GONE);
			}

			return itemView;
		}
	}
}
