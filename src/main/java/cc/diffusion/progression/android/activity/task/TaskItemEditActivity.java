/*
 * Edits a single task item through three flows: creating one from a product chosen in the product
 * picker, creating a blank one, or updating an existing one. The item, its type and the picked
 * product live in the taskItem, taskItemType and product fields and are kept across recreation
 * through the instance-state bundle. The screen is built in stages (setLayout picks and inflates a
 * layout, setupStaticFields sets labels, visibility and enabled states, then initNewRecordView or
 * fillViewWithRecord fills the fields), and the same stages are run again when the picker returns
 * a product. Saving copies the field values back into the TaskItem, inserts or replaces it in the
 * task's item list, and returns that list to the caller as the activity result. Barcodes from a
 * broadcast receiver, a camera scan or a keyboard-emulating scanner are all routed to
 * processBarcode, which writes them into the focused text field.
 */
package cc.diffusion.progression.android.activity.task;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ActionMenuActivity;
import cc.diffusion.progression.android.activity.BarcodeAwareActivity;
import cc.diffusion.progression.android.activity.BaseRecordEditActivity;
import cc.diffusion.progression.android.activity.DirtyAware;
import cc.diffusion.progression.android.activity.ProductPickerActivity;
import cc.diffusion.progression.android.activity.component.DecimalDigitsInputFilter;
import cc.diffusion.progression.android.activity.component.EditMode;
import cc.diffusion.progression.android.activity.component.FieldFactory;
import cc.diffusion.progression.android.activity.component.InputFilterMinMax;
import cc.diffusion.progression.android.activity.component.ProgressionField;
import cc.diffusion.progression.android.activity.component.TaxConfigSpinner;
import cc.diffusion.progression.android.activity.scan.BarcodeProcessor;
import cc.diffusion.progression.android.activity.scan.MotorolaDataWedge;
import cc.diffusion.progression.android.utils.IntentIntegrator;
import cc.diffusion.progression.android.utils.PictureUtils;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.auth.Permission;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Type;
import cc.diffusion.progression.ws.mobile.product.Product;
import cc.diffusion.progression.ws.mobile.product.ProductCategory;
import cc.diffusion.progression.ws.mobile.product.ProductImage;
import cc.diffusion.progression.ws.mobile.product.RelatedProduct;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskItem;
import cc.diffusion.progression.ws.mobile.task.TaskItemList;
import cc.diffusion.progression.ws.mobile.task.TaskItemType;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.integration.android.IntentResult;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.io.File;
import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TaskItemEditActivity extends BaseRecordEditActivity implements DirtyAware, ActionMenuActivity, BarcodeAwareActivity {
	private static final Logger LOG = Logger.getLogger(TaskItemEditActivity.class);

	/**
	 * Read from the "batchProgress" intent extra in setLayout. When true, a reduced layout is used
	 * in which only the confirmed quantity is editable, the scan and delete menu items are hidden,
	 * and isEditAllowed ignores the create/update permissions.
	 */
	private boolean batchProgress;
	/**
	 * Product chosen in the picker. onCreate clears it on a fresh start, so it is non-null only
	 * after a pick or after a restore; onBackPressed reports it as "fromProductPicker".
	 */
	private Product product;
	/**
	 * Currently selected item type. It can be null, and the spinner's empty first entry is a
	 * TaskItemType whose id is null, which also stands for "no type".
	 */
	private TaskItemType taskItemType;
	private TaskItem taskItem;
	/**
	 * Carried to the product picker and back again on every result, so the picker can restore its
	 * categories and previous search.
	 */
	private ArrayList<ProductCategory> productCategories;
	private List<Object> previousSearchResultRaw;
	private int layout;
	/**
	 * Tax config held by the item at the moment the taxable box was unchecked, so it can be
	 * re-selected when the box is checked again.
	 */
	private RecordRef oldTaxConfigRef;
	/**
	 * Collects the display labels of key presses until Enter arrives; see onKeyDown and
	 * dispatchKeyEvent.
	 */
	private StringBuilder barcode;

	@Override
	protected Record getRecord() {
		return taskItem;
	}

	@Override
	protected Type getType() {
		return taskItemType;
	}

	@Override
	protected void setLocalVariablesFromExtras(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			taskItem = (TaskItem) savedInstanceState.getSerializable("taskItem");
			taskItemType = (TaskItemType) savedInstanceState.getSerializable("taskItemType");
			product = (Product) savedInstanceState.getSerializable("product");
		}
		else {
			taskItem = (TaskItem) getIntent().getSerializableExtra("taskItem");
			productCategories = (ArrayList<ProductCategory>) getIntent().getSerializableExtra("productCategories");
			previousSearchResultRaw = (List<Object>) getIntent().getSerializableExtra(ProductPickerActivity.INTENT_PREVIOUS_SEARCH_RESULT_RAW);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The spinner fires a selection callback when its adapter and saved selection come back.
		// This tag makes the listener in fillTypeList ignore that one call and then reset the tag
		// to false, so restoring does not mark the record dirty or rebuild the property fields.
		if (savedInstanceState != null) {
			// skip change event on type spinner
			findViewById(R.id.type).setTag(R.integer.skip_listener, new Boolean(true));
		}

		if (savedInstanceState == null) {
			product = null;
		}
		recordType = RecordType.TASK_ITEM;

		// request code PRODUCT_SEARCH: pick a product first
		if (requestCode == PRODUCT_SEARCH) {
			// The picker gets the task, task type, categories and earlier search results, and its
			// answer arrives in onActivityResult under PRODUCT_SEARCH. The rest of onCreate still
			// runs at once with the item taken from the intent.
			Intent intent = new Intent(this, ProductPickerActivity.class);
			intent.putExtra("task", task);
			intent.putExtra("taskType", taskType);
			intent.putExtra("productCategories", productCategories);
			intent.putExtra(ProductPickerActivity.INTENT_PREVIOUS_SEARCH_RESULT_RAW, (Serializable) previousSearchResultRaw);
			startActivityForResult(intent, PRODUCT_SEARCH);
		}

		// Barcodes delivered by broadcast are trimmed (a null is passed on unchanged) and handled
		// exactly like camera and keyboard scans.
		MotorolaDataWedge.setupReceiver(this, new BarcodeProcessor() {
			@Override
			public void process(String barcode) {
				String trimmedBarcode = (barcode != null) ? barcode.trim() : barcode;
				processBarcode(trimmedBarcode);
			}
		});

		// brand new TaskItem: set parameters for edition
		if (!StringUtils.isNotEmpty(taskItem.getUID()) && taskItem.getId() == 0) {
			// select the given task item type on creation
			taskItemType = (TaskItemType) getIntent().getSerializableExtra("taskItemType");
			// A new item gets its identity here: a fresh UID, the current user as creator, and id
			// 0. Because of this, saveRecord can later match the item by UID even before it has a
			// server id.
			taskItem.setUID(Utils.createUID());
			taskItem.setCreatorRef(dao.getCurrentUserRef());
			taskItem.setId(0L);

			initNewRecordView();
		}
		// Existing TaskItem: fill the fields
		else {
			// After a restore the type already comes from the bundle. Otherwise it is loaded
			// through its ref, and fillViewWithRecord reloads it from the dao in either case.
			if (taskItemType == null) {
				taskItemType = (TaskItemType) dao.get(taskItem.getTaskItemTypeRef());
			}
			fillViewWithRecord();
		}

		// Runs after both branches, so the price permission locks apply to new and existing items
		// alike.
		updateEnabledFields();

		fixImageViewSize();
	}

	@Override
	protected void onServiceBound() {
		super.onServiceBound();

		// Loading the image may have to fetch the record through the bound service, so it is
		// started here rather than in onCreate.
		manageProductImage();
	}

	/**
	 * On small layouts, every global layout pass caps the image height at its max width, so the
	 * image is never taller than it is wide. The listener is never removed and runs on each pass.
	 * Large layouts leave the image unchanged.
	 */
	protected void fixImageViewSize() {
		final ImageView imageView = (ImageView) findViewById(R.id.productImage);
		if (imageView == null) {
			return;
		}

		if (isLargeLayout()) {
			return;
		}

		ViewTreeObserver.OnGlobalLayoutListener viewTreeListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				imageView.setMaxHeight(imageView.getMaxWidth());
			}
		};

		imageView.getViewTreeObserver().addOnGlobalLayoutListener(viewTreeListener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuItem scanMenuItem = menu.findItem(R.id.scan);
		scanMenuItem.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_barcode).actionBarSize().color(Color.WHITE));
		// Scanning is offered only outside batch mode, when the mobile configuration enables
		// barcodes, and when isMainHR() holds.
		scanMenuItem.setVisible(!batchProgress && mobileConf.barcodeActive && isMainHR());

		MenuItem deleteMenuItem = menu.findItem(R.id.delete);
		deleteMenuItem.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_trash).actionBarSize().color(Color.WHITE));
		// Delete is shown only for an existing item (UPDATE mode) whose delete permission is
		// granted, and never in batch mode.
		deleteMenuItem.setVisible(!batchProgress && mode == EditMode.UPDATE && taskItem.isEditAllowed(CRUDPermission.delete, dao) && isMainHR());

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.delete:
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// After deleteItem removes the item, the task's remaining list is
								// returned with result code 4. This value differs from the 1 and 2
								// codes that saveRecord returns.
								deleteItem(task, taskItem);

								// copy list of items on intent
								Intent taskIntent = new Intent();
								taskIntent.putExtra("taskItemList", task.getTaskItemList());

								setResult(4, taskIntent);
								finish();
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								break;
						}
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(false);
				// A null label is shown as an empty string in the confirmation message.
				builder.setMessage(String.format(getString(R.string.deleteItem), (taskItem.getLabel() != null ? taskItem.getLabel() : "")));
				builder.setPositiveButton(R.string.yes, dialogClickListener);
				builder.setNegativeButton(R.string.no, dialogClickListener);
				builder.show();

				return true;

			case R.id.scan:
				// Opens the camera scanner. The scanned value comes back in onActivityResult under
				// IntentIntegrator.REQUEST_CODE.
				new IntentIntegrator(this).startScan(this);
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void setupActionButton() {
		final FloatingActionButton saveDetailsBtn = (FloatingActionButton) findViewById(R.id.fab);
		saveDetailsBtn.setBackgroundTintList(new ColorStateList(
			new int[][]{new int[]{0}},
			new int[]{getResources().getColor(R.color.plive)}
		));

		saveDetailsBtn.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_save).color(Color.WHITE));
		// Tapping the button goes through saveRecord, which validates the fields and then finishes
		// the activity with its result. The button is hidden when editing is not allowed.
		saveDetailsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveRecord();
			}
		});

		if (!isEditAllowed()) {
			saveDetailsBtn.hide();
		}
	}

	/**
	 * Central editing rule that the save button, the field states and the back prompt all depend
	 * on. It is false whenever isMainHR() is false. Batch mode always allows editing; otherwise
	 * the item's update or create permission decides, according to the mode. Any other mode gives
	 * false.
	 */
	private boolean isEditAllowed() {
		if (!isMainHR()) {
			return false;
		}

		return (batchProgress) ||
			(mode == EditMode.UPDATE && taskItem.isEditAllowed(CRUDPermission.update, dao)) ||
			(mode == EditMode.CREATE && taskItem.isEditAllowed(CRUDPermission.create, dao));
	}

	private boolean isEditTaxConfigAllowed() {
		return isEditAllowed() && dao.hasPermission(Permission.edit_tax_config);
	}

	/**
	 * The confirmed quantity may be typed only if editing is allowed and the configuration does
	 * not restrict confirmation to scanning.
	 */
	private boolean isQuantityConfirmEditAllowed() {
		return isEditAllowed() && !mobileConf.qtyConfirmationByScanOnly;
	}

	@Override
	public void onBackPressed() {
		// pass some information to the caller so it knows where the user is coming from
		final Intent results = new Intent();
		// These extras let the caller tell whether the user came from the picker, and hand the
		// categories and search results back so the picker can be reopened in the same state.
		results.putExtra("fromProductPicker", product != null);
		results.putExtra("productCategories", productCategories);
		results.putExtra(ProductPickerActivity.INTENT_PREVIOUS_SEARCH_RESULT_RAW, (Serializable) previousSearchResultRaw);

		// Yes saves, and saveRecord finishes with its own result code. No discards the changes
		// with RESULT_CANCELED. Cancel matches neither case, so the dialog just closes and the
		// screen stays open.
		if (isDirty() && isEditAllowed()) {
			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							saveRecord();
							break;
						case DialogInterface.BUTTON_NEUTRAL:
							setResult(RESULT_CANCELED, results);
							finish();
							break;
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setMessage(R.string.saveChanges);
			builder.setPositiveButton(R.string.yes, clickListener);
			builder.setNeutralButton(R.string.no, clickListener);
			builder.setNegativeButton(R.string.cancel, clickListener);
			builder.show();
		}
		else {
			setResult(RESULT_CANCELED, results);
			finish();
		}
	}

	@Override
	protected void setupStaticFields() {
		boolean modifiable = isEditAllowed();

		int[] labelIds = new int[]{
			R.id.lblName, R.id.lblDescription, R.id.lblQuantity, R.id.lblQuantityConfirmed,
			R.id.lblPrice, R.id.lblProductCode, R.id.lblTaxable, R.id.lblType, R.id.lblRebate,
			R.id.lblTaxConfig
		};

		// Adds a colon to each label that exists in the current layout. Ids missing from the batch
		// layout are skipped.
		for (int i = 0; i < labelIds.length; i++) {
			if (findViewById(labelIds[i]) != null) {
				((TextView) findViewById(labelIds[i])).setText(((TextView) findViewById(labelIds[i])).getText().toString() + ":");
			}
		}

		if (!batchProgress) {
			// Numeric fields accept signed decimals. The rebate field is additionally limited by a
			// decimal-digits filter and a 0–100 min/max filter, because it is entered as a
			// percentage.
			int[] idList = {R.id.quantity, R.id.price, R.id.rebate, R.id.quantityConfirmed};

			for (int id : idList) {
				EditText field = (EditText) findViewById(id);
				if (field != null) {
					field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
					field.setEnabled(modifiable);
				}
			}

			findViewById(R.id.name).setEnabled(modifiable);
			findViewById(R.id.description).setEnabled(modifiable);
			findViewById(R.id.taxable).setEnabled(modifiable);
			// Set after the loop, so that the confirmed quantity follows the stricter
			// isQuantityConfirmEditAllowed rule instead of plain modifiable.
			findViewById(R.id.quantityConfirmed).setEnabled(isQuantityConfirmEditAllowed());

			// overwrite these values to make them uneditable if a task item type has been given
			if (taskItem.getTaskItemTypeRef() != null) {
				// An item that already carries a type ref, for example one set after the picker
				// returned no product, keeps that type fixed.
				findViewById(R.id.type).setEnabled(false);
			} else {
				findViewById(R.id.type).setEnabled(modifiable);
			}

			((EditText) findViewById(R.id.rebate)).setFilters(new InputFilter[]{new DecimalDigitsInputFilter(3, 2), new InputFilterMinMax("0", "100")});
		}

		// Price, taxable and rebate are hidden unless the task type bills products and the user
		// may see item prices. The batch layout is left unchanged.
		if (!batchProgress && (!taskType.isProductBilling() || !dao.hasPermission(Permission.show_item_price))) {
			findViewById(R.id.lblPrice).setVisibility(View.GONE);
			findViewById(R.id.price).setVisibility(View.GONE);

			findViewById(R.id.lblTaxable).setVisibility(View.GONE);
			findViewById(R.id.taxable).setVisibility(View.GONE);

			findViewById(R.id.lblRebate).setVisibility(View.GONE);
			findViewById(R.id.rebate).setVisibility(View.GONE);
		}

		// The tax config row is hidden when the company module checked here is active, when the
		// task type does not bill products, or when the user lacks edit_tax_config.
		if (dao.isCieHasModule("avantage") || !taskType.isProductBilling() || !dao.hasPermission(Permission.edit_tax_config)) {
			View row = findViewById(R.id.taxConfigRow);

			if (row != null) {
				row.setVisibility(View.GONE);
			}
		}

		if (!taskType.isQuantityConfirm()) {
			findViewById(R.id.rowQuantityConfirmed).setVisibility(View.GONE);
		}
		else {
			EditText qty = (EditText) findViewById(R.id.quantityConfirmed);
			qty.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
			qty.setEnabled(isQuantityConfirmEditAllowed());
		}
	}

	@Override
	protected void setLayout() {
		// batchProgress is set here, before the layout is chosen, because every later setup step
		// depends on it.
		batchProgress = getIntent().getBooleanExtra("batchProgress", false);

		if (batchProgress) {
			layout = R.layout.task_item_edit_batch_progress;
		}
		else if (isLargeLayout() && isShowProductImage() && taskItem != null && taskItem.getProductRef() != null) {
			Product product = (Product) dao.get(taskItem.getProductRef());
			if (product != null && product.getProductImageRef() != null) {
				LOG.debug("layout tablette image");
				layout = R.layout.task_item_edit_image;
			}
			else {
				layout = R.layout.task_item_edit;
			}
		}
		else {
			layout = R.layout.task_item_edit;
		}

		setContentView(layout);

		// Must follow setContentView, because the checkbox it attaches to belongs to the newly
		// inflated views. When onActivityResult rebuilds the layout, the listener is attached
		// again.
		registerTaxableListener();
	}

	/**
	 * Sets up the view for new item creation.
	 */
	@Override
	protected void initNewRecordView() {
		setTitle(R.string.item);

		// A new item starts dirty, so leaving right away still asks whether to save.
		setDirty();

		Spinner spinner = (Spinner) findViewById(R.id.type);

		EditText qnt = (EditText) findViewById(R.id.quantity);
		qnt.setText("1");

		EditText name = (EditText) findViewById(R.id.name);
		name.setText(taskItem.getLabel());

		EditText description = (EditText) findViewById(R.id.description);
		description.setText(taskItem.getDescription());

		if (taskType.isProductBilling()) {
			EditText price = (EditText) findViewById(R.id.price);
			price.setText("0.00");

			EditText rebate = (EditText) findViewById(R.id.rebate);
			// The client rebate is stored as a fraction and shown as a percentage in US format, so
			// that the Locale.US parse in updateRecordFromFields reads it back. For example, 0.15
			// is shown as "15".
			rebate.setText(NumberFormat.getInstance(Locale.US).format(dao.getClientRebate(task) * 100));
		}


		if (taskType.isQuantityConfirm()) {
			EditText quantityConfirmed = (EditText) findViewById(R.id.quantityConfirmed);
			quantityConfirmed.setText("0");
		}


		// A typeId of 0 makes fillTypeList add the empty entry and, in create mode, preselect the
		// task type's default item type.
		long typeId = 0L;
		if (taskItemType != null) {
			typeId = taskItemType.getId();
		}

		// fill task item type list
		fillTypeList(typeId);

		// take the type selected in the spinner; the empty type means no type
		taskItemType = (TaskItemType) spinner.getSelectedItem();
		// The empty entry has a null id; treating it as null shows no type-specific properties.
		if (taskItemType != null && taskItemType.getId() == null) {
			taskItemType = null;
		}

		displayDynamicProperties(taskItemType, taskItem, task);

		if (dao.hasPermission(Permission.edit_tax_config) && taskType.isProductBilling()) {
			// When the module check is true, the tax config list is narrowed by this SQL-like
			// constraint; otherwise every config is offered.
			String constraint = (dao.hasModuleAcomba()) ? "externalId is not null AND exception = 1" : null;
			((TaxConfigSpinner) findViewById(R.id.taxConfig)).fillList(taskItem, constraint);
		}
		else {
			findViewById(R.id.taxConfigRow).setVisibility(View.GONE);
		}
	}

	@Override
	protected boolean addWhiteSpace(ViewGroup container) {
		final ImageView imageView = (ImageView) findViewById(R.id.productImage);
		if (imageView != null &&
			isShowProductImage() &&
			imageView.getVisibility() == View.VISIBLE) {
			return false;
		}

		return super.addWhiteSpace(container);
	}

	/**
	 * Sets up the view from DB data.
	 */
	@Override
	protected void fillViewWithRecord() {
		setTitle(taskItem.getLabel());

		taskItemType = (TaskItemType) dao.get(taskItem.getTaskItemTypeRef());

		// US format without grouping, so that 1234.5 is shown as "1234.5" rather than "1,234.5"
		// and can be parsed back by updateRecordFromFields.
		NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
		numberFormat.setGroupingUsed(false);

		if (!batchProgress) {
			// fill item fields
			EditText name = (EditText) findViewById(R.id.name);
			name.setText(taskItem.getLabel());
			new ProgressionField(this, name);

			EditText description = (EditText) findViewById(R.id.description);
			description.setText(taskItem.getDescription());
			new ProgressionField(this, description);

			EditText quantity = (EditText) findViewById(R.id.quantity);
			quantity.setText(numberFormat.format(taskItem.getQuantity()));
			new ProgressionField(this, quantity);

			EditText quantityConfirmed = (EditText) findViewById(R.id.quantityConfirmed);
			quantityConfirmed.setText(numberFormat.format(taskItem.getQuantityConfirmed()));
			new ProgressionField(this, quantityConfirmed);

			// The product code row appears only when the product is available locally and has a
			// non-empty code.
			Product product = (Product) dao.get(taskItem.getProductRef());
			if (product != null && StringUtils.isNotEmpty(product.getCode())) {
				TableRow row = (TableRow) findViewById(R.id.productRow);
				// show the line
				row.setVisibility(View.VISIBLE);
				// put the code
				TextView view = (TextView) row.findViewById(R.id.productCode);
				view.setText(product.getCode());
			}

			if (taskType.isProductBilling()) {
				EditText rebate = (EditText) findViewById(R.id.rebate);
				// The rebate fraction is shown as a percentage: 0.15 is displayed as "15".
				// updateRecordFromFields divides by 100 when reading it back.
				rebate.setText(numberFormat.format(taskItem.getRebate() * 100));
				new ProgressionField(this, rebate);

				EditText price = (EditText) findViewById(R.id.price);
				price.setText(Utils.formatCurrency(String.valueOf(taskItem.getPrice())));
				new ProgressionField(this, price);
			}

			CheckBox taxable = (CheckBox) findViewById(R.id.taxable);
			taxable.setChecked(taskItem.isTaxable());
			new ProgressionField(this, taxable);

			// An item without a type gives 0, which makes the spinner start with the empty entry.
			long typeId = (taskItem.getTaskItemTypeRef() != null) ? taskItem.getTaskItemTypeRef().getId() : 0;
			fillTypeList(typeId);

			boolean isEditTaxConfigAllowed = isEditTaxConfigAllowed();
			// The tax config row is hidden when the task type does not bill products; when the
			// item has no tax config and the user may not edit it; or when the item has no tax
			// config, is not taxable, and the user lacks edit_prices. In every other case the list
			// is filled and enabled only while the item is editable and taxable.
			if (!taskType.isProductBilling()
				|| ((taskItem.getTaxConfigRef() == null) && !isEditTaxConfigAllowed)
				|| ((taskItem.getTaxConfigRef() == null) && isEditTaxConfigAllowed
				&& !taskItem.isTaxable() && !dao.hasPermission(Permission.edit_prices))) {
				findViewById(R.id.taxConfigRow).setVisibility(View.GONE);
			}
			else {
				String constraint = (dao.hasModuleAcomba()) ? "externalId is not null AND exception = 1" : null;

				((TaxConfigSpinner) findViewById(R.id.taxConfig)).fillList(taskItem, constraint);
				((TaxConfigSpinner) findViewById(R.id.taxConfig)).setEnabled(isEditTaxConfigAllowed && taxable.isChecked());
			}
		}
		else {
			// The batch layout shows name, description and quantity as read-only text. Only the
			// confirmed quantity is wrapped as an editable field.
			TextView name = (TextView) findViewById(R.id.name);
			name.setText(taskItem.getLabel());

			TextView description = (TextView) findViewById(R.id.description);
			description.setText(taskItem.getDescription());

			TextView quantity = (TextView) findViewById(R.id.quantity);
			quantity.setText(numberFormat.format(taskItem.getQuantity()));

			EditText quantityConfirmed = (EditText) findViewById(R.id.quantityConfirmed);
			quantityConfirmed.setText(numberFormat.format(taskItem.getQuantityConfirmed()));
			new ProgressionField(this, quantityConfirmed);

			if (taskItemType == null) {
				// hide Type row
				findViewById(R.id.rowType).setVisibility(View.GONE);
			}
			else {
				TextView type = (TextView) findViewById(R.id.type);
				type.setText(taskItemType.getLabel());

				// fill property fields
				displayDynamicProperties();
			}
		}
	}

	/**
	 * If editing is allowed, the editable property form is built with listeners, and the empty
	 * type (null id) is passed as no type. Otherwise the read-only display is used.
	 */
	private void displayDynamicProperties() {
		if (isEditAllowed()) {
			// display property fields
			displayEditDynamicProperties(
				"item", this, task, taskItem,
				(taskItemType.getId() != null) ? taskItemType : null,
				dynamicFields, focusField, mode, false
			);
		}
		else {
			//no listeners on props if edition not allowed
			displayDynamicProperties(taskItemType, taskItem, task);
		}
	}

	@Override
	protected void fillTypeList(long typeToSelect) {
		final Spinner spinner = (Spinner) findViewById(R.id.type);

		// All item types are loaded. A type is listed if it allows mobile creation, or if it is
		// the item's current type even though it is hidden.
		List<Type> taskItemTypes = dao.getTypes(RecordType.TASK_ITEM_TYPE, 0L, 0);
		final List<TaskItemType> taskItemTypeList = new ArrayList<TaskItemType>();

		for (Type type : taskItemTypes) {
			TaskItemType taskItemType = (TaskItemType) type;
			// if taskItemtype is hidden but used in taskItem, show it
			if (taskItemType.getId() == typeToSelect || taskItemType.isMobileAllowCreate()) {
				taskItemTypeList.add(taskItemType);
			}
		}

		// The empty entry goes first when the configuration allows items without a type, or when
		// there is no type to select.
		if (mobileConf.createNoTypeItem || typeToSelect == 0L) {
			// add empty type as first option
			taskItemTypeList.add(0, new TaskItemType());
		}

		ArrayAdapter<TaskItemType> taskItemTypeAdapter = new ArrayAdapter<TaskItemType>(this, android.R.layout.simple_spinner_item, taskItemTypeList);
		spinner.setAdapter(taskItemTypeAdapter);

		// select saved type if edit mode, the preset one from task step if create mode
		int index = -1;
		for (TaskItemType type : taskItemTypeList) {
			index++;
			if (type.getId() == null) {
				continue;
			}
			// In create mode with no preset type, the task type's default item type is selected.
			// Otherwise the entry whose id equals typeToSelect is selected.
			if ((mode == EditMode.CREATE && typeToSelect == 0L && type.getId() == taskType.getTaskItemTypeRef().getId()) ||
				(type.getId() != null && type.getId() == typeToSelect)) {
				spinner.setSelection(index);
				break;
			}
		}

		// add type listener
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, final int pos, long id) {
				// Consumes the one-time skip set in onCreate after a restore.
				if (spinner.getTag(R.integer.skip_listener) != null && (Boolean) spinner.getTag(R.integer.skip_listener)) {
					spinner.setTag(R.integer.skip_listener, new Boolean(false));
				}
				else {
					// skip setting dirty once when requested
					if (!skipDirty) {
						setDirty();
					}
					else {
						skipDirty = false;
					}

					taskItemType = (TaskItemType) spinner.getSelectedItem();
					displayDynamicProperties();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// With no selection, the type is cleared and the property form is rebuilt with no
				// type, which leaves it empty.
				taskItemType = null;

				// display property fields (will be empty)
				displayEditDynamicProperties("item", TaskItemEditActivity.this, task, taskItem, null,
					dynamicFields, focusField, mode, false);
			}
		});
	}

	/**
	 * Sets up the object from fields values.
	 */
	@Override
	protected boolean updateRecordFromFields(boolean checkMandatory) {
		EditText quantity;
		// The format matches the display format: US, without grouping, at most 3 fraction digits.
		// On a parse error a toast is shown, the field is focused, and the method returns false,
		// leaving the fields already copied in place.
		NumberFormat format = NumberFormat.getInstance(Locale.US);
		format.setMaximumFractionDigits(3);
		format.setGroupingUsed(false);

		// in case we have no dynProp for this properties list
		if (taskItem.getProperties() == null) {
			taskItem.setProperties(new ArrayOfProperty());
		}

		if (taskType.isQuantityConfirm()) {
			quantity = (EditText) findViewById(R.id.quantityConfirmed);
			if (quantity != null && StringUtils.isNotEmpty(quantity.getText().toString())) {
				try {
					Number number = format.parse(quantity.getText().toString());
					// NumberFormat.parse returns a Long for whole numbers and a Double otherwise.
					// "2" gives Long 2 and "2.5" gives 2.5f. Parsing stops at the first character
					// that is not part of a number, so "3x" reads as 3.
					if (number instanceof Float || number instanceof Double) {
						taskItem.setQuantityConfirmed(number.floatValue());
					}
					else {
						taskItem.setQuantityConfirmed(number.longValue());
					}
				}
				catch (Exception e) {
					Toast.makeText(this, R.string.formatError, Toast.LENGTH_LONG).show();
					quantity.requestFocus();
					LOG.error("Error", e);
					return false;
				}
			}
		}
		else {
			// Task types without quantity confirmation always store 0.
			taskItem.setQuantityConfirmed(0f);
		}

		if (!batchProgress) {
			EditText name = (EditText) findViewById(R.id.name);
			taskItem.setLabel(name.getText().toString());

			EditText description = (EditText) findViewById(R.id.description);
			taskItem.setDescription(description.getText().toString());

			quantity = (EditText) findViewById(R.id.quantity);
			if (StringUtils.isNotEmpty(quantity.getText().toString())) {
				try {
					Number number = format.parse(quantity.getText().toString());
					if (number instanceof Float || number instanceof Double) {
						taskItem.setQuantity(number.floatValue());
					}
					else {
						taskItem.setQuantity(number.longValue());
					}
				}
				catch (Exception e) {
					Toast.makeText(this, R.string.formatError, Toast.LENGTH_LONG).show();
					quantity.requestFocus();
					LOG.error("Error", e);
					return false;
				}
			}
			else {
				// An empty quantity is stored as 0.
				taskItem.setQuantity(0f);
			}

			if (taskType.isProductBilling()) {
				EditText rebate = (EditText) findViewById(R.id.rebate);
				if (StringUtils.isNotEmpty(rebate.getText().toString())) {
					try {
						Number number = format.parse(rebate.getText().toString());
						if (number instanceof Float || number instanceof Double) {
							// The percentage is turned back into a fraction: "15" becomes 15 / 100
							// = 0.15.
							taskItem.setRebate(number.floatValue() / 100f);
						}
						else {
							taskItem.setRebate(number.longValue() / 100f);
						}
					}
					catch (Exception e) {
						Toast.makeText(this, R.string.formatError, Toast.LENGTH_LONG).show();
						rebate.requestFocus();
						LOG.error("Error", e);
						return false;
					}
				}
				else {
					taskItem.setRebate(0f);
				}

				// The quantity variable is reused for the price field, which is parsed with the
				// currency format. An empty price leaves the item's previous price as it was.
				quantity = (EditText) findViewById(R.id.price);
				if (quantity.getText().toString().length() > 0) {
					try {
						taskItem.setPrice(Utils.newBigDecimal(Utils.CURRENCY_FORMAT.parse(quantity.getText().toString())));
					}
					catch (Exception e) {
						Toast.makeText(this, R.string.formatError, Toast.LENGTH_LONG).show();
						LOG.error("Error", e);
						quantity.requestFocus();
						return false;
					}
				}
			}

			CheckBox taxable = (CheckBox) findViewById(R.id.taxable);
			taskItem.setTaxable(taxable.isChecked());

			// The total is computed only after quantity, price, rebate and taxable have all been
			// copied in.
			taskItem.computeTotal(dao);

			Spinner spinner = (Spinner) findViewById(R.id.type);
			TaskItemType selectedType = (TaskItemType) spinner.getSelectedItem();
			// The empty entry has no label, so choosing it clears the item's type ref.
			if (selectedType != null && selectedType.getLabel() != null) {
				taskItem.setTaskItemTypeRef(RecordsUtils.createRecordRef(selectedType));
			}
			else {
				taskItem.setTaskItemTypeRef(null);
			}
		}

		// Copies the dynamic property fields into the record. checkMandatory is false only when
		// this is called from onSaveInstanceState.
		updatePropertyInRecord(checkMandatory);

		return true;
	}

	/**
	 * Adds or updates the item in the task's item list and returns it to the caller.
	 */
	@Override
	protected void saveRecord() {
		// in case we have no item for this task
		if (task.getTaskItemList() == null) {
			// A task without an item list gets a new one with id 0, and a list without records
			// gets an empty array, so the add or replace below always has a list to work on.
			task.setTaskItemList(new TaskItemList());
			task.getTaskItemList().setId(0L);
		}

		if (task.getTaskItemList().getTaskItems() == null) {
			task.getTaskItemList().setTaskItems(new ArrayOfRecord());
		}

		// check mandatory properties before adding
		if (!validateMandatoryProperties()) {
			return;
		}

		// Mandatory checks run first, and then the field values are copied; either one failing
		// keeps the screen open with no result set.
		if (!updateRecordFromFields(true)) {
			return;
		}

		Date updateDate = new Date(System.currentTimeMillis());

		// resultCode 1 appends a new item, and 2 replaces an existing one. Any other value only
		// updates the timestamp and returns the list unchanged.
		switch (resultCode) {
			// new item
			case 1:
				// adding an item to the list
				task.getTaskItemList().getTaskItems().getRecord().add(taskItem);
				taskItem.setCreated(updateDate);

				// The picked product's related products are added as well; product is null for an
				// item created without a product.
				addRelatedProductsToTaskItem(product, taskItem);

				if (product != null) {
					Toast.makeText(this, R.string.itemAdded, Toast.LENGTH_LONG).show();
				}
				break;

			// existing item
			case 2:
				// An item in the list matches when both UIDs are non-null and equal, or when both
				// ids are non-zero and equal.
				ListIterator<Record> iterator = task.getTaskItemList().getTaskItems().getRecord().listIterator();
				TaskItem itemToUpdate;
				boolean qtyChanged = false;

				while (iterator.hasNext()) {
					itemToUpdate = (TaskItem) iterator.next();
					if ((taskItem.getUID() != null && itemToUpdate.getUID() != null && itemToUpdate.getUID().equals(taskItem.getUID())) ||
						(taskItem.getId() != 0 && itemToUpdate.getId() != 0 && itemToUpdate.getId().equals(taskItem.getId()))) {

						// detect if quantity has changed
						if (taskItem.getQuantity() != itemToUpdate.getQuantity()) {
							qtyChanged = true;
						}

						// found the manually updated item, update it and break loop
						task.getTaskItemList().getTaskItems().getRecord().set(iterator.previousIndex(), taskItem);

						// refresh related items if necessary
						Product product = (Product) dao.get(taskItem.getProductRef());
						// Related items are recalculated only when the product is stored locally,
						// the quantity changed, and the item has related item refs.
						if (product != null && qtyChanged && taskItem.getRelatedItems() != null && !taskItem.getRelatedItems().getRecordRef().isEmpty()) {
							TaskItem relatedItem;
							RelatedProduct relatedProduct;

							for (RecordRef relatedItemRef : taskItem.getRelatedItems().getRecordRef()) {
								relatedItem = task.getTaskItemList().getTaskItem(relatedItemRef);

								for (Record recRelProd : product.getRelatedProducts().getRecord()) {
									relatedProduct = (RelatedProduct) recRelProd;
									if (relatedProduct.getRelatedProductRef().getId() == relatedItem.getProductRef().getId()) {
										relatedItem.setUpdated(updateDate);
										// The related quantity is the item quantity times the
										// related product's quantity: an item of 3 with a related
										// product quantity of 2 gives 6. The confirmed quantity is
										// reset to 0 and the total recomputed, and only the first
										// matching related product is used.
										relatedItem.setQuantity(taskItem.getQuantity() * relatedProduct.getQuantity());
										relatedItem.setQuantityConfirmed(0f);
										relatedItem.computeTotal(dao);
										break;
									}
								}
							}
						}

						break;
					}
				}
				break;
		}

		// Both branches share the same timestamp, so a new item's created and updated times are
		// identical.
		taskItem.setUpdated(updateDate);

		// copy list of items on intent
		Intent intent = new Intent();
		intent.putExtra("taskItemList", task.getTaskItemList());
		intent.putExtra("taskItem", taskItem);
		intent.putExtra("product", product);
		intent.putExtra("productCategories", productCategories);
		intent.putExtra(ProductPickerActivity.INTENT_PREVIOUS_SEARCH_RESULT_RAW, (Serializable) previousSearchResultRaw);

		// The caller receives the same 1 or 2 code together with the updated list, the item and
		// the picked product.
		setResult(resultCode, intent);

		finish();
	}

	@Override
	protected boolean validateMandatoryProperties() {
		if (!batchProgress) {
			EditText editText;
			// Each row pairs a field id with its display name. The price is required only when the
			// task type bills products and prices are visible; name and quantity are always
			// required. Batch mode checks only the dynamic properties.
			Integer mandatoryFields[][] = {{R.id.name, R.string.name},
				{R.id.quantity, R.string.quantity},
				{R.id.price, R.string.price}
			};

			for (int i = 0; i < 3; i++) {
				if ((taskType.isProductBilling() &&
					dao.hasPermission(Permission.show_item_price) &&
					mandatoryFields[i][0] == R.id.price) ||
					(mandatoryFields[i][0] != R.id.price)) {

					editText = (EditText) findViewById(mandatoryFields[i][0]);
					// The first empty field stops the check with a toast that names it and moves
					// focus to it.
					if (editText.getText().toString().length() == 0) {
						Toast.makeText(this, String.format(getString(R.string.fieldMandatory), getText(mandatoryFields[i][1])), Toast.LENGTH_SHORT).show();
						editText.requestFocus();
						return false;
					}
				}
			}
		}

		return validateMandatoryDynamicProperties();
	}

	@Override
	protected void onActivityResult(int requestCodeFromSource, int resultCodeFromSource, Intent intent) {
		super.onActivityResult(requestCodeFromSource, resultCodeFromSource, intent);
		String propertyListName;
		String propertyName;
		HashMap<String, Object> values;
		ProgressionField field;

		switch (requestCodeFromSource) {
			// Response from the product selection
			case PRODUCT_SEARCH: {
				// Cancelling the picker (result 0) also closes this editor with result 0, so the
				// user goes back to the task instead of an empty item.
				if (resultCodeFromSource == 0) {
					// cancelled, return to the task
					setResult(0);
					finish();
					return;
				}

				setDirty();
				// From here on, the item is treated as newly added.
				requestCode = 1; // forcing the requestCode for adding item

				// A productId of 0 means the picker returned no product, only a type; a blank item
				// of that type is created.
				long productId = intent.getLongExtra("productId", 0);
				if (productId != 0) {
					product = (Product) dao.get(RecordType.PRODUCT, productId);
					productCategories = (ArrayList<ProductCategory>) intent.getSerializableExtra("productCategories");
					previousSearchResultRaw = (List<Object>) intent.getSerializableExtra(ProductPickerActivity.INTENT_PREVIOUS_SEARCH_RESULT_RAW);

					// The item is built from the product, and the screen is then rebuilt in order:
					// layout first, because setContentView replaces every view (and may switch to
					// the image layout now that a product is known), then static fields, image and
					// values.
					taskItem = createTaskItemFromProduct(product, task);
					setLayout();
					setupStaticFields();
					manageProductImage();
					fillViewWithRecord();
				}
				else {
					taskItemType = (TaskItemType) intent.getSerializableExtra("taskItemType");
					taskItem.setUID(Utils.createUID());
					taskItem.setCreatorRef(dao.getCurrentUserRef());
					taskItem.setId(0L);
					taskItem.setTaskItemTypeRef(RecordsUtils.createRecordRef(taskItemType));

					initNewRecordView();
				}


				updateEnabledFields();

				break;
			}

			// Dynamic dropdown list/multi-list (one or many record ref)
			case 5: {
				// Result from a dynamic list picker. For a property group, the nested id and uid
				// values are written to the item and each matching field view is refreshed; for a
				// single property, the chosen record ref is applied.
				if (resultCodeFromSource == 0) {
					return;
				}

				propertyListName = intent.getStringExtra("propGroupName");
				propertyName = intent.getStringExtra("propDefName");

				if (propertyListName != null) {
					values = (HashMap<String, Object>) intent.getSerializableExtra("props");

					if (values != null) {
						// update ids & uids of nested properties
						RecordsUtils.updatePropertyValue(taskItem, propertyListName + ".id", values.get(propertyListName + ".id"));
						RecordsUtils.updatePropertyValue(taskItem, propertyListName + ".uid", values.get(propertyListName + ".uid"));

						// update views
						Set<Map.Entry<String, Object>> valueSet = values.entrySet();
						for (Map.Entry<String, Object> value : valueSet) {
							field = dynamicFields.get(value.getKey());
							if (field != null) {
								FieldFactory.updateField(field.getComponent(), (String) value.getValue());
							}
						}
					}
				}
				else if (propertyName != null) {
					RecordRef selectedRef = (RecordRef) intent.getSerializableExtra("recordRef");

					updateDynamicField(propertyName, selectedRef);
				}

				break;
			}

			// barcode scan result
			case IntentIntegrator.REQUEST_CODE:
				// Only a successful camera scan with content is passed on to processBarcode.
				if (resultCodeFromSource == RESULT_OK) {
					IntentResult result = IntentIntegrator.parseActivityResult(requestCodeFromSource, resultCodeFromSource, intent);
					if (result != null && result.getContents() != null) {
						processBarcode(result.getContents());
					}
				}
		}
	}

	@Override
	public void processBarcode(String barcode) {
		// An empty or null barcode is ignored, and so is a focused view that is not an EditText.
		// Otherwise the barcode replaces the field's entire text.
		if (StringUtils.isNotEmpty(barcode)) {
			View currentFocus = getCurrentFocus();
			if (currentFocus != null && currentFocus instanceof EditText) {
				((EditText) currentFocus).setText(barcode);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Copies the current field values into the item without mandatory checks, so unfinished
		// edits survive recreation. A parse error shows a toast, but the item is saved anyway.
		updateRecordFromFields(false);
		outState.putSerializable("taskItem", taskItem);
		outState.putSerializable("taskItemType", taskItemType);
		outState.putSerializable("product", product);

		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// The back key is never added to the barcode buffer. Every other key that reaches the
		// activity's onKeyDown adds its display label.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, keyEvent);
		}

		if (barcode == null) {
			barcode = new StringBuilder();
		}

		barcode.append(keyEvent.getDisplayLabel());

		return super.onKeyDown(keyCode, keyEvent);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// scanners emulating a keyboard send the barcode keys followed by Enter
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && barcode != null && barcode.length() > 0) {
			// A scanner that types "1", "2", "3" and then Enter leaves "123" in the buffer, which
			// goes to processBarcode with control characters removed. The buffer is reset on the
			// first Enter event, so the matching second event falls through to normal dispatch.
			processBarcode(Utils.stripControlChars(barcode).trim());

			// reinit barcode string
			barcode = new StringBuilder();

			return true;
		}

		return super.dispatchKeyEvent(event);
	}

	private void manageProductImage() {
		// Nothing happens when the layout has no image view, the item has no product, or image
		// display is turned off.
		if ((ImageView) findViewById(R.id.productImage) == null ||
			taskItem.getProductRef() == null ||
			!isShowProductImage()) {

			return;
		}

		// With no network, the placeholder icon is shown in place of the image.
		if (!isNetworkAvailable(this, false, 0, null)) {
			showPlaceholder();
			return;
		}

		final Product product = (Product) dao.get(taskItem.getProductRef());
		// Nothing is shown when the product is not stored locally or has no image.
		if (product == null || product.getProductImageRef() == null) {
			return;
		}

		ProductImage productImage = (ProductImage) dao.get(product.getProductImageRef());

		// An image that is not yet stored locally is requested from the server. The callback reads
		// it again from the local store before showing it.
		if (productImage == null) {
			// displaying picture only if we got it from the server
			progressionServiceConnection.getProgressionService().getRecord(this, product.getProductImageRef(), () -> showProductImage((ProductImage) dao.get(product.getProductImageRef())), null);
		}
		else {
			runOnUiThread(() -> showProductImage(productImage));
		}
	}

	private void showProductImage(ProductImage productImage) {
		ImageView imageView = (ImageView) findViewById(R.id.productImage);

		imageView.setVisibility(View.VISIBLE);
		manageWhiteSpace();

		File file = new File(productImage.getFilename());

		if (file.exists()) {
			// The image file is decoded to fit within a square the width of the screen. A file
			// that is missing on disk causes the error to be logged and the placeholder to be
			// shown.
			int size = getScreenWidth();

			Bitmap bitmap = PictureUtils.decodeImageFileToBitmap(file, size, size);
			imageView.setImageBitmap(bitmap);
		}
		else {
			// Logs the label of the activity's picked product, which is null unless a product was
			// picked.
			LOG.error("Error showing image for product : " + (product != null ? product.getLabel() : null));
			showPlaceholder();
		}
	}

	private void showPlaceholder() {
		ImageView imageView = (ImageView) findViewById(R.id.productImage);

		imageView.setVisibility(View.VISIBLE);
		manageWhiteSpace();
		int size = getScreenWidth();

		// A generic image icon as wide as the screen, with 30dp of padding on the sides and
		// bottom.
		IconDrawable logoDrawable = new IconDrawable(this, FontAwesomeIcons.fa_image).colorRes(R.color.defaultText).sizePx(size);
		imageView.setImageDrawable(logoDrawable);

		int imageViewPadding = Utils.dipToPixels(this, 30.0f);
		imageView.setPadding(imageViewPadding, 0, imageViewPadding, imageViewPadding);
	}

	private int getScreenWidth() {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size.x;
	}

	private void manageWhiteSpace() {
		// On small layouts, the trailing white space is moved from the end of the form to the
		// image group. super.addWhiteSpace is called on purpose, because the override in this
		// class returns false while the image is visible.
		if (isLargeLayout()) {
			return;
		}

		// hide the blank white space and add it after the image instead
		View whiteSpace = findViewById(WHITESPACE_ID);
		if (whiteSpace != null) {
			whiteSpace.setVisibility(View.GONE);
		}

		ViewGroup container = (ViewGroup) findViewById(R.id.productImageGroup);

		if (container != null) {
			super.addWhiteSpace(container);
		}
	}

	private void registerTaxableListener() {
		CheckBox taxableCheckBox = (CheckBox) findViewById(R.id.taxable);

		if (taxableCheckBox == null) {
			return;
		}

		// Unchecking the box stores the item's recorded tax config (not the spinner's current
		// selection), then clears and disables the spinner. Checking it again restores that value
		// and enables the spinner only if tax config editing is allowed.
		taxableCheckBox.setOnClickListener((View view) -> {
			if (!((CheckBox) view).isChecked()) {
				oldTaxConfigRef = taskItem.getTaxConfigRef();

				((TaxConfigSpinner) findViewById(R.id.taxConfig)).select(null);
				findViewById(R.id.taxConfig).setEnabled(false);
			}
			else {
				((TaxConfigSpinner) findViewById(R.id.taxConfig)).select(oldTaxConfigRef);
				findViewById(R.id.taxConfig).setEnabled(isEditTaxConfigAllowed());
			}
		});
	}

	private void updateEnabledFields() {

		// Applies only to task types that bill products. Without edit_prices, price, rebate and
		// taxable are locked, a zero rebate row is hidden, and a price row is hidden only when the
		// price is non-null and exactly zero.
		if(!taskType.isProductBilling()) {
			return;
		}

		EditText price = (EditText) findViewById(R.id.price);
		EditText rebate = (EditText) findViewById(R.id.rebate);
		CheckBox taxable = (CheckBox) findViewById(R.id.taxable);

		if (!dao.hasPermission(Permission.edit_prices)) {
			price.setEnabled(false);
			rebate.setEnabled(false);
			taxable.setEnabled(false);

			// Without edit_prices, a zero rebate row is hidden. The price row is hidden when the
			// price is 0.
			if (taskItem.getRebate() == 0) {
				findViewById(R.id.rebateRow).setVisibility(View.GONE);
			}

			if (taskItem.getPrice() != null && taskItem.getPrice().signum() == 0) {
				findViewById(R.id.priceRow).setVisibility(View.GONE);
			}
		}
	}

	@Override
	public int getMenuId() {
		return R.menu.task_item_edit;
	}

	@Override
	public Task getTask() {
		return null;
	}
}
