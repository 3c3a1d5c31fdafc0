/*
 * Edits one Resource record, its label, type, client/node/human-resource references and
 * type-specific dynamic properties, and creates it when none is passed in.
 * setLocalVariablesFromExtras loads the resource from saved state or the launching intent;
 * onCreate then either prepares a new record from the task's references or fills the view from the
 * existing one. The type spinner rebuilds the dynamic fields; saveRecord checks the label and
 * mandatory fields, copies the fields into the resource, stores it through dao, queues a create or
 * update command and returns the task and resource to the caller. Barcodes from a DataWedge
 * broadcast, a zxing scan or keyboard keystrokes all end in processBarcode, which writes into the
 * focused text field.
 */
package cc.diffusion.progression.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.component.EditMode;
import cc.diffusion.progression.android.activity.component.ProgressionField;
import cc.diffusion.progression.android.activity.scan.BarcodeProcessor;
import cc.diffusion.progression.android.activity.scan.MotorolaDataWedge;
import cc.diffusion.progression.android.command.mobile.CreateRecordCommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordCommand;
import cc.diffusion.progression.android.dao.ProgressionDbHelper;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Type;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;
import cc.diffusion.progression.ws.mobile.resource.Resource;
import cc.diffusion.progression.ws.mobile.resource.ResourceType;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.validator.GenericValidator;

