/*
 * Edits a time entry that belongs to one task and queues the resulting commands through the DAO
 * instead of running them, then finishes at once. Before sending, updateHelper decides whether the
 * entry's human resource should become a task helper. It adds it without asking when the
 * "addHelpersAuto" timesheet setting allows, and otherwise asks through askToAddHelper. Both paths
 * end in sendCommand, which may append a helpers-field update to the same command list. Adding a
 * helper changes the in-memory task before any command is queued.
 */
package cc.diffusion.progression.android.activity.timeEntry;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.HumanResourceSearchActivity;
import cc.diffusion.progression.android.command.mobile.CommandEntry;
import cc.diffusion.progression.android.command.mobile.ICommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordFieldCommand;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordField;
import cc.diffusion.progression.ws.mobile.base.RecordFieldType;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.timesheet.TimeEntry;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.ArrayList;
import java.util.List;

public class TaskTimeEntryEditActivity extends BaseTimeEntryEditActivity {

	@Override
	protected void setTaskRef() {
		// Links the entry to the task this screen was opened for.
		timeEntry.setTaskRef(RecordsUtils.createRecordRef(task));
	}

	@Override
	protected void setTitle() {
		setTitle(Utils.getTaskTxListNumber(dao, task, this));
	}

	@Override
	protected void showSearchHR() {
		ImageButton searchHR = (ImageButton) findViewById(R.id.searchHR);
		// Only the task's main human resource gets the search button; for anyone else it is
		// hidden.
		if (isMainHR()) {
			searchHR.setImageDrawable(new IconDrawable(this,
					FontAwesomeIcons.fa_search).sizeDp(24).colorRes(
					R.color.defaultText));

			searchHR.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(TaskTimeEntryEditActivity.this,
							HumanResourceSearchActivity.class);
					intent.putExtra("task", task);
					// Request code HR_SEARCH ties the returned result to this human resource search.
					startActivityForResult(intent, HR_SEARCH);
				}
			});
		} else {
			searchHR.setVisibility(View.GONE);
		}
	}

	@Override
	protected String getTaskUID() {
		return task.getUID();
	}

	@Override
	protected void updateHelper(List<CommandEntry> commands) {
		// Defaults to automatic adding when the setting is missing.
		boolean addHelpers = true;
		boolean shouldAdd = false;
		Object addHelpersAuto = RecordsUtils.getPropertyValue(
				dao.getModuleConfig("timesheet"),
				"addHelpersAuto");
		if (addHelpersAuto != null) {
			// Only the exact string "true" enables it, so any other stored value, even a
			// non-string one, turns it off.
			addHelpers = "true".equals(addHelpersAuto);
		}
		if (!dao.isCieHasModule("helper")) {
			// Without the helper module no helper change is sent, since shouldAdd is still false.
			sendCommand(commands, shouldAdd);
		} else {
			if (addHelpers) {
				// The main human resource is never added as a helper of its own task.
				if (!task.getHumanResourceRef().equals(
						timeEntry.getHumanResourceRef())) {
					if (task.getHelpersRefs() == null) {
						task.setHelpersRefs(new ArrayOfRecordRef());
					}
					// The contains check keeps the helper list free of duplicates, and shouldAdd
					// stays false when nothing new was added.
					if (!task.getHelpersRefs().getRecordRef()
							.contains(timeEntry.getHumanResourceRef())) {
						task.getHelpersRefs().getRecordRef()
								.add(timeEntry.getHumanResourceRef());
						shouldAdd = true;
					}
				}
				sendCommand(commands, shouldAdd);
			} else {
				// Ask to Add helper
				askToAddHelper(timeEntry, commands);
			}
		}
	}

	/**
	 * Sends the commands directly if the {@link TimeEntry} human resource is
	 * already the task main human resource or one of its helpers. Otherwise
	 * pops an {@link AlertDialog} asking whether to add it to the task helpers
	 * before sending.
	 * 
	 * @param timeEntry
	 *            The time entry
	 * @param commandEntries
	 *            The list of {@link CommandEntry} to be sent
	 */
	private void askToAddHelper(final TimeEntry timeEntry,
			final List<CommandEntry> commandEntries) {

		boolean inList;
		// Copies the helpers into a new list so that adding the main human resource for the check
		// leaves the task's own list unchanged.
		List<RecordRef> helperList = new ArrayList<RecordRef>();
		ArrayOfRecordRef taskHelpers = task.getHelpersRefs();
		if (taskHelpers != null) {
			helperList.addAll(taskHelpers.getRecordRef());
		}
		helperList.add(task.getHumanResourceRef());
		// For example, with helpers [A] and main resource M, an entry for M or A skips the dialog
		// and an entry for B shows it.
		inList = helperList.contains(timeEntry.getHumanResourceRef());

		// Only pop the dialog if helper not already in list
		if (!inList) {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					boolean success = true;
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// The helper list may not exist yet on the task, so it is created before
						// adding.
						if (task.getHelpersRefs() == null) {
							task.setHelpersRefs(new ArrayOfRecordRef());
						}
						task.getHelpersRefs().getRecordRef()
								.add(timeEntry.getHumanResourceRef());

						success = true;
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						// Declining still sends the time entry commands, just without the helper
						// update.
						setResult(RESULT_CANCELED);
						success = false;
						break;
					default:
						// Any other button is ignored and nothing is sent.
						return;
					}
					sendCommand(commandEntries, success);

				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(
					TaskTimeEntryEditActivity.this);
			// Not cancelable, so the user must answer yes or no before the commands go out.
			builder.setCancelable(false);

			builder.setMessage(getString(R.string.askToAddHelper,
					timeEntry.getHumanResourceRef().getLabel()));
			builder.setPositiveButton(R.string.yes, dialogClickListener);
			builder.setNegativeButton(R.string.no, dialogClickListener);
			builder.show();
		} else {
			sendCommand(commandEntries, false);
		}
	}

	@Override
	protected void sendCommand(List<CommandEntry> commandEntries,
			boolean updateHelpers) {
		// Call CommandEntry only if the person Actually choose to add
		// helper
		if (task.getHelpersRefs() != null && updateHelpers) {
			RecordRef taskRef = RecordsUtils.createRecordRef(task);
			RecordField helpersField = new RecordField(RecordFieldType.FIELD,
					"helpers", task.getHelpersRefs());
			UpdateRecordFieldCommand updateHelpers2 = new UpdateRecordFieldCommand(
					taskRef, helpersField);
			// Writes the new helper list to the local DAO right away, ahead of the server.
			dao.updateFieldValue(taskRef, helpersField);
			CommandEntry cmdHelper = new CommandEntry(updateHelpers2,
					task.getUID());
			// Mutates the caller's list, putting the helper update after the time entry commands
			// and keying it by task UID.
			commandEntries.add(cmdHelper);
		}
		// Commands are only queued here, so the screen finishes without waiting for the server.
		dao.queueCommands(TaskTimeEntryEditActivity.this,
				progressionServiceConnection, commandEntries);

		Intent intent = new Intent();
		intent.putExtra("timeEntry", timeEntry);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected RecordRef getTaskRef() {
		// Builds a new reference from the task on every call.
		return RecordsUtils.createRecordRef(task);
	}

	@Override
	protected void delete(final ICommand command) {
		// The delete is queued under the task UID, matching the other commands for this task.
		dao.queueCommand(TaskTimeEntryEditActivity.this,
				progressionServiceConnection,
				new CommandEntry(command, getTaskUID()), true);

		Intent intent = new Intent();
		intent.putExtra("timeEntry", timeEntry);
		intent.putExtra("editMode", mode);
		// Result code 4 marks a deletion for the caller, the same code the sheet variant uses.
		setResult(4, intent);
		finish();
	}

}
