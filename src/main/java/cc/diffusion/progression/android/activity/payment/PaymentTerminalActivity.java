/*
 * Lets a user take a card payment or refund for a task on a paired payment terminal, starting from
 * the item list, task and optional workflow step passed in the launching intent. The screen
 * pre-fills an amount capped by the amount due, sets up email and SMS receipt options from the
 * payment module config, and builds a card transaction that the shared terminal manager runs when
 * Pay or the keyboard's Done action is used. A receipt returned for the payment opens in the print
 * preview under request code 8, and its result decides whether to finish, offer a retry or stay.
 * When a workflow step is present, the result intent carries the payment and that step back to the
 * caller, with result code 1000 meaning "continue without a completed payment".
 */
package cc.diffusion.progression.android.activity.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ActionMenuActivity;
import cc.diffusion.progression.android.activity.PrintPreviewActivity;
import cc.diffusion.progression.android.activity.task.BaseTaskActivity;
import cc.diffusion.progression.android.payment.CardTransaction;
import cc.diffusion.progression.android.payment.CardTransactionResponse;
import cc.diffusion.progression.android.payment.PaymentTerminalManager;
import cc.diffusion.progression.android.payment.TransactionStatus;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.conf.ModuleConfig;
import cc.diffusion.progression.ws.mobile.task.Payment;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskItemList;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

/**
 * Extends the base task screen, which supplies the inherited task and dao fields used here, and
 * supplies its menu through the action menu contract.
 */
public class PaymentTerminalActivity extends BaseTaskActivity implements ActionMenuActivity {

	//============================================================================================
	// Class Fields
	//============================================================================================

	/** Class logger */
	private static final Logger LOG = Logger.getLogger(PaymentTerminalActivity.class);

	/**
	 * Max validation amount for the card transaction
	 */
	private static final BigDecimal MAX_AMOUNT = new BigDecimal("99999.99");

	/**
	 * Zero currency value
	 */
	private static final String CURRENCY_ZERO_STRING = "0.00";

	//============================================================================================
	// Instances Fields
	//============================================================================================

	/** EditText reference for amount input */
	private EditText amountEditText;

	/** Task item list serializable param extra */
	private TaskItemList itemList;
	
	/** The config of the payment module*/
	private ModuleConfig moduleConfig;

	/**
	 * Receipt email; its text goes into every transaction, but it is validated only while the
	 * email check box is checked.
	 */
	private EditText emailEditText;

	private CheckBox emailCheckBox;
	
	/**
	 * Receipt SMS number; like the email, it is sent as typed and checked as a global phone number
	 * only while its check box is checked.
	 */
	private EditText smsEditText;

	private CheckBox smsCheckBox;
	
	/**
	 * Checked only when the item list has a negative amount due; it picks REFUND over SALE in
	 * startTransaction.
	 */
	private CheckBox refundCheckBox;
	
	/** Set once a transaction was attempted; used to pick the result code when leaving. */
	private boolean transactionTried;

	/** If set to true, the user can change the sms and email options. */
	private boolean userOverrideAllowed;
	
	/** Used for workflow purpose when the user has finished his payment.*/
	private WorkflowStep toStep;

