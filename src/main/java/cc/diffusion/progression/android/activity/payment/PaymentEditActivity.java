/*
 * Lets the user create, edit or delete one payment of a task and returns the outcome to the
 * calling activity. onCreate reads the payment, task and workflow steps from the intent and fills
 * each field, either from the existing payment or, for a new one, from the task's amount due.
 * Edits mark the screen dirty. Saving through the floating button or the back-press prompt checks
 * the amount, copies the widgets into the payment with saveFields and returns it through
 * endActivity. Deletion only sets a flag for the caller. Payments that have a payment system, or
 * users for whom isMainHR is false, get mostly read-only fields.
 */
package cc.diffusion.progression.android.activity.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ActionMenuActivity;
import cc.diffusion.progression.android.activity.DirtyAware;
import cc.diffusion.progression.android.activity.component.DateTimePickerDialog;
import cc.diffusion.progression.android.activity.task.BaseTaskActivity;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.task.Payment;
import cc.diffusion.progression.ws.mobile.task.PaymentMode;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.GenericValidator;

/**
 * Edit screen for a single payment; it reports dirtiness through DirtyAware and supplies its menu
 * through ActionMenuActivity.
 */
public class PaymentEditActivity extends BaseTaskActivity implements DirtyAware, ActionMenuActivity {
    /**
     * Text the amount field shows for a zero amount, given the "%.2f" formatting with Locale.US
     * used throughout; isAmountValid compares against it.
     */
    private static final String CURRENCY_ZERO_STRING = "0.00";

