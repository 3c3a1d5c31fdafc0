/*
 * Shows a task's payments as a date-sorted table with totals, and lets the user add, edit or
 * delete them through PaymentEditActivity. The task, workflow step, payment list, pending command
 * list and deleted-payment list arrive as intent extras. Each accepted edit changes those lists,
 * appends a create, update or delete record command, recomputes the totals on the task's item list
 * and redraws the table. Nothing is sent from here: saving, or confirming on back, returns all the
 * lists and the item list to the caller as the activity result.
 */
package cc.diffusion.progression.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.payment.PaymentEditActivity;
import cc.diffusion.progression.android.activity.task.BaseTaskActivity;
import cc.diffusion.progression.android.command.mobile.BaseCommand;
import cc.diffusion.progression.android.command.mobile.CreateRecordCommand;
import cc.diffusion.progression.android.command.mobile.DeleteRecordCommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordCommand;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.task.Payment;
import cc.diffusion.progression.ws.mobile.task.PaymentMode;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskItemList;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.validator.GenericValidator;

public class PaymentListActivity extends BaseTaskActivity implements
		DirtyAware, ActionMenuActivity {
	private ArrayList<Payment> payments;
	/**
	 * Record commands queued in the order edits are accepted; the caller receives them back and
	 * applies them.
	 */
	private ArrayList<BaseCommand> commands;

	private WorkflowStep currentWorkflowStep;

	/**
	 * Set by any accepted edit result and never cleared here; it decides whether back asks to
	 * save.
	 */
	private boolean dirty;

	private TableRow amountDueLine;
	private TableRow totalPaymentsLine;
	private FloatingActionButton fab;
	/**
	 * Payments removed during this session, returned to the caller next to the delete commands.
	 */
	private ArrayList<Payment> deletedPayments;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.payment_list);

		getExtras();
		initView();
	}

	@SuppressWarnings("unchecked")
	private void getExtras() {
		// Keys must match the extras the caller puts; the three lists are used in place and handed
		// back unchanged in identity by endActivity.
		task = (Task) getIntent().getSerializableExtra("task");
		currentWorkflowStep = (WorkflowStep) getIntent().getSerializableExtra(
				"currentStep");
		payments = (ArrayList<Payment>) getIntent().getSerializableExtra(
				"payments");
		commands = (ArrayList<BaseCommand>) getIntent().getSerializableExtra(
				"commands");
		deletedPayments = (ArrayList<Payment>) getIntent().getSerializableExtra(
				"deletedPayments");
	}

	private void initView() {
		setTitle(Utils.getTaskTxListNumber(dao, task, this));

		fillList(payments);
		showTotals(true);
	}

	/**
	 * Rebuilds the whole table from scratch. The sort reorders the passed list in place, so the
	 * payments field stays date ordered. A null list leaves the table empty.
	 */
	private void fillList(List<Payment> payments) {
		TableLayout paymentListTableLayout = (TableLayout) findViewById(R.id.paymentList);
		paymentListTableLayout.removeAllViews(); // Clear existing lines before refilling

		if (payments != null) {
			Collections.sort(payments, new Comparator<Payment>() {
				public int compare(Payment lhs, Payment rhs) {
					return lhs.compareToByDate(rhs);
				}
			});

			boolean showReceipt = false;

			for (final Payment payment : payments) {
				final TableRow paymentLine = createPaymentLineFromPayment(payment);
				
				// Rows without a receipt hide their button as INVISIBLE, not GONE, so column 0
				// keeps its width unless it is collapsed below.
				if (paymentLine.findViewById(R.id.showReceipt).getVisibility() == View.VISIBLE) {
					showReceipt = true;
				}

				paymentLine.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Permission is checked at click time, so rows stay clickable but do
						// nothing without update rights.
						if (dao.hasEntityPermission("payment", CRUDPermission.update)) {
							startPaymentEditActivity(payment, false);
						}
					}
				});

				addPaymentLineToTable(paymentListTableLayout, paymentLine);
			}
			
			// Collapses the receipt column only when no row has a receipt. With one receipt among
			// three payments, the column stays visible.
			if (!showReceipt) {
				paymentListTableLayout.setColumnCollapsed(0, true); 
			}
		}
	}

	private TableRow createPaymentLineFromPayment(final Payment payment) {
		final TableRow paymentLine = (TableRow) getLayoutInflater().inflate(
				R.layout.payment_list_line, null);
		((TextView) paymentLine.findViewById(R.id.datetime))
				.setText(new SimpleDateFormat("yyyy-MM-dd").format(payment
						.getDatetime()));
		((TextView) paymentLine.findViewById(R.id.mode))
				.setText(((PaymentMode) dao.get(payment
						.getPaymentModeRef())).getLabel());
		((TextView) paymentLine.findViewById(R.id.note)).setText(payment
				.getNote());
		TextView amount = ((TextView) paymentLine.findViewById(R.id.amount));
		amount.setText(String.valueOf(Utils.CURRENCY_FORMAT.format(payment
				.getAmount().doubleValue())));
		
		// A receipt is offered only when stored HTML exists for this payment's UID; blank or null
		// HTML hides the button.
		final String receiptHtml = dao.getPaymentReceiptHtml(payment.getUID());
		final ImageButton imageButton = (ImageButton) paymentLine.findViewById(R.id.showReceipt);
		if (!GenericValidator.isBlankOrNull(receiptHtml)) {
			imageButton.setImageDrawable(new IconDrawable(this,
					FontAwesomeIcons.fa_file_text_o)
					.color(Utils.getDefaultColor(this)).actionBarSize());
			imageButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(PaymentListActivity.this, PrintPreviewActivity.class);
					intent.putExtra("payment", payment);
					intent.putExtra("receiptHtml", receiptHtml);
					startActivity(intent);
				}
			});
		} else {
			imageButton.setVisibility(View.INVISIBLE);
		}
		
		return paymentLine;
	}

	/**
	 * Puts a 2-pixel ruler spanning the four columns before every line except the first, so three
	 * payments give two rulers.
	 */
	private void addPaymentLineToTable(TableLayout paymentTable,
			final TableRow paymentLine) {
		if (paymentTable.getChildCount() > 0) {
			View ruler = new View(this);
			ruler.setBackgroundColor(Utils.getDefaultColor(this));
			TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 2);
			layoutParams.span = 4;
			paymentTable.addView(ruler, layoutParams);
		}
		paymentTable.addView(paymentLine);
	}

	private void startPaymentEditActivity(final Payment payment,
			boolean isNewPayment) {
		final Intent openEdit;
		openEdit = new Intent(this, PaymentEditActivity.class);

		openEdit.putExtra("payment", payment);
		openEdit.putExtra("task", task);
		openEdit.putExtra("isNewPayment", isNewPayment);
		openEdit.putExtra("workflowStep", currentWorkflowStep);
		// Request code 7 is not checked in onActivityResult, which treats every result as coming
		// from the payment editor.
		startActivityForResult(openEdit, 7);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result changes data; data is read only inside this branch, and the list is
		// redrawn in every case.
		if (resultCode == Activity.RESULT_OK) {
			setDirty();
			
			final Payment editedPayment = (Payment) data.getExtras()
					.getSerializable("payment");

			if (data.getBooleanExtra("isNewPayment", false)) {
				payments.add(editedPayment);
				commands.add(new CreateRecordCommand(editedPayment, RecordsUtils
						.createRecordRef(task)));
			} else if (data.getBooleanExtra("deletePayment", false)) {
				// Removal matches by Payment equality against the deserialized copy coming back
				// from the editor.
				payments.remove(editedPayment);
				deletedPayments.add(editedPayment);
				commands.add(new DeleteRecordCommand(RecordsUtils
						.createRecordRef(editedPayment)));
			} else {
				// The edited copy replaces the old entry at the end of the list; the sort in
				// fillList restores date order.
				payments.remove(editedPayment);
				payments.add(editedPayment);

				commands.add(new UpdateRecordCommand(editedPayment, RecordsUtils
						.createRecordRef(task)));
			}

			updateTotals();

			// Re-evaluated because the new amount due can show or hide the add button.
			setupActionButton();

		}
		fillList(payments);
	}

	/**
	 * Amount due is the item list total minus the sum of all payments. Example: total 100 with
	 * payments 30 and 20.5 gives total payments 50.5 and amount due 49.5. Both values are written
	 * onto the task's item list, which endActivity returns.
	 */
	private void updateTotals() {
		TaskItemList taskItemList = task.getTaskItemList();
		BigDecimal amountDue = taskItemList.getTotal();

		BigDecimal totalPayments = new BigDecimal("0");
		for (Payment payment : payments) {
			totalPayments = totalPayments.add(payment.getAmount());
		}
		amountDue = amountDue.subtract(totalPayments);

		taskItemList.setTotalPayments(totalPayments);
		taskItemList.setAmountDue(amountDue);

		showTotals(false);
	}

	private void showTotals(boolean init) {
		TableLayout tableLayout = (TableLayout) findViewById(R.id.paymentsTotalsList);
		// Created on every call but added to the layout only when the rows are first built.
		View ruler = new View(this);

		// The first call builds a spacer, a ruler, the totals ruler layout and the total-payments
		// row; later calls only refresh the text of the existing rows.
		if (init || totalPaymentsLine == null) {
			View emptyLine = new View(this);
			tableLayout.addView(emptyLine, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
			tableLayout.addView(ruler, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 2));
			tableLayout.addView(getLayoutInflater().inflate(R.layout.payment_list_totals_ruler, null));

			totalPaymentsLine = (TableRow) getLayoutInflater().inflate(
					R.layout.task_item_list_total, null);
			tableLayout.addView(totalPaymentsLine);
		}
		setTotalPaymentsLineText();

		// The balance row is added after the total-payments row, so it appears below it.
		if (init || amountDueLine == null) {
			amountDueLine = (TableRow) getLayoutInflater().inflate(
					R.layout.task_item_list_total, null);
			tableLayout.addView(amountDueLine);
		}
		setAmountDueLineText();
	}

	/**
	 * Any string that does not parse as a double is shown as zero; "12.50" formats as currency,
	 * "abc" formats as 0.
	 */
	private String formatCurrency(String number) {
		if (GenericValidator.isDouble(number)) {
			return Utils.CURRENCY_FORMAT.format(new BigDecimal(number));
		} else {
			return Utils.CURRENCY_FORMAT.format(0L);
		}
	}

	private void setAmountDueLineText() {
		TextView descriptionView = (TextView) amountDueLine
				.findViewById(R.id.description);
		descriptionView.setText(getText(R.string.balance) + ":");

		TextView totalView = (TextView) amountDueLine
				.findViewById(R.id.total);
		// Rounds half up to two decimals before formatting, so 10.005 shows as 10.01. A missing
		// amount due, or a missing list, shows zero.
		if (payments != null
				&& task.getTaskItemList().getAmountDue() != null) {
			totalView.setText(formatCurrency(String.valueOf(task.getTaskItemList()
					.getAmountDue().setScale(2, BigDecimal.ROUND_HALF_UP))));
		} else {
			totalView.setText(formatCurrency("0"));
		}
	}

	private void setTotalPaymentsLineText() {
		TextView descriptionView = (TextView) totalPaymentsLine
				.findViewById(R.id.description);
		descriptionView.setText(getText(R.string.totalPayments) + ":");

		TextView totalView = (TextView) totalPaymentsLine
				.findViewById(R.id.total);
		// Same rounding and zero fallback as the balance row, applied to total payments.
		if (payments != null
				&& task.getTaskItemList().getTotalPayments() != null) {
			totalView.setText(formatCurrency(String.valueOf(task.getTaskItemList()
					.getTotalPayments().setScale(2, BigDecimal.ROUND_HALF_UP))));
		} else {
			totalView.setText(formatCurrency("0"));
		}
	}
	
	@Override
	protected void setupActionButton() {
		fab = (FloatingActionButton) findViewById(R.id.fabView);
		fab.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{0}}, new int[]{getResources().getColor(R.color.plive)}));
		fab.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_plus).color(Color.WHITE));
		// Adding is allowed only with create permission, a remaining amount due and isMainHR;
		// otherwise the button is hidden.
		if (dao.hasEntityPermission("payment", CRUDPermission.create) && task.getTaskItemList().hasAmountDue()
				&& isMainHR()) {
			fab.setVisibility(View.VISIBLE);
			fab.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// A new payment gets a random UUID and matching created and updated timestamps
					// before the editor sees it.
					final Payment newPayment = new Payment();
					newPayment.setCreated(new Date(System.currentTimeMillis()));
					newPayment.setUpdated(newPayment.getCreated());
					newPayment.setUID(UUID.randomUUID().toString());
					startPaymentEditActivity(newPayment, true);
				}
			});
		} else {
			fab.setVisibility(View.INVISIBLE);
		}
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty() {
		setDirty(true);
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;

	}

	public int getMenuId() {
		return R.menu.payment_list;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem saveMenuItem = menu.findItem(R.id.savePayments);
		saveMenuItem.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_save)
				.actionBarSize().color(Color.WHITE));

		// Saving needs update permission and isMainHR; without them the edits can only leave
		// through the back dialog.
		saveMenuItem.setVisible(dao.hasEntityPermission("payment",
				CRUDPermission.update) && isMainHR());

		return true;
	}

	/**
	 * Handle back button. Display a request for user interaction if some
	 * modifications have been made.
	 */
	@Override
	public void onBackPressed() {
		final DialogInterface.OnClickListener dialogClickListener;

		// Without any accepted edit, back leaves at once and no result is set here.
		if (dirty) {
			dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						endActivity();
					case DialogInterface.BUTTON_NEGATIVE:
						PaymentListActivity.super.onBackPressed();
						break;
					}
				}
			};

			// The dialog cannot be cancelled, so the user must choose yes or no.
			buildYesNoDialog(getString(R.string.saveChanges),
					dialogClickListener);
		} else {
			super.onBackPressed();
		}
	}

	private void buildYesNoDialog(String message, DialogInterface.OnClickListener yesNoListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setMessage(message);

		builder.setPositiveButton(R.string.yes, yesNoListener);
		builder.setNegativeButton(R.string.no, yesNoListener);

		builder.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean wasDisplayed;
		switch (item.getItemId()) {
		// Save returns the lists even when nothing changed.
		case R.id.savePayments:
			endActivity();
			wasDisplayed = true;
			break;
		default:
			wasDisplayed = super.onOptionsItemSelected(item);
			break;
		}

		return wasDisplayed;
	}

	/**
	 * Hands back the same list objects received as extras, along with the item list whose totals
	 * updateTotals changed, and closes with RESULT_OK.
	 */
	private void endActivity() {
		final Intent results = new Intent();
		results.putExtra("payments", payments);
		results.putExtra("commands", commands);
		results.putExtra("deletedPayments", deletedPayments);
		results.putExtra("itemlist", task
				.getTaskItemList());
		setResult(RESULT_OK, results);

		finish();
	}
}