	//============================================================================================
	// Events
	//============================================================================================

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The web view's whole-document drawing must be enabled before any WebView is created, so
		// it is done before setContentView inflates the layout.
		super.onCreate(savedInstanceState);
		// For API 21+, allow drawing the whole web document
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				WebView.enableSlowWholeDocumentDraw();
			} catch (Exception e) {}
		}
		setContentView(R.layout.payment_terminal);
		setTitle(R.string.cardPayment);
		
		// Extras are read before the init methods run, which need itemList, task and the module
		// config; toStep may be null, which turns off the workflow result handling.
		itemList = (TaskItemList) getIntent().getSerializableExtra("itemList");
		task = (Task) getIntent().getSerializableExtra("task");
		toStep = (WorkflowStep) getIntent().getSerializableExtra("toStep");
		moduleConfig = dao.getModuleConfig("payment");

		//Receiver which will cancel payment transaction if bluetooth is turned off
		registerManagedReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
					final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
					switch (state) {
					case BluetoothAdapter.STATE_OFF:
						LOG.warn("Bluetooth turned off ! ");
						PaymentTerminalManager.getInstance(PaymentTerminalActivity.this).disconnect();
						showMsgDialog(R.string.title_bluetooth_disabled);
						dismissProgressDialog();
					}
				}
			}
		}, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

		initAmountField();
		initSendingInfoFields();
		initRefundCheckBox();

		//Set on click action for the pay button.
		findViewById(R.id.payButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Boolean inProgress = (Boolean) v.getTag();
				if (inProgress == null) {
					inProgress = false;
				}
				if (!inProgress) {
					v.setTag(true);
					startTransaction();
					v.setTag(false);
				}
			}
		});

		WebView webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);

		// For API 21+, allow mixed content in the web view
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try
			{
				// On API 21+ the web view may load insecure resources inside a secure page; a
				// failure here is only logged.
				webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
			}catch (Exception e){
				LOG.error("Error : setMixedContentMode: " + e.toString());
			}
		}

		webView.clearCache(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem configMenuItem = menu.findItem(cc.diffusion.progression.android.R.id.paymentTerminalConfig);
		// Gives the terminal configuration item a white wrench icon sized for the action bar.
		configMenuItem.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_wrench).actionBarSize().color(Color.WHITE));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()){
			case cc.diffusion.progression.android.R.id.paymentTerminalConfig:
				// Opens the terminal picker so the user can choose or change the payment terminal.
				PaymentTerminalManager.getInstance(this).startTerminalPickingActivity(true);
				break;
		}
		return true;
	}


	@Override
	public void onBackPressed() {
		// In a workflow, leaving returns 1000 if a transaction was attempted, otherwise 0, with no
		// payment attached.
		if (toStep != null){
			finishPaymentActivity(transactionTried ? 1000 : 0, null);
		}
		else {
			finishActivity(0);
		}
		super.onBackPressed();
	}

	@Override
	public int getMenuId() {
		return R.menu.payment_terminal;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Request 8 is the receipt preview started by showReceipt; its result carries the payment
		// and the terminal response.
		case 8:
			//result of the receipt preview
			Payment payment = (Payment) data.getSerializableExtra("payment");
			CardTransactionResponse cardTransactionResponse = (CardTransactionResponse) data.getSerializableExtra("cardTransactionResponse");
			// Approved finishes with RESULT_OK and the payment; a user cancel clears
			// transactionTried so a later back press returns 0; any other status offers a retry,
			// which only shows a dialog inside a workflow.
			if (cardTransactionResponse.getStatus() == TransactionStatus.APPROVED) {
				finishPaymentActivity(Activity.RESULT_OK, payment);
			}
			else if (cardTransactionResponse.getStatus() != TransactionStatus.CANCELLED_BY_USER) {
				askForRetryRequiredPayment(payment);
			}
			else{
				transactionTried = false;
			}
			break;
		case 17:
			// Request 17 reconnects the terminal manager only on RESULT_OK.
			if (resultCode == RESULT_OK) {
				PaymentTerminalManager.getInstance(this).connect(null);
			}
		}
	}

	//============================================================================================
	// Utilities
	//============================================================================================

	public boolean askForRetryRequiredPayment(final Payment payment) {
		// Returns false without a workflow step, so no dialog is shown; otherwise returns true at
		// once, before the user answers the dialog.
		boolean result;
		if (toStep == null) {
			result = false;
		}
		else {
			//Show the dialog on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which){
								// Retry just dismisses the dialog, leaving the screen open for
								// another attempt; Continue finishes with 1000 and the failed
								// payment.
								case DialogInterface.BUTTON_POSITIVE:
									// retry
									//do nothing, this is already managed by the dialog.
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									// continue
									finishPaymentActivity(1000, payment);
									break;
							}
						}
					};

					AlertDialog.Builder builder = new AlertDialog.Builder(PaymentTerminalActivity.this);
					// Not cancelable, so the user must choose Retry or Continue.
					builder.setCancelable(false);
					builder.setMessage(getString(R.string.paymentRequired));
					builder.setPositiveButton(R.string.retry, dialogClickListener);
					builder.setNegativeButton(R.string._continue, dialogClickListener);
					builder.show();
				}
			});
			result = true;
		}
		return result;
	}

	/**
	 * Packs the payment (possibly null) and the workflow step into the result and closes the
	 * screen.
	 */
	private void finishPaymentActivity(int resultCode, Payment payment) {
		Intent results = new Intent();
		results.putExtra("payment", payment);
		results.putExtra("toStep", toStep);
		setResult(resultCode, results);
		finish();
	}
	
	private void initRefundCheckBox(){
		refundCheckBox = (CheckBox) findViewById(R.id.refundCheckBox);		
		TextView refundLabel = (TextView) findViewById(R.id.refundLabel);
		refundLabel.setText(getString(R.string.refund) + ":");
		// With a negative amount due the refund box starts checked; otherwise its row is hidden
		// and the transaction stays a sale.
		if(itemList.hasNegativeAmountDue()){
			refundCheckBox.setChecked(true);
		}
		else{
			findViewById(R.id.rowRefund).setVisibility(View.GONE);
		}
	}

	/** Initiate the amount field. */
	private void initAmountField() {
		// Amount EditText Initialisation
		TextView amountLblTextView = (TextView) findViewById(R.id.lblAmount);
		amountLblTextView.setText(getString(R.string.amount) + ":");
		amountEditText = (EditText) findViewById(R.id.amount);
		// Example: amount due -40.00 gives min(99999.99, 40.00) = 40.00, shown as "40.00"; the
		// sign is dropped, and the refund check box carries the direction.
		final BigDecimal maxAmount = MAX_AMOUNT.abs().min(itemList.getAmountDue().abs());
		amountEditText.setText(String.format(Locale.US, "%.2f", maxAmount));
		// Treats input as a count of cents typed from the right, so digits shift into the decimals
		// as the user types.
		amountEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* Do nothing */}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { /* Do nothing */}

			@Override
			public void afterTextChanged(Editable editable) {
				if (amountEditText != null) {
					final String inputText = editable.toString();
					// The listener is removed before setText and added back after it, otherwise
					// the reformatting would trigger this method again.
					amountEditText.removeTextChangedListener(this);
					// Example: typing 5 after "12.34" gives "12.345", stripped to "12345", scaled
					// to 12345.00 and divided by 100 at scale 2 to 123.45; deleting from "40.00"
					// gives "400" and so 4.00.
					String cleanString = inputText.replaceAll("[$,. ]", "");
					if (cleanString.isEmpty()) {
						cleanString = "0";
					}
					BigDecimal parsed = new BigDecimal(cleanString).setScale(2, BigDecimal.ROUND_FLOOR).divide(new BigDecimal(100), BigDecimal.ROUND_FLOOR);
					// Anything above the cap is clamped; with a 40.00 cap, "40.001" becomes 400.01
					// and is reset to 40.00.
					if (parsed.compareTo(maxAmount) == 1) {
						parsed = maxAmount;
					}
					final String formatted = String.format(Locale.US, "%.2f", parsed);
					amountEditText.setText(formatted);
					// Keeps the cursor at the end so new digits always append on the right.
					amountEditText.setSelection(formatted.length());
					amountEditText.addTextChangedListener(this);
				}
			}
		});
		amountEditText.setOnClickListener(new OnClickListener() {@Override
		public void onClick(View v) {
			// Clicking also moves the cursor to the end, matching the right-to-left cents entry.
			amountEditText.setSelection(amountEditText.getText().length());
		}});
		amountEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's Done action runs the same path as the Pay button.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					startTransaction();
					return true;
				}
				return false;
			}});
	}

	/** Initiates the email and sms fields. Add the default value based on the task. */
	private void initSendingInfoFields() {
		// The three flags are parsed from string config properties; a missing property parses as
		// false.
		userOverrideAllowed = Boolean.parseBoolean((String) RecordsUtils.getPropertyValue(moduleConfig, "userOverride"));
		boolean defaultEmailReceipt = Boolean.parseBoolean((String) RecordsUtils.getPropertyValue(moduleConfig, "emailPaymentReceipt"));
		boolean defaultSmsReceipt = Boolean.parseBoolean((String) RecordsUtils.getPropertyValue(moduleConfig, "smsPaymentReceipt"));
		emailCheckBox = (CheckBox) findViewById(R.id.emailCheckBox);
		smsCheckBox = (CheckBox) findViewById(R.id.smsCheckbox);
		emailEditText = (EditText) findViewById(R.id.email);
		smsEditText = (EditText) findViewById(R.id.sms);
		TextView emailLabel = (TextView) findViewById(R.id.emailLabel);
		emailLabel.setText(getString(R.string.email) + ":");
		TextView smsLabel = (TextView) findViewById(R.id.smsLabel);
		smsLabel.setText(getString(R.string.sms) + ":");
		
		// Without user override the check boxes are hidden and plain labels shown, so the
		// configured defaults cannot be changed; rows for receipts that are off are hidden.
		if(!userOverrideAllowed){
			emailCheckBox.setVisibility(View.GONE);
			emailLabel.setVisibility(View.VISIBLE);
			smsCheckBox.setVisibility(View.GONE);
			smsLabel.setVisibility(View.VISIBLE);
			if(!defaultSmsReceipt){
				findViewById(R.id.rowSms).setVisibility(View.GONE);
			}
			if(!defaultEmailReceipt){
				findViewById(R.id.rowEmail).setVisibility(View.GONE); 
			}
			// With both receipts off the whole sending section is hidden and setup stops before
			// defaults, listeners and pre-filled text.
			if(!defaultEmailReceipt && ! defaultSmsReceipt){
				findViewById(R.id.sendingOptionsLabel).setVisibility(View.GONE);
				return;
			}				
		}
		
		// Each text field is editable only while its check box is checked, both now and on later
		// toggles.
		emailCheckBox.setChecked(defaultEmailReceipt);
		emailEditText.setEnabled(emailCheckBox.isChecked());
		smsCheckBox.setChecked(defaultSmsReceipt);
		smsEditText.setEnabled(smsCheckBox.isChecked());
		
		emailCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				emailEditText.setEnabled(isChecked);
				
			}
		});
		smsCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				smsEditText.setEnabled(isChecked);
				
			}
		});

		// Default email and SMS text are filled only when the task has a client address, even if
		// the config points them at another field.
		if (task.getClientAddress() != null) {
			emailEditText.setText(getDefaultEmail());
			smsEditText.setText(getDefaultSmsNumber());
		}
	}

	/** Validates the inputs and starts the card transaction when bluetooth and network are available. */
	private void startTransaction() {
		// Bluetooth is checked first, then the network; either one missing stops here with only a
		// message.
		if (!isBluetoothEnabled()){
			Toast.makeText(PaymentTerminalActivity.this, R.string.title_bluetooth_disabled, Toast.LENGTH_LONG).show();
		}
		else {			
			if (isNetworkAvailable(this, true, R.string.noNetwork, null)) {
				// Marked as tried once the network check passes, even if validation then fails,
				// which affects the back-press result code.
				transactionTried = true;
				final List<String> invalidFieldLabel = new ArrayList<>();
				if (emailCheckBox.isChecked() && !GenericValidator.isEmail(emailEditText.getText().toString())) {
					invalidFieldLabel.add(getString(R.string.email));
				}
				if (smsCheckBox.isChecked() && !PhoneNumberUtils.isGlobalPhoneNumber(String.valueOf(smsEditText.getText()))) {
					invalidFieldLabel.add(getString(R.string.sms));
				}

				// One bad field uses the singular message; two are joined with the localized
				// "and", e.g. "Email and SMS".
				if (!invalidFieldLabel.isEmpty()) {
					if (invalidFieldLabel.size() == 1) {
						showMsgDialog(String.format(getString(R.string.invalidField), invalidFieldLabel.get(0)));
					} else {
						showMsgDialog(String.format(getString(R.string.invalidFields),
						StringUtils.join(invalidFieldLabel.iterator(), String.format(" %s ", getString(R.string.and)))));
					}
				} else {
					// The field holds two-decimal text from the initial format and the watcher, so
					// a zero amount arrives here as "0.00".
					final BigDecimal amount = new BigDecimal(amountEditText.getText().toString());
					if (CURRENCY_ZERO_STRING.equals(amount.toPlainString())) {
						Toast.makeText(PaymentTerminalActivity.this, R.string.dialogEnterAmount, Toast.LENGTH_LONG).show();
					} else {
						CardTransaction.Type transactionType;
						if(((CheckBox) findViewById(R.id.refundCheckBox)).isChecked()){
							transactionType = CardTransaction.Type.REFUND;
						}
						else{
							transactionType = CardTransaction.Type.SALE;
						}
						// Each transaction gets a new UID and carries the task UID, amount, both
						// receipt texts (even when unchecked), type and workflow step.
						PaymentTerminalManager.getInstance(PaymentTerminalActivity.this)
								.doTransaction(new CardTransaction(Utils.createUID(), task.getUID(), amount, emailEditText.getText().toString(),
										smsEditText.getText().toString(), transactionType, toStep));
					}
				}
			}
		}
	}

	/**
	 * Gets default email address
	 *
	 * @return String default email
	 */
	private String getDefaultEmail() {
		// The config property names a field as "entity.path"; with none set the client address
		// email is used.
		ModuleConfig config = dao.getModuleConfig("payment");
		// default to the client address email when no field is configured
		String receiptEmailField = (String) RecordsUtils.getPropertyValue(config, "receiptEmailField");

		if (receiptEmailField == null) {
			receiptEmailField = "tx.clientAddress.email";
		}
		// The two address emails are read directly, giving "" when the task has no such address.
		if (receiptEmailField.equals("tx.clientAddress.email")) {
			return task.getClientAddress() != null ? task.getClientAddress().getEmail() : "";
		}
		if (receiptEmailField.equals("tx.nodeAddress.email")) {
			return task.getNodeAddress() != null ? task.getNodeAddress().getEmail() : "";
		}
		return innerGetDefaultValue(receiptEmailField);
	}


	private String getDefaultSmsNumber() {
		ModuleConfig config = dao.getModuleConfig("payment");
		// default to the client address phone when no field is configured
		String receiptSmsField = (String) RecordsUtils.getPropertyValue(config, "receiptSMSField");

		if (receiptSmsField == null) {
			receiptSmsField = "tx.clientAddress.phone";
		}
		// Same lookup as for email, using the receiptSMSField property and the address phones.
		if (receiptSmsField.equals("tx.clientAddress.phone")) {
			return task.getClientAddress() != null ? task.getClientAddress().getPhone() : "";
		}
		if (receiptSmsField.equals("tx.nodeAddress.phone")) {
			return task.getNodeAddress() != null ? task.getNodeAddress().getPhone() : "";
		}
		return innerGetDefaultValue(receiptSmsField);
	}

    /**
     * Auxiliary method to the email and sms default value getters, retrieve the value from a record property.
     * */
    private String innerGetDefaultValue(String fieldTxt) {
        final Record record;
        // Splits off the entity name. Example: "client.email" reads property "email" of the record
        // loaded from the task's client ref, and "tx.foo.bar" reads "foo.bar" on the task itself.
        final String recordName = StringUtils.split(fieldTxt, ".")[0];
        fieldTxt = fieldTxt.substring(fieldTxt.indexOf('.') + 1);
        // Only tx, client and node are accepted; any other prefix throws IllegalArgumentException.
        switch (recordName) {
            case "tx":
                record = task;
                break;
            case "client":
                record = dao.get(task.getClientRef());
                break;
            case "node":
                record = dao.get(task.getNodeRef());
                break;
            default:
                throw new IllegalArgumentException("Illegal entity name: " + recordName);
        }
        // A record the dao cannot find gives "" rather than null.
        if (record != null) {
            return (String) RecordsUtils.getPropertyValue(record, fieldTxt);
        }
        return "";
    }

	/**
	 * Show the payment receipt generated after the payment. Receipt is shown
	 * in the print preview activity
	 *
	 * @param payment the payment to show
	 * @param receiptHtml the HTML representation of the receipt
	 * @param cardTransactionResponse the response of the payment achievement
	 */
	public void showReceipt(Payment payment, String receiptHtml, CardTransactionResponse cardTransactionResponse) {
		LOG.debug("showReceipt: " + (receiptHtml != null ? receiptHtml.length() : "null"));
		// A blank or null receipt opens nothing, so no request 8 result follows.
		if (!GenericValidator.isBlankOrNull(receiptHtml)) {
			final Intent showReceiptIntent = new Intent(this, PrintPreviewActivity.class);
			showReceiptIntent.putExtra("payment", payment);
			showReceiptIntent.putExtra("receiptHtml", receiptHtml);
			showReceiptIntent.putExtra("cardTransactionResponse", cardTransactionResponse);
			showReceiptIntent.putExtra("task", task);
			showReceiptIntent.putExtra("toStep", toStep);
			// Request code 8 routes the preview's result to the receipt handling in
			// onActivityResult.
			startActivityForResult(showReceiptIntent, 8);
		}
	}

    /**
     * Lets outside code change which result code a back press returns inside a workflow.
     */
    public void setTransactionTried(boolean transactionTried) {
        this.transactionTried = transactionTried;
    }

}
