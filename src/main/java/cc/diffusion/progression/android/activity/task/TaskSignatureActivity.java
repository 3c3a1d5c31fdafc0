/*
 * Captures one hand-drawn signature and saves it for one or more tasks at once, each task getting
 * its own signature record that holds the same vector data. onCreate loads the first task, can
 * show a print preview in a WebView, and redraws any signature already stored for the chosen
 * signature type. Saving runs beforeSave, which checks and decodes the drawing and fills one
 * signature per task. It then either saves directly for a human resource signature or first asks
 * for a name. The save work runs through a Runnable that stores records, updates task fields and
 * queues commands, then returns the signature refs to the caller in the result intent.
 */
package cc.diffusion.progression.android.activity.task;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ActionMenuActivity;
import cc.diffusion.progression.android.activity.DirtyAware;
import cc.diffusion.progression.android.activity.component.DrawingPanel;
import cc.diffusion.progression.android.command.mobile.CommandEntry;
import cc.diffusion.progression.android.command.mobile.CreateRecordCommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordFieldCommand;
import cc.diffusion.progression.android.utils.ProgressionSignatureDecoder;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.TXPrintGenerator;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.CieConfig;
import cc.diffusion.progression.ws.mobile.auth.CieConfigKey;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordField;
import cc.diffusion.progression.ws.mobile.base.RecordField;
import cc.diffusion.progression.ws.mobile.base.RecordFieldType;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.resource.HumanResourceType;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskSignature;
import cc.diffusion.progression.ws.mobile.task.TaskSignatureType;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public class TaskSignatureActivity extends BaseTaskActivity implements DirtyAware, ActionMenuActivity {

	private static final Logger LOG = Logger.getLogger(TaskSignatureActivity.class);
	/**
	 * Menu ids for the options menu, and MENU_SAVE is handled in onOptionsItemSelected. Clearing
	 * is matched by the R.id.clear resource id rather than by MENU_CLEAR.
	 */
	private static final int MENU_SAVE = Menu.FIRST;
	private static final int MENU_CLEAR = Menu.FIRST + 1;

	private Dialog inputDialog;
	/**
	 * Tasks signed together in one session. The item at index 0 is the task that gives the title,
	 * the preview and the reloaded signature.
	 */
	private ArrayList<RecordRef> taskRefs;
	private DrawingPanel panel;
	/**
	 * Chooses the title, the task fields written on save, and whether a name is asked for.
	 */
	private TaskSignatureType signatureType;
	/**
	 * Workflow step passed through unchanged from the launching intent into the result intent.
	 */
	private WorkflowStep toStep;

	// 1 signature per task for the moment
	private List<TaskSignature> taskSignatures;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LOG.info("super.oncreate completed");
		setContentView(R.layout.task_signature);

		signatureType = (TaskSignatureType) getIntent().getSerializableExtra("signatureType");
		setTitle(getSignatureTitle());

		taskRefs = (ArrayList<RecordRef>) getIntent().getSerializableExtra("taskRefs");
		// Only the first ref is loaded as the current task, and the rest are read only for the
		// preview and when saving.
		task = (Task) dao.get(taskRefs.get(0));
		if (task == null) {
			// The dialog does not stop onCreate, so the remaining setup still runs with a null
			// task, and the signature reload below checks for that.
			showMessageDialog(R.string.taskDeleted, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (TaskSignatureActivity.this.taskRefs.isEmpty()) {
							LOG.error("no task in taskRefs");
						} else {

							LOG.error("task not found : " + TaskSignatureActivity.this.taskRefs.get(0).getUID() + "??");
						}
						openTasksList(true, false);
					}
				});
		}

		panel = (DrawingPanel) findViewById(R.id.drawingPanel);
		panel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		WebView webview = (WebView) findViewById(R.id.printPreview);

			// The offline print setting counts as on only when the profile's config value is
			// exactly "true", and a missing key leaves it off.
			boolean offlineConf = false;
			CieConfig conf = RecordsUtils.getConfigKey(this.dao.getProfile(false), CieConfigKey._KEY.tx_mobile_print_offline);
			if (conf != null) {
				offlineConf = "true".equals(conf.getValue());
			}

		// The preview is hidden when the mobile config turns it off, or when several tasks are
		// signed and offline printing is off. For example, three tasks with the config value
		// "false" give a size of 3 that is not 1 and an offlineConf of false, so the preview is
		// hidden.
		if (!mobileConf.showPrintPreviewInSignatureScreen || (this.taskRefs.size() != 1 && !offlineConf)) {
			webview.setVisibility(View.GONE);
		} else {
			webview.getSettings().setJavaScriptEnabled(true);
			webview.getSettings().setAllowFileAccess(true);
			// Every task ref is loaded again here, the first one included, so the generator gets
			// the full set next to the current task.
			ArrayList<Task> tasks = new ArrayList<Task>(taskRefs.size());
			for (RecordRef ref : taskRefs) {
				tasks.add((Task) dao.get(ref));
			}

			TXPrintGenerator txPrint = new TXPrintGenerator(this, this.dao, webview, task, tasks);
			WebViewClient wvc = new WebViewClient() {
					@Override
					public void onPageStarted(WebView view, String url, Bitmap icon) {
						super.onPageStarted(view, url, icon);
						try {
							// Any failure while showing the loading dialog is only logged, so page
							// loading goes on without it.
							progressDialog = ProgressDialog.show(TaskSignatureActivity.this, "", getString(R.string.loading), true);
						} catch (Exception ex) {
							LOG.error("Unable to show progress dialog", ex);
						}
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						dismissProgressDialog();
					}

					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						super.onReceivedError(view, errorCode, description, failingUrl);
						dismissProgressDialog();
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// Links clicked in the preview open in another app that can browse them.
						// Returning false when no such app exists lets the WebView load the URL
						// itself.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
						try {
							startActivity(intent);
							return true;
						} catch (ActivityNotFoundException e) {
							return false;
						}
					}
				};
			webview.setWebViewClient(wvc);
			txPrint.loadPreview();
		}

		toStep = (WorkflowStep) getIntent().getSerializableExtra("toStep");

		// Starts empty and gets at most the one stored signature of the first task, while
		// beforeSave adds new records for the other tasks.
		taskSignatures = new ArrayList<TaskSignature>();
		// reload previous signature if exists
		if (task != null && task.getSignatureRef(signatureType) != null) {
			RecordRef ref = task.getSignatureRef(signatureType);
			TaskSignature signature = (TaskSignature) dao.get(ref);
			if (signature != null) {
				taskSignatures.add(signature);
			}
			// A failed redraw is only logged and leaves the panel as it is, so the user can still
			// draw.
			if (signature != null && signature.getData() != null) {
				try {
					panel.drawVectors(signature.getData());
				} catch (Exception e) {
					LOG.error("Error during signature redraw");
				}
			}
		}
	}

	private String getSignatureTitle() {
		String title = null;
		switch (signatureType) {
			case CLIENT:
				title = getText(R.string.clientSignature).toString();
				break;

			case HUMAN_RESOURCE:
				// The title for a human resource signature uses the label of the inherited
				// humanResource's type, lower-cased with French locale rules.
				RecordRef typeRef = humanResource.getTypeRef();
				HumanResourceType type = (HumanResourceType) dao.get(typeRef);
				title = getText(R.string.signature) + " " + type.getLabel().toLowerCase(Locale.FRENCH);

				break;
			case OTHER:
				title = getText(R.string.signatureOther).toString();
				break;
			// An unknown type only logs, and the title stays null.
			default:
				LOG.error("Invalide TaskSignatureType");
		}

		return title;
	}

	@Override
	protected void setupActionButton() {
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		// The save button gets the plive colour and a white save icon, and it runs the same checks
		// as the save menu item.
		fab.setBackgroundTintList(new ColorStateList(new int[][]{{0x000}}, new int[]{getResources().getColor(R.color.plive)}));
		fab.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_save).color(Color.WHITE));
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				beforeSave();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The clear item comes from the inflated menu resource and gets a white eraser icon at
		// action bar size.
		menu.findItem(R.id.clear).setIcon(new IconDrawable(this, FontAwesomeIcons.fa_eraser).actionBarSize().color(Color.WHITE));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_SAVE:
				beforeSave();
				break;

			case R.id.clear:
				panel.clear();
				// stays dirty when clearing an already saved signature
				panel.setDirty(task.getSignatureRef(signatureType) != null);

				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// An unchanged panel leaves at once with RESULT_CANCELED, so the caller gets no signature
		// refs.
		if (!isDirty()) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						// Yes button clicked
						beforeSave();
						break;

					// Leaving without saving sets no result here. The cancel button has no case,
					// so it only closes the dialog and the screen stays open.
					case Dialog.BUTTON_NEUTRAL:
						// No button clicked
						finish();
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

	private void save(final String name) {
		// The progress dialog is shown before the work starts, and the Runnable dismisses it on
		// the UI thread when it is done.
		Runnable saveRunnable = getRunnableSave(name);
		progressDialog = ProgressDialog.show(this, "", getString(R.string.pleaseWait), true);
		Utils.run(saveRunnable);
	}

	private Runnable getRunnableSave(final String name) {

		return new Runnable() {
				@Override
				public void run() {
					// Task i is paired with signature i, which relies on beforeSave having filled
					// taskSignatures to at least as many entries as taskRefs.
					for (int i = 0; i < taskRefs.size(); i++) {
						RecordRef taskRef = taskRefs.get(i);
						TaskSignature signature = taskSignatures.get(i);
						switch (signatureType) {
							case CLIENT:
								saveClientSignature(name, taskRef, signature);
								break;
							case HUMAN_RESOURCE:
								saveHRSignature(taskRef, signature);
								break;
							case OTHER:
								saveOtherSignature(name, taskRef, signature);
								break;
							default:
								// The type is checked again for each task, so an unknown type
								// stops the loop at the first task.
								throw new IllegalArgumentException("Invalid TaskSignatureType");
						}
					}

					Intent intent = new Intent();
					if (toStep != null) {
						intent.putExtra("toStep", toStep);
					}

					// One ref is built for each entry of taskSignatures, in list order, so the
					// refs line up with taskRefs by index.
					ArrayList<RecordRef> signatureRefs = new ArrayList<RecordRef>(taskSignatures.size());

					for (TaskSignature sig : taskSignatures) {
						signatureRefs.add(RecordsUtils.createRecordRef(sig));
					}

					intent.putExtra("signatureRefs", signatureRefs);
					intent.putExtra("signatureType", signatureType);
					// The result intent carries the signature refs, the type and the optional
					// step, so the caller can see what was saved.
					setResult(3, intent);

					// finish and the dialog dismissal go back to the UI thread because this
					// Runnable is made to run off it.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dismissProgressDialog();
							finish();
						}
					});
				}
			};
	}

	private void saveHRSignature(RecordRef taskRef, TaskSignature signature) {
		// The human resource signature has no name: the task only gets signatureHRRef locally, and
		// a single SIGNATURE update command sends the record with it.
		dao.saveRecord(signature);
		dao.updateFieldValue(taskRef, new RecordField(RecordFieldType.FIELD, "signatureHRRef", RecordsUtils.createRecordRef(signature)));

		UpdateRecordFieldCommand comm = new UpdateRecordFieldCommand("signatureHR", RecordFieldType.SIGNATURE, taskRef, signature);
		dao.queueCommand(this, progressionServiceConnection, new CommandEntry(comm, taskRef.getUID()), true);
	}

	private void saveClientSignature(final String name, RecordRef taskRef, TaskSignature signature) {
		LOG.info("saveClientSignature starting ...");
		// The name command is built before anything is stored, but it is queued only after the
		// local record and the task fields are written.
		UpdateRecordFieldCommand comm = new UpdateRecordFieldCommand("signatureText", RecordFieldType.FIELD, taskRef, name);
		dao.saveRecord(signature);

		// Both task fields are written in one call, so the local task gets the name and the
		// signature ref together.
		dao.updateFieldsValue(taskRef,
			new ArrayOfRecordField(Arrays.asList(

					new RecordField(RecordFieldType.FIELD, "signatureText", name), new RecordField(RecordFieldType.FIELD, "signatureRef", RecordsUtils.createRecordRef(signature)))));
		LOG.info("saveClientSignature completed ... queueing commands");
		List<CommandEntry> commands = new ArrayList<CommandEntry>();
		commands.add(new CommandEntry(comm, taskRef.getUID()));
		// The client signature goes to the server as a create command tied to the task, queued
		// after the text update in one batch.
		commands.add(new CommandEntry(new CreateRecordCommand(signature, taskRef), taskRef.getUID()));

		dao.queueCommands(this, progressionServiceConnection, commands);
		LOG.info("queueing commands completed");
	}

	private void saveOtherSignature(String name, RecordRef taskRef, TaskSignature signature) {
		UpdateRecordFieldCommand comm1 = new UpdateRecordFieldCommand("signatureOtherText", RecordFieldType.FIELD, taskRef, name);
		// Unlike the client case, this signature is sent as a SIGNATURE field update on the task
		// and not as a separate create command.
		UpdateRecordFieldCommand comm2 = new UpdateRecordFieldCommand("signatureOther", RecordFieldType.SIGNATURE, taskRef, signature);

		dao.saveRecord(signature);
		dao.updateFieldsValue(taskRef,

			new ArrayOfRecordField(Arrays.asList(new RecordField(RecordFieldType.FIELD, "signatureOtherText", name), new RecordField(RecordFieldType.FIELD, "signatureOtherRef", RecordsUtils.createRecordRef(signature)))));

		List<CommandEntry> commands = new ArrayList<CommandEntry>();
		commands.add(new CommandEntry(comm1, taskRef.getUID()));
		commands.add(new CommandEntry(comm2, taskRef.getUID()));
		dao.queueCommands(this, progressionServiceConnection, commands);
	}

	private void beforeSave() {
		// With no drawn paths, a message is shown and nothing is saved or changed.
		if (panel.getPaths().isEmpty()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setMessage(R.string.signatureEmpty);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
			builder.show();
			return;
		}

		byte[] bytes = panel.getVectors();

		// make sure the vectors can be decoded
		try {
			// The bitmap is thrown away, because decoding only checks that the vector bytes can be
			// read back.
			ProgressionSignatureDecoder.signatureToBitmap(bytes);
		} catch (Exception e) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setMessage(R.string.signatureProblem);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
			builder.show();
			// An unreadable drawing is wiped, so the user must sign again before a save can pass
			// this check.
			panel.clear();
			return;
		}

		for (int i = 0; i < taskRefs.size(); i++) {
			TaskSignature signature = null;
			// A task reuses the signature already at its index, otherwise it gets a new record.
			if (i < taskSignatures.size()) {
				signature = taskSignatures.get(i);
			}

			if (signature == null) {
				signature = new TaskSignature();
			}

			// Only a signature with no UID and no id (null or 0) counts as new: it gets a fresh
			// UID and is appended. A signature loaded from storage is updated in place. For
			// example, with two tasks and one stored signature, index 0 reuses it, and index 1
			// creates one and appends it, which brings the list size to 2.
			if ((GenericValidator.isBlankOrNull(signature.getUID())) && (signature.getId() == null || signature.getId() == 0)) {
				signature.setUID(Utils.createUID());
				taskSignatures.add(signature);
			}

			// Every signature gets the same byte array, so all tasks share one drawing.
			signature.setData(bytes);
		}

		// Drawing is locked while the name is asked for or the save runs, and cancelling the name
		// dialog unlocks it.
		panel.setAllowDraw(false);
		if (signatureType == TaskSignatureType.HUMAN_RESOURCE) {
			save(null);
		} else {
			showAskName();
		}
	}

	private void showAskName() {
		inputDialog = new Dialog(this, R.style.dialogWithTitle);
		inputDialog.setTitle(R.string.signatureName);
		inputDialog.setContentView(R.layout.input_box);
		inputDialog.setCancelable(true);
		inputDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				panel.setAllowDraw(true);
				panel.invalidate();
			}
		});
		final EditText input = (EditText) inputDialog.findViewById(R.id.field);

		// The field is filled with the name already stored on the task for this type, if there is
		// one.
		String signatureName = getSignatureText(task);
		if (signatureName != null) {
			input.setText(signatureName);
		}

		final Button button = (Button) inputDialog.findViewById(R.id.okButton);
		input.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter on key down acts like the OK button and consumes the event, so no newline
				// reaches the field.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					button.performClick();
					return true;
				}
				return false;
			}
		});
		button.setText(android.R.string.ok);
		button.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty name shows a message and keeps the name dialog open with its input.
				if (input.getText().length() == 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(TaskSignatureActivity.this);
					builder.setCancelable(false);
					builder.setMessage(R.string.nameMandatory);
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
					builder.show();
					return;
				}
				// Saving waits in the background for the panel to stop drawing before the name is
				// used.
				progressDialog = ProgressDialog.show(TaskSignatureActivity.this, "", getString(R.string.pleaseWait), true);
				Utils.run(getRunnableStartSave(input));
			}
		});
		inputDialog.show();

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// The soft keyboard is forced open so the name can be typed at once.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	private String getSignatureText(Task task) {

		if (task == null) {
			LOG.error("Task is null in TaskSignatureActivity");
			return null;
		}

		String taskSignatureText = null;

		switch (signatureType) {
			case CLIENT:
				taskSignatureText = task.getSignatureText();
				break;
			case OTHER:
				taskSignatureText = task.getSignatureOtherText();
				break;
			// Human resource signatures have no stored name, so this case returns null.
			case HUMAN_RESOURCE:
				break;
			default:
				LOG.error("Invalide TaskSignatureType");
		}
		return taskSignatureText;
	}

	private Runnable getRunnableStartSave(final EditText input) {
		return new Runnable() {
				@Override
				public void run() {
					// wait that any draw action is complete
					while (panel.isDrawing()) {
						try {
							Thread.sleep(1);
						} catch (InterruptedException e) {
						}
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dismissProgressDialog();
							inputDialog.dismiss();
							// This progress dialog closes before save opens its own, so only one
							// is shown at a time.
							save(input.getText().toString());
						}
					});
				}
			};
	}

	@Override
	protected void onDestroy() {
		try {
			// The name dialog is dismissed so it does not outlive the activity, and any exception
			// while dismissing is ignored.
			if (inputDialog != null) {
				inputDialog.dismiss();
			}
		} catch (Exception e) {
		}

		super.onDestroy();
	}

	@Override
	public boolean isDirty() {
		// The dirty state belongs to the drawing panel, and these DirtyAware methods only pass
		// calls through to it.
		return panel.isDirty();
	}

	@Override
	public void setDirty() {
		panel.setDirty();
	}

	@Override
	public void setDirty(boolean dirty) {
		panel.setDirty(dirty);
	}

	@Override
	public int getMenuId() {
		return R.menu.task_signature;
	}
}
