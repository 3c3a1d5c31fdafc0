/*
 * Lets the user edit or delete a time entry that is not tied to a task context, running each
 * command against the service right away instead of queueing it. The command and delete paths
 * share one pattern: show a blocking progress dialog, run the work through Utils.run, and on
 * success hand off to postSave. postSave dismisses the dialog on the UI thread, returns the time
 * entry and edit mode to the caller, and finishes. On any exception the dialog is dismissed, the
 * error is logged and a generic problem message is shown.
 */
package cc.diffusion.progression.android.activity.timeEntry;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.task.BaseTaskActivity;
import cc.diffusion.progression.android.command.mobile.CommandEntry;
import cc.diffusion.progression.android.command.mobile.ICommand;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.RecordRef;

import java.util.List;

import org.apache.log4j.Logger;

public class SheetTimeEntryEditActivity extends BaseTimeEntryEditActivity {

	/**
	 * The {@link Logger} used by this class, named after
	 * {@link BaseTaskActivity}.
	 */
	private static final Logger LOG = Logger.getLogger(BaseTaskActivity.class);

	@Override
	protected void showAdditionalRow() {
		// Client and node come only from the task, so with no task all three rows end up hidden.
		RecordRef clientRef = null;
		RecordRef nodeRef = null;

		// Show the task code
		if (task != null) {
			TextView lbl = (TextView) findViewById(R.id.lblTaskCode);
			// Appends a colon to whatever text the label currently holds.
			lbl.setText(lbl.getText() + ":");
			findViewById(R.id.rowTaskCode).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.taskCode)).setText(task.getCode());

			// get the node and client from the task
			clientRef = task.getClientRef();
			nodeRef = task.getNodeRef();
		} else {
			findViewById(R.id.rowTaskCode).setVisibility(View.GONE);
		}

		// Show the client
		if (clientRef != null) {
			TextView lbl = (TextView) findViewById(R.id.lblClient);
			lbl.setText(lbl.getText() + ":");
			findViewById(R.id.rowClient).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.clientName)).setText(clientRef
					.getLabel());
		} else {
			findViewById(R.id.rowClient).setVisibility(View.GONE);
		}

		// Show the node
		if (nodeRef != null) {
			TextView lbl = (TextView) findViewById(R.id.lblNode);
			lbl.setText(lbl.getText() + ":");
			findViewById(R.id.rowNode).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.nodeName)).setText(nodeRef
					.getLabel());
		} else {
			findViewById(R.id.rowNode).setVisibility(View.GONE);
		}

	}

	@Override
	protected boolean isLocalSaveRequired() {
		// A local save is needed only when the DAO already holds an entry with this UID.
		return dao.getTimeEntry(timeEntry.getUID()) != null;
	}

	@Override
	protected boolean checkNetwork() {
		return isNetworkAvailable(SheetTimeEntryEditActivity.this,
				true, R.string.noNetwork, null);
	}

	@Override
	protected void sendCommand(final List<CommandEntry> commandEntries,
			boolean updateHelpers) {

		// Reuses a dialog that is already showing, so repeated calls do not stack dialogs.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = ProgressDialog.show(this, "",
					getString(R.string.pleaseWait), true, false);
		}
		// The updateHelpers flag is ignored here; only the given commands run.
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					// Commands run in list order, and the first failure skips the rest and jumps
					// to the catch block.
					for (CommandEntry commandEntry : commandEntries) {
						progressionServiceConnection.getProgressionService()
								.runCommand(commandEntry.getCommand());
					}
					// Reached only when every command ran without throwing.
					postSave(RESULT_OK);
				} catch (Exception e) {
					dismissProgressDialog();
					LOG.error("Error while '" + mode.toString()
							+ "' Time Entry", e);
					showMsgDialog(R.string.problemGeneric);
				}
			}
		};
		Utils.run(r);
	}

	/**
	 * The dialog and finish() calls are posted to the UI thread because callers reach this from
	 * the Runnable given to Utils.run.
	 */
	private void postSave(final int requestID) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				progressDialog.dismiss();
				intent.putExtra("timeEntry", timeEntry);
				intent.putExtra("editMode", mode);
				setResult(requestID, intent);
				finish();
			}
		});
	}

	/**
	 * Sheet entries leave the task reference untouched.
	 */
	@Override
	protected void setTaskRef() {
	}

	@Override
	public boolean showFilterDeleteTask(String searchFilter) {
		return false;
	}

	@Override
	protected void delete(final ICommand command) {
		if (isNetworkAvailable(this, false, R.string.noNetwork, null)) {
			if (progressDialog == null || !progressDialog.isShowing()) {
				progressDialog = ProgressDialog.show(this, "",
						getString(R.string.pleaseWait), true, false);
			}
			final Runnable r = new Runnable() {
				@Override
				public void run() {

					try {
						progressionServiceConnection.getProgressionService()
								.runCommand(command);
						// Result code 4 tells the caller the entry was deleted; the task variant
						// returns the same code.
						postSave(4);
					} catch (Exception e) {
						dismissProgressDialog();
						LOG.error("Error while 'DELETE' Time Entry", e);
						showMsgDialog(R.string.problemGeneric);
					}
				}
			};
			Utils.run(r);
		} else {
			// The first check passed false as its second argument; this repeat passes true and its
			// result is discarded.
			isNetworkAvailable(SheetTimeEntryEditActivity.this,
					true, R.string.noNetwork, null);
		}
	}
}
