package cc.diffusion.progression.android.activity.task;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.PaymentListActivity;
import cc.diffusion.progression.android.activity.ProductPickerActivity;
import cc.diffusion.progression.android.activity.component.CreateItemDialog;
import cc.diffusion.progression.android.activity.payment.PaymentTerminalActivity;
import cc.diffusion.progression.android.command.mobile.BaseCommand;
import cc.diffusion.progression.android.command.mobile.CreateRecordCommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordCommand;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.product.ProductCategory;
import cc.diffusion.progression.ws.mobile.task.Payment;
import cc.diffusion.progression.ws.mobile.task.TaskItem;
import cc.diffusion.progression.ws.mobile.task.TaskItemList;
import cc.diffusion.progression.ws.mobile.task.TaskItemType;
import cc.diffusion.progression.ws.mobile.task.TaskType;
import cc.diffusion.progression.ws.mobile.task.TaxAmount;
import cc.diffusion.progression.ws.mobile.tax.Tax;
import cc.diffusion.progression.ws.mobile.tax.TaxConfig;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Item list of one task (extra "txUID"): lines, taxes and totals. Lines are added or edited in
 * TaskItemEditActivity, which returns the whole updated list; payments go through
 * PaymentListActivity or the card terminal. Saving stores the list and queues it for the server.
 */
public class TaskItemListActivity extends BaseTaskActivity {

	/**
	 * Columns of the task_item_list_line rows (the confirmation buttons) collapsed on narrow
	 * layouts.
	 */
	public static final int[] COLUMNS_TO_HIDE = {0, 2};

	private static final int MENU_PAYMENTS = 300;
	private static final int MENU_CARD_PAYMENT = 301;
	private static final int MENU_SAVE = 302;