    /**
     * Payment received through the intent and mutated in place by saveFields before being sent
     * back.
     */
    private Payment payment;
    private Spinner paymentModeSpinner;
    private CheckBox refundCheckBox;
    private EditText amountEditText;
    private WorkflowStep currentWorkflowStep;
    private WorkflowStep toStep;
    /**
     * Set only after the user confirms deletion; endActivity passes it to the caller.
     */
    private boolean deletePayment;
    private boolean isNewPayment;
    /**
     * True when there are unsaved edits; onBackPressed checks it to decide whether to ask about
     * saving.
     */
    private boolean dirtyPayment;
    /**
     * Set once the date picker has been shown; makes saveFields overwrite the payment datetime for
     * existing payments.
     */
    private boolean dirtyDate;
    /**
     * Lets the spinner's first selection callback, which comes from the initial selection, pass
     * without marking the screen dirty.
     */
    private boolean spinnerInitialized = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.payment_edit);
                setTitle(getString(R.string.payment));

                // The payment extra must be non-null even for a new payment, because
                // initPaymentModeField reads its payment mode ref unconditionally. The
                // isNewPayment extra must be present, since unboxing a null Boolean throws.
                payment = (Payment) getIntent().getSerializableExtra("payment");
                isNewPayment = (Boolean) getIntent().getSerializableExtra("isNewPayment");
                currentWorkflowStep = (WorkflowStep) getIntent().getSerializableExtra("workflowStep");
                toStep = (WorkflowStep) getIntent().getSerializableExtra("toStep");
                task = (Task) getIntent().getSerializableExtra("task");

                // For a new payment, the amount and refund fields read the task's item list, so it
                // is loaded here when the task arrives without one.
                if (task != null && task.getTaskItemList() == null) {
                        task.setTaskItemList(dao.getTaskItemList(task));
                }

                // Shared by the transaction number and note fields; any text change marks the
                // payment dirty.
                final TextWatcher textWatcher = new TextWatcher() {
                        @Override
                        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                                setDirty();
                        }

                        @Override
                        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                                // unused
                        }

                        @Override
                        public void afterTextChanged(final Editable s) {
                                // unused
                        }
                };

                initTransactionNumberField(textWatcher);
                initAmountField();
                initDatePickerField();
                initPaymentModeField();
                initNoteField(textWatcher);
                initRefundField();

                // Runs after every field is filled. A new payment starts dirty, so backing out
                // still offers to save it even if nothing was touched. An existing one starts
                // clean.
                setDirty(isNewPayment);
                addWhiteSpace((ViewGroup) findViewById(R.id.rootView));
        }

        private void initAmountField() {
                amountEditText = (EditText) findViewById(R.id.amount);
                final TextView lblAmount = (TextView) findViewById(R.id.lblAmount);
                lblAmount.setText(getText(R.string.amount) + ":");

                if (!isNewPayment) {
                        // Shows the absolute value; the sign lives in the refund checkbox instead,
                        // so -12.5 is shown as "12.50".
                        amountEditText.setText(String.format(Locale.US, "%.2f", Double.valueOf(Math.abs(payment.getAmount().doubleValue()))));
                        // The amount is editable only when the payment has no payment system and
                        // isMainHR is true.
                        amountEditText.setEnabled(GenericValidator.isBlankOrNull(payment.getPaymentSystem()) && isMainHR());
                } else {
                        // A new payment is pre-filled with the task's amount due, also without its
                        // sign.
                        amountEditText.setText(String.format(Locale.US, "%.2f", Double.valueOf(Math.abs(task.getTaskItemList().getAmountDue().doubleValue()))));
                }

                // Attached after the initial setText so that pre-filling neither reformats the
                // value nor marks the screen dirty.
                amountEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                                setDirty();
                        }

                        @Override
                        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                                // unused
                        }

                        @Override
                        public void afterTextChanged(final Editable s) {
                                final String text = s.toString();
                                // Detached during the rewrite and reattached after it; otherwise
                                // setText would call back into afterTextChanged again and again.
                                amountEditText.removeTextChangedListener(this);
                                // Digits only, read as cents
                                String val = text.replaceAll("[$,. ]", "");
                                if (val.isEmpty()) {
                                        val = "0";
                                }
                                // The stripped digits are read as cents. Typing 5 after "12.34"
                                // gives "12.345", then "12345", then 123.45. Deleting from "12.34"
                                // gives "12.3", then "123", then 1.23. An empty field becomes
                                // 0.00.
                                final BigDecimal result = new BigDecimal(val).setScale(2, BigDecimal.ROUND_FLOOR).divide(new BigDecimal(100), BigDecimal.ROUND_FLOOR);
                                final String newString = String.format(Locale.US, "%.2f", result);
                                amountEditText.setText(newString);
                                // Keeps the caret at the end so each new digit is appended to the
                                // cents.
                                amountEditText.setSelection(newString.length());
                                amountEditText.addTextChangedListener(this);
                        }
                });
                // A tap moves the caret back to the end, because the watcher rebuilds the value
                // from the whole digit string and edits in the middle would shift every digit.
                amountEditText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                                amountEditText.setSelection(amountEditText.getText().length());
                        }
                });
        }

        /**
         * The note is editable only when isMainHR is true. It is filled and watched for changes
         * only for an existing payment.
         */
        private void initNoteField(final TextWatcher textWatcher) {
                final TextView lblNote = (TextView) findViewById(R.id.lblNote);
                lblNote.setText(getText(R.string.note) + ":");
                final EditText note = (EditText) findViewById(R.id.note);
                note.setEnabled(isMainHR());
                if (!isNewPayment) {
                        note.setText(payment.getNote());
                        note.addTextChangedListener(textWatcher);
                }
        }

        private void initRefundField() {
                final TextView lblRefund = (TextView) findViewById(R.id.refundLabel);
                lblRefund.setText(getText(R.string.refund) + ":");
                refundCheckBox = (CheckBox) findViewById(R.id.refundCheckBox);
                // Because && binds tighter than ||, the box is checked when an existing payment is
                // a refund, or when a new payment's task has a negative amount due.
                if (!isNewPayment && payment.isRefund() || isNewPayment && task.getTaskItemList().hasNegativeAmountDue()) {
                        refundCheckBox.setChecked(true);
                }
                // Locked for existing payments that come from a payment system, and for everyone
                // when isMainHR is false.
                if (!isNewPayment && StringUtils.isNotEmpty(payment.getPaymentSystem()) || !isMainHR()) {
                        refundCheckBox.setEnabled(false);
                }
        }

        /**
         * The transaction number stays blank for a new payment. For an existing one it is hooked
         * to the dirty watcher only when it stays editable.
         */
        private void initTransactionNumberField(final TextWatcher textWatcher) {
                final TextView transactionNumberLabel = (TextView) findViewById(R.id.lblTransactionNumber);
                transactionNumberLabel.setText(getText(R.string.transactionNumber) + ":");
                final EditText transactionNumber = (EditText) findViewById(R.id.transactionNumber);
                if (!isNewPayment) {
                        transactionNumber.setText(payment.getTransactionNumber());
                        if (StringUtils.isNotEmpty(payment.getPaymentSystem()) || !isMainHR()) {
                                transactionNumber.setEnabled(false);
                        } else {
                                transactionNumber.addTextChangedListener(textWatcher);
                        }
                }
        }

        private void initPaymentModeField() {
                final TextView lblPaymentMode = (TextView) findViewById(R.id.lblPaymentMode);
                lblPaymentMode.setText(getText(R.string.paymentMode) + ":");
                paymentModeSpinner = (Spinner) findViewById(R.id.paymentMode);
                // The payment's current mode ref is passed when asking for the active modes, and
                // the adapter uses that list for display and selection.
                final List<PaymentMode> activePms = dao.getActivePaymentModes(payment.getPaymentModeRef());
                final ArrayAdapter<PaymentMode> paymentModeAdapter =
                        new ArrayAdapter<PaymentMode>(this, android.R.layout.simple_spinner_item, activePms);
                paymentModeSpinner.setAdapter(paymentModeAdapter);
                paymentModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                                // The first call comes from the selection made below, not from the
                                // user. It only flips the flag, and every later call marks the
                                // screen dirty.
                                if (spinnerInitialized) {
                                        setDirty();
                                } else {
                                        spinnerInitialized = true;
                                }
                        }

                        @Override
                        public void onNothingSelected(final AdapterView<?> parent) {
                                // unused
                        }
                });

                if (isNewPayment) {
                        paymentModeSpinner.setSelection(0);
                } else {
                        // Resolves the stored ref to a PaymentMode and selects it by its position
                        // in the adapter, which getPosition finds by equality.
                        final PaymentMode pm = (PaymentMode) dao.get(payment.getPaymentModeRef());
                        paymentModeSpinner.setSelection(paymentModeAdapter.getPosition(pm));
                        paymentModeSpinner.setEnabled(GenericValidator.isBlankOrNull(payment.getPaymentSystem()) && isMainHR());
                }
        }

        private void initDatePickerField() {
                final TextView lblDate = (TextView) findViewById(R.id.lblDate);
                lblDate.setText(getText(R.string.date) + ":");
                final Button buttonDate = (Button) findViewById(R.id.date);
                // Defaults to the current time for a new payment; for an existing one it is set to
                // the payment's datetime.
                final Calendar calendar = Calendar.getInstance();
                if (!isNewPayment) {
                        buttonDate.setText(Utils.DATETIME_FORMAT.format(payment.getDatetime()));
                        calendar.setTime(payment.getDatetime());
                        buttonDate.setEnabled(GenericValidator.isBlankOrNull(payment.getPaymentSystem()) && isMainHR());
                } else {
                        buttonDate.setText(Utils.DATETIME_FORMAT.format(calendar.getTimeInMillis()));
                }

                // The Calendar stays on the button's tag, and saveFields reads it back from the
                // same tag, so the button carries the chosen date from the picker to the save.
                buttonDate.setTag(R.integer.datetime_value, calendar);
                // Set listener on the button
                buttonDate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                                final DateTimePickerDialog picker = new DateTimePickerDialog(PaymentEditActivity.this, buttonDate);
                                v.setTag(R.integer.picker, picker);
                                setPickerButton((Button) v);
                                picker.setOnShowListener(new DialogInterface.OnShowListener() {
                                        @Override
                                        public void onShow(final DialogInterface dialog) {
                                                v.setTag(R.integer.picker, dialog);
                                                setPickerButton((Button) v);
                                                // Set when the picker is shown, not when a date is
                                                // confirmed, so opening the picker is enough for
                                                // saveFields to copy the tagged Calendar. It does
                                                // not touch dirtyPayment.
                                                dirtyDate = true;
                                        }
                                });
                                picker.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(final DialogInterface dialog) {
                                                // Clears the dialog reference from the button and
                                                // from the base activity once the picker closes.
                                                v.setTag(R.integer.picker, null);
                                                setPickerButton(null);
                                        }
                                });
                                picker.show();
                        }
                });
        }

        /**
         * Shared by the save and delete paths. It always reports RESULT_OK, and the caller uses
         * the deletePayment and isNewPayment extras to decide what to do with the returned
         * payment.
         */
        private void endActivity() {
                final Intent intent = new Intent();
                intent.putExtra("payment", payment);
                intent.putExtra("isNewPayment", isNewPayment);
                intent.putExtra("deletePayment", deletePayment);
                intent.putExtra("toStep", toStep);
                setResult(Activity.RESULT_OK, intent);
                finish();
        }

        /**
         * Payments from a payment system always pass, since their amount cannot be edited.
         * Otherwise only the exact text "0.00" fails, which is what the watcher produces for an
         * empty or zero entry.
         */
        private boolean isAmountValid() {
                if (!isNewPayment && StringUtils.isNotEmpty(payment.getPaymentSystem())) {
                        return true;
                }
                final EditText amountET = (EditText) findViewById(R.id.amount);
                final String amount = amountET.getText().toString();
                return !CURRENCY_ZERO_STRING.equals(amount);
        }

        /**
         * Copies every widget into the payment. The amount text is always unsigned, so a checked
         * refund box turns "12.50" into -12.50. The datetime is written only for new payments or
         * after the picker was opened. The mode ref is built from the spinner's selected item.
         */
        private void saveFields() {
                final EditText amountET = (EditText) findViewById(R.id.amount);
                if (refundCheckBox.isChecked()) {
                        payment.setAmount(new BigDecimal("-" + amountET.getText()));
                } else {
                        payment.setAmount(new BigDecimal(amountET.getText().toString()));
                }
                final EditText noteET = (EditText) findViewById(R.id.note);
                payment.setNote(noteET.getText().toString());

                final EditText transactionNumberET = (EditText) findViewById(R.id.transactionNumber);
                payment.setTransactionNumber(transactionNumberET.getText().toString());

                if (dirtyDate || isNewPayment) {
                        final Button buttonDate = (Button) findViewById(R.id.date);
                        final Calendar calendar = (Calendar) buttonDate.getTag(R.integer.datetime_value);
                        payment.setDatetime(calendar.getTime());
                }

                final Spinner paymentModeSpinner = (Spinner) findViewById(R.id.paymentMode);
                payment.setPaymentModeRef(RecordsUtils.createRecordRef((PaymentMode) paymentModeSpinner.getSelectedItem()));
        }

        /**
         * The dialog cannot be cancelled, so the user must answer. Both buttons share one
         * listener, which tells them apart by the which argument.
         */
        private void buildYesNoDialog(final String message, final DialogInterface.OnClickListener dialogClickListener) {
                final AlertDialog.Builder deletePaymentBuilder = new AlertDialog.Builder(this);
                deletePaymentBuilder.setCancelable(false);
                deletePaymentBuilder.setMessage(message);
                deletePaymentBuilder.setPositiveButton(R.string.yes, dialogClickListener);
                deletePaymentBuilder.setNegativeButton(R.string.no, dialogClickListener);
                deletePaymentBuilder.show();
        }

        /**
         * Gives the save button one color entry and a white save icon. It is wired only when the
         * user has both update and create permission on payments and isMainHR is true; otherwise
         * it is hidden. A zero amount shows a blocking dialog instead of saving.
         */
        @Override
        protected void setupActionButton() {
                final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
                final ColorStateList csl = new ColorStateList(new int[][]{
                        {0}}
                        ,
                        new int[]{getResources().getColor(R.color.plive)}
                );
                fab.setBackgroundTintList(csl);
                fab.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_save).color(Color.WHITE));
                if (dao.hasEntityPermission("payment", CRUDPermission.update)
                        && dao.hasEntityPermission("payment", CRUDPermission.create) && isMainHR()) {
                        fab.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View view) {
                                        if (!isAmountValid()) {
                                                new AlertDialog.Builder(PaymentEditActivity.this)
                                                        .setCancelable(false)
                                                        .setMessage(R.string.dialogEnterAmount)
                                                        .setPositiveButton("OK", null)
                                                        .show();
                                        } else {
                                                saveFields();
                                                endActivity();
                                        }
                                }
                        });
                } else {
                        fab.hide();
                }
        }

        /**
         * The delete item shows only for an existing payment with no payment system, when the user
         * has delete permission and isMainHR is true.
         */
        @Override
        public boolean onCreateOptionsMenu(final Menu menu) {
                super.onCreateOptionsMenu(menu);

                final MenuItem deletePaymentMI = menu.findItem(R.id.deletePayment);
                deletePaymentMI.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_trash)
                        .actionBarSize()
                        .color(Color.WHITE));
                deletePaymentMI.setVisible(!isNewPayment && GenericValidator.isBlankOrNull(payment.getPaymentSystem())
                                && dao.hasEntityPermission("payment", CRUDPermission.delete)
                                && isMainHR());

                return true;
        }

        /**
         * Deleting asks for confirmation first. Yes sets deletePayment and returns the payment to
         * the caller, and No leaves the screen unchanged.
         */
        @Override
        public boolean onOptionsItemSelected(final MenuItem item) {
                switch (item.getItemId()) {
                        case R.id.deletePayment:
                                final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int which) {
                                                switch (which) {
                                                        case DialogInterface.BUTTON_POSITIVE:
                                                                deletePayment = true;
                                                                endActivity();
                                                                break;

                                                        case DialogInterface.BUTTON_NEGATIVE:
                                                                break;
                                                }
                                        }
                                };
                                buildYesNoDialog(getString(R.string.deletePaymentPrompt), dialogClickListener);
                                return true;
                        default:
                                return super.onOptionsItemSelected(item);
                }
        }

        /**
         * With unsaved edits and the same permissions the save button needs, leaving asks whether
         * to save. Yes saves only if the amount is valid and otherwise shows a toast and stays on
         * the screen. No leaves without saving. Without edits or permissions, the screen closes
         * directly.
         */
        @Override
        public void onBackPressed() {
                if (dirtyPayment && dao.hasEntityPermission("payment", CRUDPermission.update)
                        && dao.hasEntityPermission("payment", CRUDPermission.create) && isMainHR()) {
                        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                        switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                        if (!isAmountValid()) {
                                                                showMandatoryFieldToast();
                                                        } else {
                                                                saveFields();
                                                                endActivity();
                                                        }
                                                        break;

                                                case DialogInterface.BUTTON_NEGATIVE:
                                                        PaymentEditActivity.super.onBackPressed();
                                                        break;
                                        }
                                }
                        };
                        buildYesNoDialog(getString(R.string.saveChanges), dialogClickListener);
                } else {
                        super.onBackPressed();
                }
        }

        /**
         * Fills the amount label into the mandatory-field message and shows it as a long toast.
         */
        private void showMandatoryFieldToast() {
                final String message = String.format(getString(R.string.fieldMandatory), getString(R.string.amount));
                Toast.makeText(PaymentEditActivity.this, message, Toast.LENGTH_LONG).show();
        }

        /**
         * Reports dirtyPayment only; the dirtyDate flag is not included.
         */
        @Override
        public boolean isDirty() {
                return dirtyPayment;
        }

        @Override
        public void setDirty() {
                setDirty(true);
        }

        @Override
        public void setDirty(final boolean dirty) {
                dirtyPayment = dirty;
        }

        @Override
        public int getMenuId() {
                return R.menu.payment_edit;
        }
}
