/*
 * Lets the user create or edit a client or a node (both addressed records) and returns the result
 * to the calling screen. The inherited edit lifecycle sets up the record and view in this order:
 * setLocalVariablesFromExtras picks the record from the saved state or the intent, then onCreate
 * fills the view for a new or existing record and registers listeners for server updates and
 * barcode scans. The spinners share a skip_listener tag so that the selection made while filling
 * them is not taken as a user edit. On save, updateRecordFromFields copies the views back into the
 * record. The record is then stored locally, a create or update command is queued, and the record,
 * task and optional property-group values go back to the caller through the result intent.
 */
package cc.diffusion.progression.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.adapter.item.SpinnerSimpleItem;
import cc.diffusion.progression.android.activity.component.CountryComboBox;
import cc.diffusion.progression.android.activity.component.DecimalDigitsInputFilter;
import cc.diffusion.progression.android.activity.component.EditMode;
import cc.diffusion.progression.android.activity.component.InputFilterMinMax;
import cc.diffusion.progression.android.activity.component.ProgressionField;
import cc.diffusion.progression.android.activity.component.PropertyGroupEdit;
import cc.diffusion.progression.android.activity.component.ProvinceComboBox;
import cc.diffusion.progression.android.activity.component.TaxConfigSpinner;
import cc.diffusion.progression.android.activity.scan.BarcodeProcessor;
import cc.diffusion.progression.android.activity.scan.MotorolaDataWedge;
import cc.diffusion.progression.android.command.mobile.CreateRecordCommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordCommand;
import cc.diffusion.progression.android.dao.ProgressionDbHelper;
import cc.diffusion.progression.android.utils.IntentIntegrator;
import cc.diffusion.progression.android.utils.Languages;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.base.Address;
import cc.diffusion.progression.ws.mobile.base.AddressedRecord;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Type;
import cc.diffusion.progression.ws.mobile.client.Client;
import cc.diffusion.progression.ws.mobile.client.Node;
import cc.diffusion.progression.ws.mobile.product.ProductPriceList;
import cc.diffusion.progression.ws.mobile.tax.TaxableRecord;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.integration.android.IntentResult;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

/**
 * Only RecordType.CLIENT and RecordType.NODE are accepted. Most branches below cast
 * addressedRecord to Client or Node according to recordType, so the two fields must always agree.
 */
public class AddressedRecordEditActivity extends BaseRecordEditActivity implements DirtyAware, ActionMenuActivity, BarcodeAwareActivity {

	private static final Logger LOG = Logger.getLogger(AddressedRecordEditActivity.class);
	
	/**
	 * Client or node, read from the launching intent. Any other value makes
	 * setLocalVariablesFromExtras throw.
	 */
	private RecordType recordType;

	/**
	 * The record being edited. It is shared by every fill, update and save method and is mutated
	 * in place until saveRecord hands it back.
	 */
	private AddressedRecord addressedRecord;

	/**
	 * True when no record came from the saved state or the intent. saveRecord uses it to decide
	 * whether empty property values are still returned.
	 */
	private boolean newRecord;

	private String propGroupName; //nom du groupe QR ou BC scanne

	/**
	 * Prefix of the edited record's own property group. saveRecord reads values under this prefix
	 * and returns them under the caller's names in props.
	 */
	private String entityPropGroupName;

	private ArrayList props; //propriétés du groupe qr ou bc scanné

	/**
	 * Buffers characters typed by keyboard-emulating scanners until an Enter key arrives.
	 */
	private StringBuilder barcode;

	private Type type;	// Conserver le type en cas de rotation
	
	@Override
	protected Record getRecord() {
		return addressedRecord;
	}

	@Override
	protected Type getType() {
		return type;
	}