	private TaskType taskType;
	private WorkflowStep currentStep;
	private boolean dirty;
	private boolean newList;
	private ArrayList<Payment> payments;
	private ArrayList<ProductCategory> productCategories;
	private List<Object> previousSearchResultRaw;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_item_list);

		task = dao.getTask(getIntent().getStringExtra("txUID"));
		if (task == null) {
			finish();
			return;
		}
		taskType = dao.getTaskType(task.getTypeRef().getId());
		currentStep = dao.getWorkflowStep(task.getCurrentState().getWorkflowStepRef());
		task.setTaskItemList(dao.getTaskItemList(task));
		newList = task.getTaskItemList() == null;
		if (newList) {
			task.setTaskItemList(new TaskItemList());
		}
		if (task.getTaskItemList().getTaskItems() == null) {
			task.getTaskItemList().setTaskItems(new ArrayOfRecord());
		}
		payments = loadPayments();
		setTitle(Utils.getTaskTxListNumber(dao, task, this));
		fillList();
	}

	/** The dao gives null when the task has no payment. */
	private ArrayList<Payment> loadPayments() {
		ArrayList<Payment> list = dao.getPaymentsForTask(task.getUID());
		return list != null ? list : new ArrayList<Payment>();
	}

	private boolean isEditable() {
		return isMainHR() && currentStep.getLogicId() < 600;
	}

	private void fillList() {
		TableLayout table = (TableLayout) findViewById(R.id.list);
		table.removeAllViews();
		NumberFormat qtyFormat = NumberFormat.getInstance(Locale.US);
		qtyFormat.setGroupingUsed(false);

		for (Record record : task.getTaskItemList().getTaskItems().getRecord()) {
			final TaskItem item = (TaskItem) record;
			TableRow line = (TableRow) getLayoutInflater().inflate(R.layout.activity_task_item_list_line, null);
			((TextView) line.findViewById(R.id.qty)).setText(qtyFormat.format(item.getQuantity()));
			((TextView) line.findViewById(R.id.description)).setText(item.getLabel());
			((TextView) line.findViewById(R.id.total)).setText(format(item.getTotal()));
			line.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isEditable() && item.isEditAllowed(CRUDPermission.update, dao)) {
						startItemEdit(item, null, 0);
					}
				}
			});
			table.addView(line);
		}

		TableLayout totals = (TableLayout) findViewById(R.id.totals);
		totals.removeAllViews();
		TaskItemList list = task.getTaskItemList();
		addTotal(totals, getString(R.string.itemsSubTotal), list.getSubTotal());
		if (list.getTaxAmounts() != null) {
			for (Record record : list.getTaxAmounts().getRecord()) {
				TaxAmount taxAmount = (TaxAmount) record;
				Tax tax = (Tax) dao.get(taxAmount.getTaxRef());
				addTotal(totals, tax != null ? tax.getLabel() : taxAmount.getTaxRef().getLabel(), taxAmount.getAmount());
			}
		}
		addTotal(totals, getString(R.string.itemsTotal), list.getTotal());
		if (list.getTotalPayments() != null) {
			addTotal(totals, getString(R.string.totalPayments), list.getTotalPayments());
			addTotal(totals, getString(R.string.balance), list.getAmountDue());
		}
	}

	private void addTotal(TableLayout totals, String label, BigDecimal amount) {
		TableRow line = (TableRow) getLayoutInflater().inflate(R.layout.task_item_list_total, null);
		((TextView) line.findViewById(R.id.description)).setText(label + ":");
		((TextView) line.findViewById(R.id.total)).setText(format(amount));
		totals.addView(line);
	}

	private String format(BigDecimal amount) {
		return Utils.CURRENCY_FORMAT.format(amount == null ? BigDecimal.ZERO : amount);
	}

	@Override
	protected void setupActionButton() {
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.plive)));
		fab.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_plus).color(Color.WHITE));
		if (!isEditable() || !new TaskItem().isEditAllowed(CRUDPermission.create, dao)) {
			fab.hide();
			return;
		}
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new CreateItemDialog(TaskItemListActivity.this, mobileConf.createNoTypeItem, dao.getCreatableTaskItemType(),
						new CreateItemDialog.OnTypeSelectedListener() {
							@Override
							public void onClick(CreateItemDialog caller, TaskItemType taskItemType) {
								caller.dismiss();
								startItemEdit(new TaskItem(), taskItemType, 0);
							}
						}).show();
			}
		});
	}

	/**
	 * Opens the item editor on a new item with the product picker first (editor request code 8).
	 * The categories and results of the previous search are passed back to the picker.
	 */
	public void startProductSearch(ArrayList<ProductCategory> categories, List<Object> searchResultRaw) {
		if (categories != null) {
			productCategories = categories;
		}
		if (searchResultRaw != null) {
			previousSearchResultRaw = searchResultRaw;
		}
		startItemEdit(new TaskItem(), null, PRODUCT_SEARCH);
	}

	private void startItemEdit(TaskItem item, TaskItemType taskItemType, int requestCode) {
		Intent intent = new Intent(this, TaskItemEditActivity.class);
		intent.putExtra("taskItem", item);
		intent.putExtra("taskItemType", taskItemType);
		intent.putExtra("task", task);
		intent.putExtra("taskType", taskType);
		intent.putExtra("requestCode", requestCode);
		intent.putExtra("productCategories", productCategories);
		intent.putExtra(ProductPickerActivity.INTENT_PREVIOUS_SEARCH_RESULT_RAW, (Serializable) previousSearchResultRaw);
		startActivityForResult(intent, TASK_ITEM);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data == null) {
			return;
		}
		switch (requestCode) {
			case TASK_ITEM:
				// 1 added, 2 updated, 4 deleted: the editor returns the whole list.
				if (resultCode == RESULT_FIRST_USER || resultCode == RESULT_FIRST_USER + 1 || resultCode == DELETE) {
					task.setTaskItemList((TaskItemList) data.getSerializableExtra("taskItemList"));
					task.getTaskItemList().recomputeTotals(dao, (TaxConfig) dao.get(task.getTaxConfigRef()));
					productCategories = (ArrayList<ProductCategory>) data.getSerializableExtra("productCategories");
					previousSearchResultRaw = (List<Object>) data.getSerializableExtra(ProductPickerActivity.INTENT_PREVIOUS_SEARCH_RESULT_RAW);
					dirty = true;
					fillList();
				}
				break;
			case PAYMENTS:
				if (resultCode == RESULT_OK) {
					savePayments(data);
				}
				break;
			case PAYMENT_TERMINAL:
				// The terminal screen already stored and queued the payment.
				payments = loadPayments();
				updatePaymentTotals();
				break;
		}
	}

	/**
	 * Result of PaymentListActivity: stores the payments and queues their commands now.
	 */
	private void savePayments(Intent data) {
		payments = (ArrayList<Payment>) data.getSerializableExtra("payments");
		ArrayList<BaseCommand> commands = (ArrayList<BaseCommand>) data.getSerializableExtra("commands");
		ArrayList<Payment> deletedPayments = (ArrayList<Payment>) data.getSerializableExtra("deletedPayments");
		dao.savePayments(payments, task.getUID());
		for (Payment payment : deletedPayments) {
			dao.remove(RecordsUtils.createRecordRef(payment));
		}
		for (BaseCommand command : commands) {
			dao.queueCommand(this, progressionServiceConnection, command, task.getUID(), true);
		}
		updatePaymentTotals();
	}

	private void updatePaymentTotals() {
		BigDecimal totalPayments = BigDecimal.ZERO;
		for (Payment payment : payments) {
			totalPayments = totalPayments.add(payment.getAmount());
		}
		TaskItemList list = task.getTaskItemList();
		list.setTotalPayments(totalPayments);
		list.recomputeAmountDue();
		if (!newList) {
			dao.updateTaskItemListPaymentsTotals(task, list.getAmountDue(), totalPayments);
		}
		fillList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (task == null) {
			return true;
		}
		if (isPaymentModuleActive()) {
			menu.add(Menu.NONE, MENU_PAYMENTS, MENU_PAYMENTS, R.string.payment);
			if (isCardPaymentActive() && isMainHR()) {
				menu.add(Menu.NONE, MENU_CARD_PAYMENT, MENU_CARD_PAYMENT, R.string.cardPayment);
			}
		}
		if (isEditable()) {
			menu.add(Menu.NONE, MENU_SAVE, MENU_SAVE, R.string.save)
					.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_save).actionBarSize().color(Color.WHITE))
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case MENU_PAYMENTS:
				intent = new Intent(this, PaymentListActivity.class);
				intent.putExtra("task", task);
				intent.putExtra("currentStep", currentStep);
				intent.putExtra("payments", payments);
				intent.putExtra("commands", new ArrayList<BaseCommand>());
				intent.putExtra("deletedPayments", new ArrayList<Payment>());
				startActivityForResult(intent, PAYMENTS);
				return true;
			case MENU_CARD_PAYMENT:
				intent = new Intent(this, PaymentTerminalActivity.class);
				intent.putExtra("itemList", task.getTaskItemList());
				intent.putExtra("task", task);
				startActivityForResult(intent, PAYMENT_TERMINAL);
				return true;
			case MENU_SAVE:
				save();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Stores the list locally and queues it: created on the server the first time, updated after.
	 */
	private void save() {
		if (dirty) {
			RecordRef taskRef = RecordsUtils.createRecordRef(task);
			dao.saveTaskItemList(task, task.getTaskItemList());
			dao.queueCommand(this, progressionServiceConnection, newList
					? new CreateRecordCommand(task.getTaskItemList(), taskRef)
					: new UpdateRecordCommand(task.getTaskItemList(), taskRef), task.getUID(), true);
			dirty = false;
			newList = false;
		}
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onBackPressed() {
		if (!dirty) {
			super.onBackPressed();
			return;
		}
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					save();
				} else if (which == DialogInterface.BUTTON_NEUTRAL) {
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		};
		new AlertDialog.Builder(this)
				.setCancelable(false)
				.setMessage(R.string.saveChanges)
				.setPositiveButton(R.string.yes, listener)
				.setNeutralButton(R.string.no, listener)
				.setNegativeButton(R.string.cancel, listener)
				.show();
	}
}
