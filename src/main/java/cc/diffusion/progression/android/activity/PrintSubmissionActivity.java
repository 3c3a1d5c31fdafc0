/*
 * Lets the user send a task's document by email or SMS. The task comes from the "task" intent
 * extra. The email and phone fields are prefilled from the task's node address, falling back to
 * its client address. Each send button checks the network and validates the recipient typed at
 * click time. It then shows a progress dialog and runs a PrintSubmissionCommand through the bound
 * service on a background thread. Success or failure is reported by toast on the UI thread.
 */
package cc.diffusion.progression.android.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.task.BaseTaskActivity;
import cc.diffusion.progression.android.command.mobile.PrintSubmissionCommand;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.PrintMode;
import cc.diffusion.progression.ws.mobile.base.PrintType;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.task.Task;

import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public class PrintSubmissionActivity extends BaseTaskActivity implements ActionMenuActivity {
	private static final Logger LOG = Logger.getLogger(PrintSubmissionActivity.class);
	private Task task;
	private ProgressDialog progressDialog;

	@SuppressWarnings("ConstantConditions")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getIntent().getExtras() != null) {
			this.task = (Task) getIntent().getSerializableExtra("task");
		}
        
        setTitle(R.string.printSubmission);
		setContentView(R.layout.print_submission);

		String initialEmail = fetchMostPertinentEmail();
		setupInputField((EditText) findViewById(R.id.printSubmissionEmailInput), initialEmail);

		String initialPhone = fetchMostPertinentPhone();
		setupInputField((EditText) findViewById(R.id.printSubmissionSMSInput), initialPhone);

		setUpSendButton(
				(Button) findViewById(R.id.sendEmailPrint),
				PrintMode.EMAIL,
				PrintType.DOCUMENT
		);

		setUpSendButton(
				(Button) findViewById(R.id.sendSMSPrint),
				PrintMode.SMS,
				PrintType.DOCUMENT
		);
	}

	@Override
	public int getMenuId() {
		return R.menu.print_submission;
	}

	/**
	 * Prefers the node address email over the client address email. Null and empty values are
	 * skipped, and an empty string is returned when neither address has one, which leaves the
	 * field blank.
	 */
	private String fetchMostPertinentEmail() {
		if (task.getNodeAddress() != null && task.getNodeAddress().getEmail() != null && !task.getNodeAddress().getEmail().isEmpty()) {
			return task.getNodeAddress().getEmail();
		}

		if (task.getClientAddress() != null && task.getClientAddress().getEmail() != null && !task.getClientAddress().getEmail().isEmpty()) {
			return task.getClientAddress().getEmail();
		}

		return "";
	}

	private void setupInputField(EditText inputField, String initialValue) {
		inputField.setText(initialValue);
	}

	private String fetchMostPertinentPhone() {
		if (task.getNodeAddress() != null && task.getNodeAddress().getPhone() != null && !task.getNodeAddress().getPhone().isEmpty()) {
			return task.getNodeAddress().getPhone();
		}

		if (task.getClientAddress() != null && task.getClientAddress().getPhone() != null && !task.getClientAddress().getPhone().isEmpty()) {
			return task.getClientAddress().getPhone();
		}
		return "";
	}

	/**
	 * Reads the field at click time, so edits to the prefilled value are what gets sent. Modes
	 * other than email and SMS yield an empty recipient.
	 */
	private String getRecipient(PrintMode printMode) {
		if (printMode == PrintMode.EMAIL) {
            return ((EditText) findViewById(R.id.printSubmissionEmailInput)).getText().toString();
		}

		if (printMode == PrintMode.SMS) {
            return ((EditText) findViewById(R.id.printSubmissionSMSInput)).getText().toString();
		}
		
		return "";
	}

	/**
	 * Email goes through the Commons Validator check and SMS through
	 * PhoneNumberUtils.isGlobalPhoneNumber. Any other mode is rejected, so its button only shows
	 * the invalid-recipient toast.
	 */
	private boolean isRecipientValid(PrintMode printMode, String recipient) {
		if (printMode == PrintMode.EMAIL) {
			return GenericValidator.isEmail(recipient);
		}

		if (printMode == PrintMode.SMS) {
			return PhoneNumberUtils.isGlobalPhoneNumber(recipient);
		}
		
		return false;
	}

	private void setUpSendButton(Button b, PrintMode printMode, PrintType printType) {
		b.setOnClickListener(v -> {
			if (!isNetworkAvailable(this, false, R.string.noNetwork, null)) {
				Toast.makeText(this, R.string.noNetwork, Toast.LENGTH_LONG).show();
				return;
			}

			String recipient = getRecipient(printMode);

			if (!isRecipientValid(printMode, recipient)) {
				Toast.makeText(this, R.string.invalidPrintRecipient, Toast.LENGTH_SHORT).show();
				return;
			}

			// An indeterminate, cancelable dialog is stored in the field so the background job can
			// dismiss it.
			progressDialog = ProgressDialog.show(this, "", this.getString(R.string.pleaseWait), true, true);
			Utils.run(() -> {
				boolean failed = false;

				try {
					// Synchronizing on the service object serializes this command with other code
					// that locks the same service instance.
					synchronized (progressionServiceConnection.getProgressionService()) {
						final RecordRef recordIndicator = new RecordRef(RecordType.TASK, task.getUID(), task.getId().longValue());
						final PrintSubmissionCommand pc = new PrintSubmissionCommand("TX", recordIndicator, printType, printMode, recipient);

						progressionServiceConnection.getProgressionService().runCommand(pc);
					}
				} catch (Exception e) {
					failed = true;
					progressDialog.dismiss();
					runOnUiThread(() -> Toast.makeText(this, R.string.errorWebService, Toast.LENGTH_LONG).show());
					LOG.error("Problem sending print submission", e);
				} finally {
					// Copied to an effectively final variable so the UI-thread lambda can read it.
					// The finally block runs on both paths, so the dialog is always dismissed, and
					// the success toast appears only when no exception occurred.
					boolean finalFailed = failed;

					runOnUiThread(() -> {
						progressDialog.dismiss();

						if (!finalFailed) {
							Toast.makeText(this, R.string.printSubmissionSuccess, Toast.LENGTH_LONG).show();
						}
					});
				}
			});
		});
	}

	/**
	 * The command is sent from the click handler through the connection, so binding needs no extra
	 * work here.
	 */
	@Override
	protected void onServiceBound() {
		//Nothing to do, the print action is sent from the Utils.run()
	}
}