	@Override
	protected void setLocalVariablesFromExtras(Bundle savedInstanceState){
		recordType = (RecordType) getIntent().getSerializableExtra("recordType");
		// Fails fast before any view work, because every later method assumes a client or a node.
		if (recordType != RecordType.CLIENT && recordType != RecordType.NODE) {
			throw new IllegalArgumentException("Unsupported recordType : "+recordType.toString());
		}
		if (savedInstanceState != null) {
			// After a rotation the saved copy wins over the intent extra, so edits made before the
			// rotation are kept.
			addressedRecord = (AddressedRecord) savedInstanceState.getSerializable("addressedRecord");
			type = (Type) savedInstanceState.getSerializable("type");
		} else {
			addressedRecord = (AddressedRecord) getIntent().getSerializableExtra("addressedRecord");
		}
		propGroupName = getIntent().getStringExtra("propGroupName");
		if(getIntent().getSerializableExtra("props") != null) {
			props = (ArrayList) getIntent().getSerializableExtra("props");
		}
		if(getIntent().getStringExtra("entityPropGroupName") != null) {
			entityPropGroupName = getIntent().getStringExtra("entityPropGroupName");
		}
		// Evaluated before the blank record is created below, so it reflects whether the caller
		// passed a record.
		newRecord = addressedRecord == null;
		if (addressedRecord == null) {
			if (recordType == RecordType.CLIENT) {
				addressedRecord = new Client();
			} else if (recordType == RecordType.NODE) {
				addressedRecord = new Node();
			} else {
				throw new IllegalArgumentException("Unsupported recordType : "+recordType.toString());
			}
			// An id of 0, together with a missing UID, is how onCreate recognizes a new record.
			addressedRecord.setId(0L);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a rotation the type spinner is tagged so that its first selection callback is
		// ignored. That callback fires when the restored selection is applied, and ignoring it
		// means the record is not marked dirty for it.
		if (savedInstanceState != null && findViewById(R.id.type) != null) {
			findViewById(R.id.type).setTag(R.integer.skip_listener, new Boolean(true));
		}

		IntentFilter filter;
		// Clients and nodes listen for different actions, both under the EDIT category.
		if(recordType == RecordType.CLIENT) {
			filter = new IntentFilter("cc.diffusion.progression.android.ACTION_EDIT_CLIENT");
		} else {
			filter = new IntentFilter("cc.diffusion.progression.android.ACTION_EDIT_NODE");
			((ImageButton) findViewById(R.id.deleteClient)).setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_trash).sizeDp(24).colorRes(R.color.defaultText));
		}
		filter.addCategory("cc.diffusion.progression.android.EDIT");
		registerManagedReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				AddressedRecord serverAddressedRecord = (AddressedRecord) intent.getSerializableExtra("addressedRecord");
				// Only applies a broadcast that refers to the same record as the one being edited,
				// compared through their record references. It copies the server id so later saves
				// target the stored record.
				if (addressedRecord != null && RecordsUtils.createRecordRef(addressedRecord).equals(RecordsUtils.createRecordRef(serverAddressedRecord))) {
					addressedRecord.setId(serverAddressedRecord.getId());
					EditText name = findViewById(R.id.name);
					// The label shown in the view is compared with the record's label, so a name
					// the user has typed since then is never replaced.
					if (name.getText().toString().equals(addressedRecord.getLabel())) {
						// Le nom n'a pas été modifié entretemps
						addressedRecord.setLabel(serverAddressedRecord.getLabel());
						name.setText(serverAddressedRecord.getLabel());
						setTitle(serverAddressedRecord.getLabel());
					}
				}
			}
		}, filter);
		// Scans from Motorola DataWedge go through the same processBarcode path as camera and
		// keyboard scans.
		MotorolaDataWedge.setupReceiver(this, new BarcodeProcessor() {
			@Override
			public void process(String barcode) {
				processBarcode(barcode);
			}
		});

		// A record with no UID and id 0 is treated as new. It gets a fresh UID here, before
		// initNewRecordView runs.
		if (!StringUtils.isNotEmpty(addressedRecord.getUID()) && addressedRecord.getId() == 0) {
			addressedRecord.setUID(Utils.createUID());
			// New record
			initNewRecordView();
		}
		else {
			// After a rotation the type restored from the saved state is kept instead of being
			// read from the database again.
			if (type == null) {
				type = (Type)dao.get(addressedRecord.getTypeRef());
			}

			// Existing record
			fillViewWithRecord();
		}

		// When the company does not use the specific address fields, they are hidden. A large
		// layout hides the whole address group and stops column 1 from stretching or shrinking.
		// Other layouts hide each address, phone, fax and email row one by one.
		if(!dao.isCieUseSpecificField()) {
			if(isLargeLayout()) {
				findViewById(R.id.addressGroup).setVisibility(View.GONE);
				TableLayout layout = findViewById(R.id.tableLayout);
				if(layout != null) {
					layout.setColumnStretchable(1, false);
					layout.setColumnShrinkable(1, false);
				}
			} else {
				Integer[] rows = {R.id.rowAddress, R.id.rowApp, R.id.rowCity, R.id.rowProvince, R.id.rowCountry, R.id.rowPostalCode, R.id.rowPhone, R.id.rowFax, R.id.rowEmail};
				for(Integer row : rows) {
					findViewById(row).setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	protected void setupStaticFields() {
		((TextView)findViewById(R.id.lblName)).setText(getString(R.string.name) + ":");
		((TextView)findViewById(R.id.lblType)).setText(getString(R.string.type) + ":");
		if(dao.isCieUseSpecificField()) {
			((TextView)findViewById(R.id.lblAddress)).setText(getString(R.string.address) + ":");
			((TextView)findViewById(R.id.lblApp)).setText(getString(R.string.app) + ":");
			((TextView)findViewById(R.id.lblCity)).setText(getString(R.string.city) + ":");
			((TextView)findViewById(R.id.lblProvince)).setText(getString(R.string.province) + ":");
			((TextView)findViewById(R.id.lblCountry)).setText(getString(R.string.country) + ":");
			((TextView)findViewById(R.id.lblPostalCode)).setText(getString(R.string.postalCode) + ":");
			((TextView)findViewById(R.id.lblPhone)).setText(getString(R.string.phone) + ":");
			((TextView)findViewById(R.id.lblFax)).setText(getString(R.string.fax) + ":");
			((TextView)findViewById(R.id.lblEmail)).setText(getString(R.string.email) + ":");
		}
		if(recordType == RecordType.NODE) {
			((TextView)findViewById(R.id.lblClient)).setText(getString(R.string.client) + ":");
		} else if(recordType == RecordType.CLIENT) {
			((TextView)findViewById(R.id.lblPriceList)).setText(getString(R.string.priceList) + ":");
			((TextView)findViewById(R.id.lblTaxConfig)).setText(getString(R.string.taxes) + ":");
			((TextView)findViewById(R.id.lblLang)).setText(getString(R.string.lang) + ":");
		}
	}

	@Override
	protected void setLayout() {
		if(recordType == RecordType.CLIENT) {
			setContentView(R.layout.client_edit);
		} else if(recordType == RecordType.NODE){
			setContentView(R.layout.node_edit);
		}
	}

	@Override
	protected void initNewRecordView() {
		String publicType = "";
		if(recordType == RecordType.CLIENT) {
			setTitle(getTitleString());
			publicType = ProgressionDbHelper.CLIENT_TYPE;
		} else if(recordType == RecordType.NODE) {
			setTitle(getTitleString());
			publicType = ProgressionDbHelper.NODE_TYPE;
		}

		// With an empty type table there is nothing to put in the type spinner, so a message
		// dialog is shown instead.
		if (dao.isTableEmpty(publicType)) {
			showMessageDialog(R.string.noType, true);
			return;
		}

		setDirty();

		Spinner typeSpinner = (Spinner) findViewById(R.id.type);
		EditText name = (EditText) findViewById(R.id.name);
		name.setText(addressedRecord.getLabel());
		// A new node takes the task's client. If the task has no client, the delete-client button
		// is disabled.
		if(recordType == RecordType.NODE) {
			if (task.getClientRef() != null) {
				((Node)addressedRecord).setClientRef(task.getClientRef());
				((TextView)findViewById(R.id.client)).setText(task.getClientRef().getLabel());
				findViewById(R.id.deleteClient).setOnClickListener(new DeleteClientClick());
			} else {
				findViewById(R.id.deleteClient).setEnabled(false);
			}
		}
		// A caller may impose the type through entityTypeId. A non-zero id preselects that type
		// and locks the spinner. With 0 the user picks freely.
		long typeId = getIntent().getLongExtra("entityTypeId", 0);
		fillTypeList(typeId);
		typeSpinner.setEnabled(typeId != 0 ? false : true);
		fillLangList();
		// With the product module both the tax and price-list rows are filled. Otherwise a client
		// hides them.
		if(dao.isCieHasModule("product")) {
			fillTaxConfigList();
			fillProductPriceList();
		} else if(recordType == RecordType.CLIENT) {
			findViewById(R.id.rowPriceList).setVisibility(View.GONE);
			findViewById(R.id.rowTaxConfig).setVisibility(View.GONE);
		}
		// The selected type is read straight from the spinner. A type whose id is null is passed
		// on as no type.
		type = (Type) typeSpinner.getSelectedItem();
		// The entity name is the record type lower-cased with a fixed French locale, so the result
		// does not depend on the device language.
		displayEditDynamicProperties(recordType.toString().toLowerCase(Locale.FRENCH), this, task, addressedRecord, type.getId() != null ? type : null, dynamicFields, focusField, mode, false);
	}

	@Override
	protected void fillViewWithRecord() {
		setTitle(addressedRecord.getLabel());
		type = (Type) dao.get(addressedRecord.getTypeRef());

		// Les données
		EditText name = (EditText) findViewById(R.id.name);
		name.setText(addressedRecord.getLabel());
		new ProgressionField(this, name);
		if(recordType == RecordType.NODE) {
			Node node = (Node) addressedRecord;
			// A node without a client shows no delete button. With a client, the button clears it
			// through DeleteClientClick.
			if (node.getClientRef() != null) {
				((TextView)findViewById(R.id.client)).setText(node.getClientRef().getLabel());
				findViewById(R.id.deleteClient).setOnClickListener(new DeleteClientClick());
			} else {
				findViewById(R.id.deleteClient).setVisibility(View.GONE);
			}
		}
		// A record without a type reference passes 0, which matches no type, so the spinner keeps
		// its default selection.
		fillTypeList(addressedRecord.getTypeRef() != null ? addressedRecord.getTypeRef().getId() : 0);
		fillLangList();

		if(dao.isCieHasModule("product")) {
			fillTaxConfigList();
			fillProductPriceList();
		} else {
			findViewById(R.id.rowPriceList).setVisibility(View.GONE);
			findViewById(R.id.rowTaxConfig).setVisibility(View.GONE);
		}

		// The address fields are filled only when the specific fields are in use and the record
		// has an address. Otherwise the fields stay empty.
		if(dao.isCieUseSpecificField() && addressedRecord.getAddress() != null) {
			((EditText) findViewById(R.id.address)).setText(addressedRecord.getAddress().getAddress());
			((EditText) findViewById(R.id.city)).setText(addressedRecord.getAddress().getCity());
			((EditText) findViewById(R.id.app)).setText(addressedRecord.getAddress().getApp());
			((ProvinceComboBox) findViewById(R.id.province)).setText(addressedRecord.getAddress().getProvince());
			((CountryComboBox) findViewById(R.id.country)).setText(addressedRecord.getAddress().getCountry());
			((EditText) findViewById(R.id.postalCode)).setText(addressedRecord.getAddress().getPostalCode());
			((EditText) findViewById(R.id.phone)).setText(addressedRecord.getAddress().getPhone());
			((EditText) findViewById(R.id.fax)).setText(addressedRecord.getAddress().getFax());
			((EditText) findViewById(R.id.email)).setText(addressedRecord.getAddress().getEmail());
		}

		if(recordType == RecordType.CLIENT) {
			Client client = (Client) addressedRecord;
			EditText rebate = (EditText) findViewById(R.id.rebate);
			rebate.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
			rebate.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(3, 2), new InputFilterMinMax("0", "100")});
			// The rebate is stored as a fraction and shown as a percentage formatted in US style,
			// for example 0.25 gives "25". A null rebate shows "0". The input filters keep the
			// typed value within 0 to 100.
			rebate.setText(NumberFormat.getInstance(Locale.US).format((client.getRebate() == null ? 0.0f : client.getRebate()) * 100));
		}
	}

	/**
	 * Fills the price-list spinner for clients only, and hides its row when the price_list module
	 * is missing.
	 */
	private void fillProductPriceList() {
		if(recordType != RecordType.CLIENT)
			return;
		if(!dao.isCieHasModule("price_list")) {
			findViewById(R.id.rowPriceList).setVisibility(View.GONE);
			return;
		}

		final Spinner spinner = (Spinner) findViewById(R.id.priceList);
		List<ProductPriceList> priceListList = dao.getProductPriceListsForSpinner();
		// A blank list at index 0 lets the client have no price list. Its id is null, so the
		// matching loop below never selects it.
		priceListList.add(0, new ProductPriceList());
		final Client client = (Client) addressedRecord;
		if(client.getProductPriceListRef() != null) {
			// La liste de prix du client a été retirée : l'ajouter pour pouvoir l'afficher
			ProductPriceList priceList = (ProductPriceList) dao.get(client.getProductPriceListRef());
			// A price list the client still points to but which has been removed is appended, so
			// the current value can still be shown and selected.
			if(priceList != null && priceList.getRemoved() != null) {
				priceListList.add(priceList);
			}
		}
		ArrayAdapter<ProductPriceList> adapter = new ArrayAdapter<ProductPriceList>(this, android.R.layout.simple_spinner_item, priceListList);
		spinner.setAdapter(adapter);
		// The tag makes the listener ignore the first selection callback, which fires when the
		// adapter and the initial selection are set, so loading does not mark the record dirty.
		spinner.setTag(R.integer.skip_listener, new Boolean(true));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if(spinner.getTag(R.integer.skip_listener) != null && (Boolean)spinner.getTag(R.integer.skip_listener)) {
					spinner.setTag(R.integer.skip_listener, new Boolean(false));
					return;
				}
				setDirty();
				ProductPriceList selectedObj = (ProductPriceList) spinner.getSelectedItem();
				// Picking the blank entry builds a reference from a list with a null id.
				client.setProductPriceListRef(RecordsUtils.createRecordRef(selectedObj));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// The counter starts at -1 and is incremented before the check, so it equals the index of
		// the current item. When nothing matches, the spinner stays on the blank entry at index 0.
		int position = -1;
		if(client.getProductPriceListRef() != null) {
			for(ProductPriceList obj : priceListList) {
				position++;
				if(obj.getId() != null && obj.getId().longValue() == client.getProductPriceListRef().getId()) {
					spinner.setSelection(position);
					break;
				}
			}
		}
	}

	private void fillTaxConfigList() {
		// Taxes are chosen only for clients. The spinner fills itself from the record cast as a
		// taxable record.
		if(recordType != RecordType.CLIENT)
			return;
		TaxConfigSpinner spinner = (TaxConfigSpinner) findViewById(R.id.taxConfig);
		// With the Acomba module, the list is limited to tax configurations that have an external
		// id and are not exceptions.
		String extraWhere = dao.hasModuleAcomba() ? "externalId is not null AND exception = 0" : null;
		spinner.fillList((TaxableRecord)getRecord(), extraWhere);
	}

	/**
	 * Fills the language spinner for clients only, defaulting the language when the client has
	 * none.
	 */
	protected void fillLangList() {
		if(recordType != RecordType.CLIENT)
			return;
		final Spinner spinner = (Spinner) findViewById(R.id.lang);
		List<SpinnerSimpleItem> langList = Languages.getInstance(AddressedRecordEditActivity.this).getList();
		String lang = ((Client) addressedRecord).getLang();
		// The language falls back in order: the client's own, then the company default from the
		// profile, then "fr". For example, a blank client language with no profile selects "fr".
		if(GenericValidator.isBlankOrNull(lang)) {
			Profile profile = dao.getProfile(false);
			if(profile != null) {
				lang = profile.getCie().getDefaultLang();
			}
		}
		if(GenericValidator.isBlankOrNull(lang)) {
			lang = "fr";
		}
		ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, langList);
		spinner.setAdapter(adapter);
		// Same skip-once tag as the price list, so the initial setSelection does not mark the
		// record dirty.
		spinner.setTag(R.integer.skip_listener, new Boolean(true));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if(spinner.getTag(R.integer.skip_listener) != null && (Boolean)spinner.getTag(R.integer.skip_listener)) {
					spinner.setTag(R.integer.skip_listener, new Boolean(false));
					return;
				}
				setDirty();
				SpinnerSimpleItem type = (SpinnerSimpleItem) spinner.getSelectedItem();
				((Client) addressedRecord).setLang(type.getValue());
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				displayEditDynamicProperties(recordType.toString(), AddressedRecordEditActivity.this, task, addressedRecord, null, dynamicFields, focusField, mode, false);
			}
		});
		int position = -1;
		// Selects the first entry whose value equals the chosen language. If none matches, the
		// spinner keeps its first item.
		for(SpinnerSimpleItem obj : langList) {
			position++;
			if(obj.getValue().equals(lang)) {
				spinner.setSelection(position);
				break;
			}
		}
	}

	@Override
	protected void fillTypeList(long typeId) {
		Spinner spinner = (Spinner) findViewById(R.id.type);

		RecordType recordTypeType = recordType == RecordType.CLIENT ? RecordType.CLIENT_TYPE : RecordType.NODE_TYPE;
		// Reads the type list for clients or nodes, matching recordType.
		List<Type> typeList = dao.getTypes(recordTypeType, 0, 0);
		ArrayAdapter<Type> adapter =
				new ArrayAdapter<Type>(this, android.R.layout.simple_spinner_item, typeList);
		spinner.setAdapter(adapter);
		int position = -1;
		for(Type type : typeList) {
			position++;
			// The Long id is unboxed for the comparison, so the null check must come first. An id
			// of 0 matches no type.
			if(type.getId() != null && type.getId() != null && type.getId() == typeId) {
				spinner.setSelection(position);
				break;
			}
		}

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				// Consumes the skip tag set in onCreate after a rotation, so restoring the
				// selection neither marks the record dirty nor redraws the properties.
				if(spinner.getTag(R.integer.skip_listener) != null && (Boolean)spinner.getTag(R.integer.skip_listener)) {
					spinner.setTag(R.integer.skip_listener, new Boolean(false));
					return;
				}
				// skipDirty is a one-shot flag from the parent: it suppresses a single dirty mark
				// and is then reset.
				if (!skipDirty) {
					setDirty();
				} else {
					skipDirty = false;
				}
				Type selectedObj = (Type) spinner.getSelectedItem();
				// Each real selection redraws the dynamic properties for the chosen type. A type
				// with a null id redraws them with no type.
				displayEditDynamicProperties(recordType.toString(), AddressedRecordEditActivity.this, task, addressedRecord, selectedObj.getId() == null ? null : selectedObj, dynamicFields, focusField, mode, false);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				displayEditDynamicProperties(recordType.toString(), AddressedRecordEditActivity.this, task, addressedRecord, null, dynamicFields, focusField, mode, false);
			}
		});
		// Existing records keep their type. Only new records can change it.
		if(addressedRecord.getId() != 0) {
			spinner.setEnabled(false);
		}
	}

	@Override
	protected void setupActionButton() {
		FloatingActionButton fab = findViewById(R.id.fab);
		fab.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{0}}, new int[]{getResources().getColor(R.color.plive)}));
		fab.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_save).color(Color.WHITE));
		if((mode == EditMode.UPDATE && dao.hasEntityPermission(recordType.toString(), CRUDPermission.update))
			|| (mode == EditMode.CREATE && dao.hasEntityPermission(recordType.toString(), CRUDPermission.create))) {
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveRecord();
				}
			});
		} else {
			fab.hide();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuItem itemBarCode = menu.findItem(R.id.scan);
		itemBarCode.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_barcode).actionBarSize().color(Color.WHITE));
		itemBarCode.setVisible(mobileConf.barcodeActive);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.scan:
			// Starts a scan. Its result comes back in onActivityResult under
			// IntentIntegrator.REQUEST_CODE.
			IntentIntegrator integrator = new IntentIntegrator(this);
			integrator.startScan(this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected boolean updateRecordFromFields(boolean save) {
		if(addressedRecord.getProperties() == null) {
			addressedRecord.setProperties(new ArrayOfProperty());
		}
		EditText name = (EditText) findViewById(R.id.name);
		addressedRecord.setLabel(name.getText().toString());
		Spinner type = (Spinner) findViewById(R.id.type);
		Type selectedType = (Type) type.getSelectedItem();
		// The reference is rebuilt from the spinner every time, so the type chosen in the view
		// always wins over the stored one.
		addressedRecord.setTypeRef(RecordsUtils.createRecordRef(selectedType));

		if(recordType == RecordType.CLIENT) {
			Client client = (Client) addressedRecord;
			Spinner lang = (Spinner) findViewById(R.id.lang);
			SpinnerSimpleItem selectedLang = (SpinnerSimpleItem) lang.getSelectedItem();
			client.setLang(selectedLang.getValue());

			EditText rebate = (EditText) findViewById(R.id.rebate);
			String value = rebate.getText().toString();
			// Turns the percentage back into a fraction, for example "12.5" becomes 0.125. Text
			// that is not a number sets the rebate to 0.
			if(NumberUtils.isNumber(value)) {
				client.setRebate(Float.parseFloat(value) / 100);
			} else {
				client.setRebate(0f);
			}
		}
		// An address object is created only when the specific fields are in use. Otherwise the
		// record's address is left as it is.
		if(dao.isCieUseSpecificField()) {
			if(addressedRecord.getAddress()== null) {
				addressedRecord.setAddress(new Address());
			}
			addressedRecord.getAddress().setAddress(((EditText)findViewById(R.id.address)).getText().toString());
			addressedRecord.getAddress().setApp(((EditText)findViewById(R.id.app)).getText().toString());
			addressedRecord.getAddress().setCity(((EditText)findViewById(R.id.city)).getText().toString());
			addressedRecord.getAddress().setProvince(((ProvinceComboBox) findViewById(R.id.province)).getText());
			addressedRecord.getAddress().setCountry(((CountryComboBox)findViewById(R.id.country)).getText());
			addressedRecord.getAddress().setPostalCode(((EditText)findViewById(R.id.postalCode)).getText().toString());
			addressedRecord.getAddress().setPhone(((EditText)findViewById(R.id.phone)).getText().toString());
			addressedRecord.getAddress().setFax(((EditText)findViewById(R.id.fax)).getText().toString());
			addressedRecord.getAddress().setEmail(((EditText)findViewById(R.id.email)).getText().toString());
		}
		updatePropertyInRecord(save);
		return true;
	}

	@Override
	protected void saveRecord() {
		// Validation runs before anything changes, so a missing name leaves the record and the
		// task untouched.
		if (!validateMandatoryProperties()) return;
		Intent data = new Intent();
		updateRecordFromFields(true);
		dao.saveRecord(addressedRecord);
		generateCommand(RecordsUtils.createRecordRef(task), addressedRecord);
		// The task is linked to this client or node only when the screen was not opened for a
		// property group. With a group, the values go back through the props map instead.
		if(task != null && GenericValidator.isBlankOrNull(propGroupName)) {
			if(recordType == RecordType.CLIENT) {
				task.setClientRef(RecordsUtils.createRecordRef(addressedRecord));
				if(dao.isCieUseSpecificField() && addressedRecord.getAddress() != null) {
					task.setClientAddress(addressedRecord.getAddress());
				 }
			} else {
				task.setNodeRef(RecordsUtils.createRecordRef(addressedRecord));
				if(dao.isCieUseSpecificField() && addressedRecord.getAddress() != null) {
					task.setNodeAddress(addressedRecord.getAddress());
				 }
			}
		}
		if(propGroupName != null) {
			// Builds the values returned for the caller's property group. The group name holds the
			// label, and the .id and .uid keys hold the identifiers.
			Map<String, Object> props = new HashMap<String, Object>();
			props.put(propGroupName, addressedRecord.getPropertyValue("label"));
			props.put(propGroupName+".id", String.valueOf(addressedRecord.getId()));
			props.put(propGroupName+".uid", addressedRecord.getUID());
			// Each caller name is mapped to this record's property with the same suffix. For
			// example, "site.phone" gives the suffix ".phone" and reads entityPropGroupName +
			// ".phone".
			for(String propName : (ArrayList<String>)this.props) {
				String suffix = propName.substring(propName.indexOf("."));
				String value = (String) RecordsUtils.getPropertyValue(addressedRecord, entityPropGroupName+suffix);
				// Empty values are left out of the map unless the record is new.
				if(StringUtils.isNotEmpty(value) || newRecord) {
					props.put(propName, value);
				}
			}
			data.putExtra("propGroupName", propGroupName);
			data.putExtra("props", (HashMap)props);
		}
		data.putExtra("task", task);
		data.putExtra("addressedRecord", addressedRecord);
		data.putExtra("recordType", recordType);
		data.putExtra("newRecord", newRecord);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * CREATE mode queues a create command linked to the task. Every other mode queues an update
	 * command. Both are queued under the task's UID.
	 */
	private void generateCommand(RecordRef taskRef, AddressedRecord record) {
		if(mode == EditMode.CREATE) {
			CreateRecordCommand createRecordCommand = new CreateRecordCommand(record, taskRef);
			dao.queueCommand(this, progressionServiceConnection, createRecordCommand, taskRef.getUID(), true);
		} else {
			UpdateRecordCommand updateRecordCommand = new UpdateRecordCommand(record);
			dao.queueCommand(this, progressionServiceConnection, updateRecordCommand, taskRef.getUID(), true);
		}
	}

	@Override
	protected boolean validateMandatoryProperties() {
		List<Integer[]> mandatories = new ArrayList<Integer[]>();
		mandatories.add(new Integer[]{R.id.name, R.string.name});

		for(Integer[] mandatory : mandatories) {
			View view = findViewById(mandatory[0]);
			boolean error = false;
			if(view instanceof EditText) {
				EditText validate = (EditText) view;
				if(validate.getText().toString().length() == 0) {
					error = true;
				}
			}
			if(error) {
				Toast.makeText(this, String.format(getString(R.string.fieldMandatory), getText(mandatory[1])), Toast.LENGTH_SHORT).show();
				findViewById(mandatory[0]).requestFocus();
				return false;
			}
		}
		return validateMandatoryDynamicProperties();
	}

	@Override
	protected boolean validateMandatoryDynamicProperties() {
		return true;
	}

	/**
	 * Applies the result of a property-group or entity selection to this record. The selected
	 * record is saved locally only when it is a client or a node (any case).
	 */
	private void postEditEntity(Record selectedRecord, String entityName, String propGroupName, Map<?, ?> props, String propDefName, boolean fromScan, RecordRef selectedObjRef) {
		if("client".equalsIgnoreCase(entityName)
			|| "node".equalsIgnoreCase(entityName)) {
			dao.saveRecord(selectedRecord);
		}

		if(propGroupName != null) {
			//MAJ de id et uid du groupe de QR ou de BC
			RecordsUtils.updatePropertyValue(addressedRecord, propGroupName+".id", props.get(propGroupName+".id"));
			RecordsUtils.updatePropertyValue(addressedRecord, propGroupName+".uid", props.get(propGroupName+".uid"));
			//maj des autes props du grp mise a jour automatiquement
			for(Map.Entry<?, ?> entry : props.entrySet()) {
				String key = (String)entry.getKey();
				RecordsUtils.updatePropertyValue(addressedRecord, key, entry.getValue());
				updateDynamicField(key, entry.getValue());
			}
			// Refreshes the buttons of the matching group editor, found by its tag, so they
			// reflect the new values.
			View propGroupView = findViewById(R.id.propGroupView);
			if(propGroupView != null) {
				PropertyGroupEdit view = propGroupView.findViewWithTag(propGroupName);
				if(view != null) {
					view.setupButtons();
				}
			}
		} else {
			// With no group, only the single property named by propDefName receives the selected
			// reference.
			updateDynamicField(propDefName, selectedObjRef);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch(requestCode) {
		case IntentIntegrator.REQUEST_CODE: // scan par IntentIntegrator
			if(resultCode == RESULT_OK) {
				IntentResult scanResult =
						IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
				// A cancelled scan or an empty result is ignored.
				if(scanResult != null && scanResult.getContents() != null) {
					processBarcode(scanResult.getContents().trim());
				}
			}
			break;
		case 5: // edition d'un groupe de propriétés
			if(resultCode == RESULT_OK && intent != null) {
				Record selectedRecord = (Record) intent.getSerializableExtra("selectedRecord");
				RecordRef selectedObjRef = (RecordRef) intent.getSerializableExtra("recordRef");
				String entityName = intent.getStringExtra("entityName");
				String propGroupName = intent.getStringExtra("propGroupName");
				String propDefName = intent.getStringExtra("propDefName");
				HashMap props = (HashMap) intent.getSerializableExtra("props");
				postEditEntity(selectedRecord, entityName, propGroupName, props, propDefName, false, selectedObjRef);
				// Any accepted group edit marks the record dirty, so leaving the screen treats it
				// as changed.
				setDirty();
			}
			break;
		}
	}

	@Override
	public void processBarcode(String code) {
		if(code != null) {
			code = code.trim();
		}
		if(StringUtils.isNotEmpty(code)) {
			View view = getCurrentFocus();
			if(view != null && view instanceof EditText) {
				((EditText)view).setText(code);
			}
		}
	}


	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// The view values are copied into the record first, so text typed before a rotation is
		// kept in the serialized record. False is passed because this is not a real save.
		updateRecordFromFields(false);
		savedInstanceState.putSerializable("addressedRecord", addressedRecord);
		savedInstanceState.putSerializable("type", type);

		// Et ensuite on peut sauvegarder la vue
		super.onSaveInstanceState(savedInstanceState);
	}

	//Ecouteurs de touche (lecteurs de type imitation clavier)
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes straight to normal handling and is never added to the scan buffer.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		if(barcode == null) {
			barcode = new StringBuilder();
		}
		// Each key's display label is appended, so a keyboard-emulating scanner builds the code
		// one character at a time.
		barcode.append(event.getDisplayLabel());
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// An Enter with buffered characters ends the scan: the code is processed and the event is
		// consumed. Resetting the buffer here lets the matching key-up Enter pass through
		// normally.
		if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
				barcode != null && barcode.length() > 0) {
			processBarcode(barcode.toString().trim());
			barcode = new StringBuilder();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Detaches the client from the node. The existing reference is blanked in place (id 0, UID and
	 * label cleared) instead of being removed, and the button hides itself.
	 */
	private class DeleteClientClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			((TextView) findViewById(R.id.client)).setText("");
			RecordRef clientRef = ((Node) addressedRecord).getClientRef();
			if (clientRef != null) {
				clientRef.setId(0L);
				clientRef.setUID(null);
				clientRef.setLabel(null);
			}
			v.setVisibility(View.GONE);
		}
	}

	@Override
	public int getMenuId() {
		return R.menu.addressed_record_edit;
	}

}