public class EquipmentEditActivity extends BaseRecordEditActivity implements DirtyAware, ActionMenuActivity,
		BarcodeAwareActivity {
	/**
	 * The edited record, shared with the broadcast receiver and the delete listeners; once
	 * setLocalVariablesFromExtras has run it is never null, because a fresh Resource with id 0 is
	 * made when none is supplied.
	 */
	private Resource resource;
	/**
	 * Type of the edited resource: restored from saved state, read from dao for an existing
	 * record, or taken from the spinner for a new one.
	 */
	private ResourceType resourceType;
	private IconDrawable deleteIcon;
	/**
	 * Display labels of keys pressed since the last Enter, for scanners that type like a keyboard;
	 * created lazily in onKeyDown and replaced after each processed Enter in dispatchKeyEvent.
	 */
	private StringBuilder barcode;

	@Override
	protected Record getRecord() {
		return resource;
	}

	@Override
	protected Type getType() {
		return resourceType;
	}

	@Override
	protected void setLocalVariablesFromExtras(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// On recreation the type spinner is tagged so that its next onItemSelected callback is
			// swallowed once, instead of marking the record dirty and rebuilding the dynamic
			// fields.
			findViewById(R.id.type).setTag(R.integer.skip_listener, new Boolean(true));
			resource = (Resource) savedInstanceState.getSerializable("resource");
			resourceType = (ResourceType) savedInstanceState.getSerializable("resourceType");
		} else {
			// Precondition: without saved state the launching intent must carry an extras bundle,
			// though its "resource" entry may be absent.
			resource = (Resource) getIntent().getExtras().getSerializable("resource");
		}
		// A new Resource has id 0 and no UID; onCreate uses exactly that pair to choose the
		// new-record path.
		if (resource == null) {
			resource = new Resource();
			resource.setId(0L);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		recordType = RecordType.RESOURCE;

		// Delete icons for client, node and human resource
		deleteIcon = new IconDrawable(this, FontAwesomeIcons.fa_trash).sizeDp(24).colorRes(R.color.defaultText);
		((ImageButton) findViewById(R.id.deleteClient)).setImageDrawable(deleteIcon);
		((ImageButton) findViewById(R.id.deleteNode)).setImageDrawable(deleteIcon);
		((ImageButton) findViewById(R.id.deleteHR)).setImageDrawable(deleteIcon);

		// Setup Broadcast Receiver with action
		// 'cc.diffusion.progression.android.ACTION_EDIT_RESOURCE' / category
		// 'cc.diffusion.progression.android.EDIT'
		// to update the edited resource.
		IntentFilter filterEditResource = new IntentFilter(
				"cc.diffusion.progression.android.ACTION_EDIT_RESOURCE");
		filterEditResource.addCategory("cc.diffusion.progression.android.EDIT");
		// Matches the broadcast resource against the edited one by record reference. On a match
		// the id is always copied, but the label only changes if the user has not edited the name
		// field: with field and label both "Pump" and a received label "Pump A", field, label and
		// title become "Pump A"; if the field reads "Pump 2", all three are left as they are.
		BroadcastReceiver receiverPostEditResource = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Resource receiveResource = (Resource) intent.getExtras().getSerializable("resource");
				EditText et;
				if (RecordsUtils.createRecordRef(resource).equals(
						RecordsUtils.createRecordRef(receiveResource))) {
					resource.setId(receiveResource.getId()); // Manage new resource
					et = (EditText) findViewById(R.id.name);
					// Check for user uncommitted change before updating resource label
					String label = et.getText().toString();
					if (label.equals(resource.getLabel())) {
						// Update resource label
						resource.setLabel(receiveResource.getLabel());
						et.setText(receiveResource.getLabel());
						setTitle(receiveResource.getLabel());
					}
				}
			}
		};
		// Register Broadcast Receiver with local intent
		registerManagedReceiver(receiverPostEditResource, filterEditResource);

		// Setup barcode scanner from Motorola Datawedge app
		MotorolaDataWedge.setupReceiver(this, new BarcodeProcessor() {
			@Override
			public void process(String barcode) {
				// DataWedge scans take the same path as zxing and keyboard scans.
				processBarcode(barcode);
			}
		});

		// Only a blank UID together with id 0 means a new record. A resource with a UID, or with a
		// non-zero id, is displayed as existing.
		if (GenericValidator.isBlankOrNull(resource.getUID()) && resource.getId() == 0) {
			resource.setUID(Utils.createUID());
			initNewRecordView();
		} else {
			// resourceType is null here unless it was restored from saved state.
			if (resourceType == null) {
				resourceType = (ResourceType) dao.get(resource.getTypeRef());
			}
			fillViewWithRecord();
		}
	}

	/**
	 * Sets the title of each given static field.
	 */
	@Override
	protected void setupStaticFields() {
		((TextView) findViewById(R.id.lblName)).setText(getString(R.string.name) + ":");
		((TextView) findViewById(R.id.lblType)).setText(getString(R.string.type) + ":");
		((TextView) findViewById(R.id.lblClient)).setText(getString(R.string.client) + ":");
		((TextView) findViewById(R.id.lblNode)).setText(getString(R.string.node) + ":");
		((TextView) findViewById(R.id.lblHR)).setText(getString(R.string.humanResource) + ":");
	}

	@Override
	protected boolean validateMandatoryDynamicProperties() {
		// No dynamic-property checks, so validateMandatoryProperties depends only on the fixed
		// fields.
		return true;
	}

	@Override
	protected void setLayout() {
		setContentView(R.layout.equipment_edit);
	}

	@Override
	protected void initNewRecordView() {
		ResourceType type = null;
		setTitle(getText(R.string.equipment));

		// With no resource type stored, a new resource cannot be typed, so a message is shown and
		// none of the fields are set up.
		if (dao.isTableEmpty(ProgressionDbHelper.RESOURCE_TYPE)) {
			showMessageDialog(R.string.noType, true);
		} else {
			// Create view
			setDirty();

			Spinner spinner = (Spinner) findViewById(R.id.type);
			EditText et = (EditText) findViewById(R.id.name);
			et.setText(resource.getLabel());

			// A new resource inherits the task's client, node and human-resource references; the
			// delete icon of each reference the task lacks is hidden.
			if (task.getClientRef() != null) {
				resource.setClientRef(task.getClientRef());
				((TextView) findViewById(R.id.client)).setText(task.getClientRef().getLabel());
				findViewById(R.id.deleteClient).setOnClickListener(new DeleteClientClick());
			} else {
				findViewById(R.id.deleteClient).setVisibility(View.GONE);
			}

			if (task.getNodeRef() != null) {
				resource.setNodeRef(task.getNodeRef());
				((TextView) findViewById(R.id.node)).setText(task.getNodeRef().getLabel());
				findViewById(R.id.deleteNode).setOnClickListener(new DeleteNodeClick());
			} else {
				findViewById(R.id.deleteNode).setVisibility(View.GONE);
			}

			if (task.getHumanResourceRef() != null) {
				resource.setHumanResourceRef(task.getHumanResourceRef());
				((TextView) findViewById(R.id.hr)).setText(task.getHumanResourceRef().getLabel());
				findViewById(R.id.deleteHR).setOnClickListener(new DeleteHRClick());
			} else {
				findViewById(R.id.deleteHR).setVisibility(View.GONE);
			}

			// With 0 the spinner keeps its first entry unless some type has id 0.
			fillTypeList(0);
			resourceType = (ResourceType) spinner.getSelectedItem();
			// The local type is always null, so a selected type without an id is passed on as
			// null.
			displayEditDynamicProperties("resource", this, task, resource, resourceType.getId() != null ? resourceType
					: type, dynamicFields, focusField, mode, false);
		}
	}

	@Override
	protected void fillViewWithRecord() {
		setTitle(resource.getLabel());
		// Read again from dao by typeRef, replacing any value restored from saved state.
		resourceType = (ResourceType) dao.get(resource.getTypeRef());
		EditText et = (EditText) findViewById(R.id.name);

		et.setText(resource.getLabel());
		new ProgressionField(this, et);

		if (resource.getClientRef() != null) {
			((TextView) findViewById(R.id.client)).setText(resource.getClientRef().getLabel());
			findViewById(R.id.deleteClient).setOnClickListener(new DeleteClientClick());
		} else {
			findViewById(R.id.deleteClient).setVisibility(View.GONE);
		}

		if (resource.getNodeRef() != null) {
			((TextView) findViewById(R.id.node)).setText(resource.getNodeRef().getLabel());
			findViewById(R.id.deleteNode).setOnClickListener(new DeleteNodeClick());
		} else {
			findViewById(R.id.deleteNode).setVisibility(View.GONE);
		}

		if (resource.getHumanResourceRef() != null) {
			((TextView) findViewById(R.id.hr)).setText(resource.getHumanResourceRef().getLabel());
			findViewById(R.id.deleteHR).setOnClickListener(new DeleteHRClick());
		} else {
			findViewById(R.id.deleteHR).setVisibility(View.GONE);
		}

		// A missing typeRef maps to 0; the spinner is then disabled, so an existing resource's
		// type cannot be changed here.
		fillTypeList(resource.getTypeRef() != null ? resource.getTypeRef().getId() : 0);
		((Spinner) findViewById(R.id.type)).setEnabled(false);
	}

	/**
	 * Sets the content of the list of possible types for the edited resource.
	 * 
	 * @param typeId
	 *            the id of the default selected type
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void fillTypeList(long typeId) {
		final Spinner spinner = (Spinner) findViewById(R.id.type);
		List<Type> types = dao.getTypes(RecordType.RESOURCE_TYPE, 0, 0);
		List<ResourceType> resourceTypes = new ArrayList<ResourceType>();
		for (Type type : types) {
			// Every type returned for RESOURCE_TYPE is cast to ResourceType; any other subtype
			// would throw ClassCastException.
			ResourceType rType = (ResourceType) type;
			resourceTypes.add(rType);
		}
		ArrayAdapter<ResourceType> adapter = new ArrayAdapter<ResourceType>(this,
				android.R.layout.simple_spinner_item, resourceTypes);
		spinner.setAdapter(adapter);

		// Get index of selected type
		int typePosition = -1;
		// typePosition starts at -1 and is incremented before the test, so it equals the current
		// index: a match on the third entry selects position 2. With no match, setSelection is not
		// called. getId() is unboxed because typeId is a primitive long, so the test compares
		// values.
		for (ResourceType type : resourceTypes) {
			typePosition++;
			if ((type.getId() != null) && (type.getId() != null) && (type.getId() == typeId)) {
				spinner.setSelection(typePosition);
				break;
			}
		}

		// Selections made from code can also reach this listener, so two flags can suppress its
		// side effects.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			/**
			 * Sets the new selected type and display the dynamic properties corresponding to the new type
			 */
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

				// The skip_listener tag swallows exactly one callback and then resets itself.
				// skipDirty instead lets the dynamic fields rebuild but skips setDirty once.
				if ((spinner.getTag(R.integer.skip_listener) != null)
						&& ((Boolean) spinner.getTag(R.integer.skip_listener)).booleanValue()) {
					spinner.setTag(R.integer.skip_listener, new Boolean(false));
				} else {
					if (!skipDirty) {
						setDirty();
					} else {
						skipDirty = false;
					}
					ResourceType type = (ResourceType) spinner.getSelectedItem();
					// A type without an id clears the dynamic fields in the same way as
					// onNothingSelected.
					displayEditDynamicProperties("resource", EquipmentEditActivity.this, task, resource, type
							.getId() != null ? type : null, dynamicFields, focusField, mode, false);
				}
			}

			/**
			 * Update the dynamic properties with an empty type (to clear previous displayed items)
			 */
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
				displayEditDynamicProperties("resource", EquipmentEditActivity.this, task, resource, null,
						dynamicFields, focusField, mode, false);
			}
		});
	}

	@Override
	public int getMenuId() {
		return R.menu.equipment_edit;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Show barcode scan action only when enabled in mobile settings
		MenuItem scanMenuItem = menu.findItem(R.id.scan);
		// The scan item is visible only when the BARCODE_ACTIVE setting equals "true" ignoring
		// case; a null or other value hides it.
		scanMenuItem.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_barcode).actionBarSize().color(Color.WHITE));
		scanMenuItem.setVisible("true".equalsIgnoreCase(RecordsUtils.getMobileSettingValue(this,
				MobileSetting.BARCODE_ACTIVE)));

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
		case R.id.scan:
			// The scan result comes back through onActivityResult under
			// IntentIntegrator.REQUEST_CODE.
			IntentIntegrator integrator = new IntentIntegrator(this);
			integrator.initiateScan(this);
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	@Override
	protected void setupActionButton() {
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		// A single state spec holding 0 matches every state, so the button has the plive tint in
		// all states.
		fab.setBackgroundTintList(new ColorStateList(new int[][] { new int[] { 0 } }, new int[] { getResources()
				.getColor(R.color.plive) }));
		fab.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_save).color(Color.WHITE));
		// Set save action only if the user may save resources in this mode
		if ((mode == EditMode.UPDATE && dao.hasEntityPermission("Resource", CRUDPermission.update))
				|| (mode == EditMode.CREATE && dao.hasEntityPermission("Resource", CRUDPermission.create))) {
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveRecord();
				}
			});
		} else {
			fab.setVisibility(View.INVISIBLE);
		}
		// Hide action button if no sufficient privileges.
		if ((mode != EditMode.UPDATE || !dao.hasEntityPermission("Resource", CRUDPermission.update))
				&& (mode != EditMode.CREATE || !dao.hasEntityPermission("Resource", CRUDPermission.create))) {
			fab.setVisibility(View.GONE);
		}
	}

	@Override
	protected boolean updateRecordFromFields(boolean save) {
		// Fill new (or modified) resource
		if (resource.getProperties() == null) {
			resource.setProperties(new ArrayOfProperty());
		}

		// Update label
		EditText et = (EditText) findViewById(R.id.name);
		resource.setLabel(et.getText().toString());

		// Update type
		Spinner spinner = (Spinner) findViewById(R.id.type);
		// This local variable shadows the field, so the resourceType field is not changed here;
		// only typeRef is.
		ResourceType resourceType = (ResourceType) spinner.getSelectedItem();
		resource.setTypeRef(RecordsUtils.createRecordRef(resourceType));

		// save is true when called from saveRecord and false from onSaveInstanceState.
		updatePropertyInRecord(save);
		return true;
	}

	@Override
	protected void saveRecord() {
		Intent results;
		CreateRecordCommand createRecordCommand;
		UpdateRecordCommand updateRecordCommand;

		// Fill new (or modified) resource
		if (task.getResourceRefs() == null) {
			task.setResourceRefs(new ArrayOfRecordRef());
		}

		String label = ((EditText) findViewById(R.id.name)).getText().toString();
		// The name field text is checked for uniqueness, excluding this resource by id and UID. On
		// failure a toast is shown and the activity stays open with nothing changed.
		if (!dao.isResourceLabelUnique(label, resource.getId(), resource.getUID())) {
			Toast.makeText(EquipmentEditActivity.this, R.string.nonUniqueResource, Toast.LENGTH_LONG).show();
		} else {
			if (validateMandatoryProperties()) {
				updateRecordFromFields(true);
				// The resource is stored locally before its command is queued. Only CREATE adds
				// its reference to the task, so the returned task lists the new resource.
				dao.saveResource(resource);

				// Enqueue command for the resource
				if (mode == EditMode.CREATE) {
					createRecordCommand = new CreateRecordCommand(resource);
					dao.queueCommand(this, progressionServiceConnection, createRecordCommand, task.getUID(), true);
					task.getResourceRefs().getRecordRef().add(RecordsUtils.createRecordRef(resource));
				} else {
					// Update existing resource
					updateRecordCommand = new UpdateRecordCommand(resource);
					dao.queueCommand(this, progressionServiceConnection, updateRecordCommand, task.getUID(), true);
				}

				// Return result
				results = new Intent();
				results.putExtra("task", task);
				results.putExtra("resource", resource);
				// resultCode is an inherited field, not the standard RESULT_OK.
				setResult(resultCode, results);
				// Terminate this activity
				finish();
			}
		}
	}

	@Override
	protected boolean validateMandatoryProperties() {
		// Each row pairs a field id with its label string id, so a new row adds a mandatory field.
		// Only the first empty field is reported and focused; a value made only of spaces passes,
		// since only length is tested.
		int[][] mandatoryFields = { { R.id.name, R.string.name }, };

		boolean allFieldsOk = true;
		for (int i = 0; i < mandatoryFields.length; i++) {
			int idField = mandatoryFields[i][0];
			int idLabel = mandatoryFields[i][1];
			EditText et = (EditText) findViewById(idField);
			String fieldValue = et.getText().toString();
			if (fieldValue.length() == 0) {
				allFieldsOk = false;
				String message = String.format(getString(R.string.fieldMandatory), getText(idLabel));
				Toast.makeText(EquipmentEditActivity.this, message, Toast.LENGTH_SHORT).show();
				et.requestFocus();
				break;
			}
		}

		if (allFieldsOk) {
			allFieldsOk = validateMandatoryDynamicProperties();
		}

		return allFieldsOk;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// Request 5 returns a RecordRef for the dynamic property named propDefName; a cancelled
		// result or missing data changes nothing.
		case 5:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					RecordRef recordRef = (RecordRef) data.getSerializableExtra("recordRef");
					String propDefName = data.getStringExtra("propDefName");
					updateDynamicField(propDefName, recordRef);
					setDirty();
				}
			}
			break;
		case IntentIntegrator.REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				// A scan that is not RESULT_OK is ignored.
				IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
				if (scanResult != null) {
					processBarcode(scanResult.getContents());
				}
			}
			break;
		default:
			break;
		}
	}

	public void processBarcode(String barcode) {
		// A blank barcode is ignored. Otherwise it replaces the whole text of the focused
		// EditText, and it is dropped if no EditText has focus.
		if (!GenericValidator.isBlankOrNull(barcode)) {
			// Fill input field with given barcode
			View currentFocus = getCurrentFocus();
			if ((currentFocus != null) && (currentFocus instanceof EditText)) {
				EditText editText = (EditText) currentFocus;
				editText.setText(barcode);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Field values are copied into the resource before it is serialized, so unsaved edits
		// survive recreation.
		updateRecordFromFields(false);
		outState.putSerializable("resource", resource);
		outState.putSerializable("resourceType", resourceType);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// Back is not buffered. Every other key that reaches the activity appends its display
		// label, so the buffer also gathers keys that were not scanned.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ret = super.onKeyDown(keyCode, event);
		} else {
			if (barcode == null) {
				barcode = new StringBuilder();
			}
			barcode.append(event.getDisplayLabel());
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret;
		// dispatchKeyEvent sees Enter before onKeyDown. Example: keys 1, 2, 3 buffer "123"; Enter
		// down sends the control-stripped "123" to processBarcode, resets the buffer and is
		// consumed; Enter up then finds an empty buffer and is dispatched as usual.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (barcode != null) && (barcode.length() > 0)) {
			processBarcode(Utils.stripControlChars(barcode));
			barcode = new StringBuilder();
			ret = true;
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}

	/**
	 * Listener associated to the delete client icon.
	 * 
	 */
	private class DeleteClientClick implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			((TextView) findViewById(R.id.client)).setText("");
			((TextView) findViewById(R.id.node)).setText("");
			// Clearing the client also clears the node reference and the node label.
			resource.setClientRef(null);
			resource.setNodeRef(null);
			// Only the clicked icon is hidden; the node's delete icon keeps its visibility.
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Listener associated to the delete node icon.
	 * 
	 */
	private class DeleteNodeClick implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			((TextView) findViewById(R.id.node)).setText("");
			// Only the node reference is cleared; the client is kept.
			resource.setNodeRef(null);
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Listener associated to the delete HR icon.
	 * 
	 */
	private class DeleteHRClick implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			((TextView) findViewById(R.id.hr)).setText("");
			// The removal is saved to the record only when the record is saved; finishing without
			// saving leaves the stored resource as it was.
			resource.setHumanResourceRef(null);
			view.setVisibility(View.GONE);
		}
	}

}
