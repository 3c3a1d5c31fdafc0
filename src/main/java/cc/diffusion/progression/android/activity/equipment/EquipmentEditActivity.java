/*
 * Edits one equipment resource attached to the current task, either creating a new one or changing
 * an existing one. The resource is restored from saved state or the launching intent, and onCreate
 * then either fills the form from the record or starts a new record. The type spinner rebuilds the
 * dynamic property fields whenever its selection changes. saveRecord validates the form, stores
 * the resource locally, queues a create or update command and returns the task and resource to the
 * caller. Barcodes arrive from the scan menu, from the DataWedge receiver or as buffered key
 * presses ending in Enter, and each is written into the focused text field.
 */
package cc.diffusion.progression.android.activity.equipment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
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
import cc.diffusion.progression.android.activity.ActionMenuActivity;
import cc.diffusion.progression.android.activity.BarcodeAwareActivity;
import cc.diffusion.progression.android.activity.BaseRecordEditActivity;
import cc.diffusion.progression.android.activity.DirtyAware;
import cc.diffusion.progression.android.activity.component.EditMode;
import cc.diffusion.progression.android.activity.component.ProgressionField;
import cc.diffusion.progression.android.activity.scan.BarcodeProcessor;
import cc.diffusion.progression.android.activity.scan.MotorolaDataWedge;
import cc.diffusion.progression.android.command.mobile.CreateRecordCommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordCommand;
import cc.diffusion.progression.android.dao.ProgressionDbHelper;
import cc.diffusion.progression.android.utils.IntentIntegrator;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Type;
import cc.diffusion.progression.ws.mobile.resource.Resource;
import cc.diffusion.progression.ws.mobile.resource.ResourceType;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.integration.android.IntentResult;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class EquipmentEditActivity extends BaseRecordEditActivity implements DirtyAware, ActionMenuActivity,
  BarcodeAwareActivity {
  /**
   * The record being edited; the save path, the delete-parent listeners and the edit broadcast
   * receiver all read and change this one instance.
   */
  private Resource resource;
  /**
   * Type of the resource; saved with the instance state and restored with it, so a rotation does
   * not need a lookup.
   */
  private ResourceType resourceType;
  /**
   * Key-press buffer for keyboard-style scanners, created lazily on the first key and reset after
   * each Enter.
   */
  private StringBuilder barcode;
  /**
   * A single drawable shared by all three delete buttons.
   */
  private IconDrawable deleteIcon;

  @Override
  protected Record getRecord() {
    return resource;
  }

  @Override
  protected Type getType() {
    return resourceType;
  }

  @Override
  protected void setLocalVariablesFromExtras(final Bundle b) {
    if (b != null) {
      // When restoring from saved state, this tag makes the spinner listener ignore its first
      // selection event, which fires when the adapter is set, so restoring does not mark the
      // record dirty or rebuild the properties.
      findViewById(R.id.type).setTag(R.integer.skip_listener, new Boolean(true));
      resource = (Resource)b.getSerializable("resource");
      resourceType = (ResourceType)b.getSerializable("resourceType");
    } else {
      resource = (Resource)getIntent().getSerializableExtra("resource");
    }
    // handle new record
    if (resource == null) {
      // An id of 0 together with an empty UID is what onCreate treats as a new record.
      resource = new Resource();
      resource.setId(0L);
    }
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    recordType = RecordType.RESOURCE;

    deleteIcon = new IconDrawable(this, FontAwesomeIcons.fa_trash).sizeDp(24).colorRes(R.color.defaultText);
    ((ImageButton)findViewById(R.id.deleteClient)).setImageDrawable(deleteIcon);
    ((ImageButton)findViewById(R.id.deleteNode)).setImageDrawable(deleteIcon);
    ((ImageButton)findViewById(R.id.deleteHR)).setImageDrawable(deleteIcon);

    // Receives edit broadcasts for resources, for example when the server returns a real id for a
    // record created locally.
    final IntentFilter filter = new IntentFilter("cc.diffusion.progression.android.ACTION_EDIT_RESOURCE");
    filter.addCategory("cc.diffusion.progression.android.EDIT");
    registerManagedReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(final Context context, final Intent intent) {
        Resource r = (Resource)intent.getSerializableExtra("resource");
        // Records are matched by their record refs; on a match the id is adopted whatever else
        // differs.
        if (RecordsUtils.createRecordRef(resource).equals(RecordsUtils.createRecordRef(r))) {
          resource.setId(r.getId());

          EditText name = (EditText)findViewById(R.id.name);
          // The label is replaced only if the name field still shows the stored label, so text the
          // user has typed is not overwritten.
          if (name.getText().toString().equals(resource.getLabel())) {
            resource.setLabel(r.getLabel());
            name.setText(r.getLabel());
            setTitle(r.getLabel());
          }
        }
      }
    }, filter);

    MotorolaDataWedge.setupReceiver(this, new BarcodeProcessor() {
      @Override
      public void process(final String barcode) {
        // A null barcode is passed through unchanged; processBarcode then ignores it because of
        // its emptiness check.
        final String cleanBarcode = (barcode != null ? barcode.trim() : barcode);
        processBarcode(cleanBarcode);
      }
    });

    // A record counts as existing if it has a UID or a nonzero id; the type is loaded from the
    // database only when it was not restored from saved state.
    if (StringUtils.isNotEmpty(resource.getUID()) || resource.getId() != 0) {
      if (resourceType == null) {
        resourceType = (ResourceType)dao.get(resource.getTypeRef());
      }
      fillViewWithRecord();
    } else {
      // A new record gets its UID before the view is built, so commands queued on save can refer
      // to it.
      resource.setUID(Utils.createUID());
      // handle new record
      initNewRecordView();
    }
  }

  @Override
  protected void setupStaticFields() {
    ((TextView)findViewById(R.id.lblName)).setText(getString(R.string.name)+":");
    ((TextView)findViewById(R.id.lblType)).setText(getString(R.string.type)+":");
    ((TextView)findViewById(R.id.lblClient)).setText(getString(R.string.client)+":");
    ((TextView)findViewById(R.id.lblNode)).setText(getString(R.string.node)+":");
    ((TextView)findViewById(R.id.lblHR)).setText(getString(R.string.humanResource)+":");
  }

  @Override
  protected void setLayout() {
    setContentView(R.layout.equipment_edit);
  }

  @Override
  protected void initNewRecordView() {
    setTitle(getText(R.string.equipment));

    // With no resource types stored locally, a new record cannot get a type, so the rest of the
    // form is left unset.
    if (dao.isTableEmpty(ProgressionDbHelper.RESOURCE_TYPE)) {
      showMessageDialog(R.string.noType, true);
      return;
    }
    
    // A new record starts dirty, so leaving the screen is treated as having unsaved changes.
    setDirty();
    final Spinner type = ((Spinner)findViewById(R.id.type));

    ((EditText)findViewById(R.id.name)).setText(resource.getLabel());

    // Set parents
    if (task.getClientRef() != null) {
      // By default a new resource takes the task's client, node and human resource as its parents;
      // each delete button is hidden when there is nothing to clear.
      resource.setClientRef(task.getClientRef());
      final TextView client = ((TextView)findViewById(R.id.client));
      client.setText(task.getClientRef().getLabel());
      findViewById(R.id.deleteClient).setOnClickListener(new DeleteClientClick());
    } else {
      findViewById(R.id.deleteClient).setVisibility(View.GONE);
    }
    if (task.getNodeRef() != null) {
      resource.setNodeRef(task.getNodeRef());
      final TextView node = ((TextView)findViewById(R.id.node));
      node.setText(task.getNodeRef().getLabel());
      findViewById(R.id.deleteNode).setOnClickListener(new DeleteNodeClick());
    } else {
      findViewById(R.id.deleteNode).setVisibility(View.GONE);
    }
    if (task.getHumanResourceRef() != null) {
      resource.setHumanResourceRef(task.getHumanResourceRef());
      final TextView hr = ((TextView)findViewById(R.id.hr));
      hr.setText(task.getHumanResourceRef().getLabel());
      findViewById(R.id.deleteHR).setOnClickListener(new DeleteHRClick());
    } else {
      findViewById(R.id.deleteHR).setVisibility(View.GONE);
    }

    // Passing 0 selects only a type whose id is 0; otherwise the spinner keeps its default first
    // item.
    fillTypeList(0);
    resourceType = (ResourceType)type.getSelectedItem();
    // A type whose id is null is passed as no type, so no type-specific properties are shown.
    displayEditDynamicProperties("resource", this, task, resource, resourceType.getId() != null ? resourceType : null,
        dynamicFields, focusField, mode, false);
  }

  @Override
  protected void fillViewWithRecord() {
    // Fallback id for the spinner when the resource has no type ref.
    final int typeId = 0;
    setTitle(resource.getLabel());
    resourceType = (ResourceType)dao.get(resource.getTypeRef());

    final EditText name = ((EditText)findViewById(R.id.name));
    name.setText(resource.getLabel());
    new ProgressionField(this, name);
    if (resource.getClientRef() != null) {
      final TextView client = ((TextView)findViewById(R.id.client));
      client.setText(resource.getClientRef().getLabel());
      findViewById(R.id.deleteClient).setOnClickListener(new DeleteClientClick());
    } else {
      findViewById(R.id.deleteClient).setVisibility(View.GONE);
    }
    if (resource.getNodeRef() != null) {
      final TextView node = ((TextView)findViewById(R.id.node));
      node.setText(resource.getNodeRef().getLabel());
      findViewById(R.id.deleteNode).setOnClickListener(new DeleteNodeClick());
    } else {
      findViewById(R.id.deleteNode).setVisibility(View.GONE);
    }
    if (resource.getHumanResourceRef() != null) {
      final TextView hr = ((TextView)findViewById(R.id.hr));
      hr.setText(resource.getHumanResourceRef().getLabel());
      findViewById(R.id.deleteHR).setOnClickListener(new DeleteHRClick());
    } else {
      findViewById(R.id.deleteHR).setVisibility(View.GONE);
    }
    // For example, with types whose ids are 3, 7 and 9 and a type ref whose id is 7, the spinner
    // selects position 1.
    fillTypeList(resource.getTypeRef() != null ? resource.getTypeRef().getId() : typeId);
    // the type of an existing record can't be changed
    findViewById(R.id.type).setEnabled(false);
  }

  @Override
  protected void fillTypeList(final long id) {
    final Spinner spinner = (Spinner)findViewById(R.id.type);
    // Every stored resource type is cast to ResourceType; the list becomes the spinner adapter in
    // the order returned.
    final List<Type> typeList = dao.getTypes(RecordType.RESOURCE_TYPE, 0, 0);
    List<ResourceType> localTypeList = new ArrayList<ResourceType>();
    for (Type type : typeList) {
      ResourceType resType = (ResourceType)type;
      localTypeList.add(resType);
    }
    spinner.setAdapter(new ArrayAdapter<ResourceType>(this, android.R.layout.simple_spinner_item, localTypeList));
    // z starts at -1 and is incremented before the comparison, so it equals the position of the
    // current item when the match breaks the loop.
    int z = -1;
    for (final ResourceType type : localTypeList) {
      z++;
      if (type.getId() != null && type.getId() != null && type.getId().longValue() == id) {
        spinner.setSelection(z);
        break;
      }
    }
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {
        // This is a one-shot skip: the tag is reset to false, so only the first event after a
        // restore is ignored.
        if (spinner.getTag(R.integer.skip_listener) != null && ((Boolean)spinner.getTag(R.integer.skip_listener)).booleanValue()) {
          spinner.setTag(R.integer.skip_listener, new Boolean(false));
          return;
        }
        // skipDirty likewise suppresses marking the record dirty only once and is then cleared.
        if (!skipDirty) {
          setDirty();
        } else {
          skipDirty = false;
        }
        final ResourceType type = (ResourceType)spinner.getSelectedItem();
        displayEditDynamicProperties("resource", EquipmentEditActivity.this, task, resource, type.getId() == null ? null : type,
            dynamicFields, focusField, mode, false);
      }

      @Override
      public void onNothingSelected(final AdapterView<?> arg0) {
        // With no selection, the dynamic properties are rebuilt with no type.
        displayEditDynamicProperties("resource", EquipmentEditActivity.this, task, resource, null, dynamicFields, focusField, mode, false);
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    super.onCreateOptionsMenu(menu);
    final MenuItem scan = menu.findItem(R.id.scan);
    scan.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_barcode).actionBarSize().color(Color.WHITE));
    // The scan action is shown only when barcodes are enabled in the mobile configuration.
    scan.setVisible(mobileConf.barcodeActive);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
    case R.id.scan:
      final IntentIntegrator intent = new IntentIntegrator(this);
      // The scan result comes back through onActivityResult under IntentIntegrator.REQUEST_CODE.
      intent.startScan(this);
      return true;
    default:
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void setupActionButton() {
    final FloatingActionButton fab = (FloatingActionButton)EquipmentEditActivity.this.findViewById(R.id.fab);
    // The button is tinted with the plive color.
    fab.setBackgroundTintList(new ColorStateList(new int[][] {
      new int[] { 0 }
    }, new int[] {
      getResources().getColor(R.color.plive)
    }));
    fab.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_save).color(Color.WHITE));
    // Saving is wired only when the current mode's CRUD permission on Resource is granted;
    // otherwise the button is hidden, and the user has no save action from this screen.
    if ((mode == EditMode.UPDATE && dao.hasEntityPermission("Resource", CRUDPermission.update))
      || (mode == EditMode.CREATE && dao.hasEntityPermission("Resource", CRUDPermission.create))) {
      fab.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          saveRecord();
        }
      });
    } else {
      fab.hide();
    }
  }

  @Override
  protected boolean updateRecordFromFields(final boolean updatePropertiesFromUI) {
    // Makes sure the properties array exists before updatePropertyInRecord writes into it.
    if (resource.getProperties() == null) {
      resource.setProperties(new ArrayOfProperty());
    }

    final EditText name = (EditText)findViewById(R.id.name);
    resource.setLabel(name.getText().toString());

    final Spinner type = ((Spinner)findViewById(R.id.type));
    final ResourceType selectedResourceType = (ResourceType)type.getSelectedItem();
    // The type always comes from the spinner, even for existing records, where the spinner is
    // disabled and preselected on the stored type.
    resource.setTypeRef(RecordsUtils.createRecordRef(selectedResourceType));

    // The flag is false when saving instance state and true when saving the record; the result is
    // always true.
    updatePropertyInRecord(updatePropertiesFromUI);
    return true;
  }

  @Override
  protected void saveRecord() {
    // The task's resource ref list is created up front because the create path appends to it.
    if (task.getResourceRefs() == null) {
      task.setResourceRefs(new ArrayOfRecordRef());
    }
    
    // validate unicity of resource name
    final EditText name = (EditText)findViewById(R.id.name);
    final String n = name.getText().toString();
    // The name must be unique among resources; this resource's own id and UID are passed so it is
    // not counted against itself. Both checks run before any field is copied, so a rejected save
    // leaves the record untouched.
    if (!dao.isResourceLabelUnique(n, resource.getId(), resource.getUID())) {
      Toast.makeText(this, R.string.nonUniqueResource, Toast.LENGTH_LONG).show();
      return;
    }
    if (!validateMandatoryProperties()) {
      return;
    }

    // Fields are copied into the record only after validation, then the record is stored locally
    // before its command is queued.
    updateRecordFromFields(true);
    // Saving the Resource locally
    dao.saveResource(resource);

    if (mode == EditMode.CREATE) {
      final CreateRecordCommand cmd = new CreateRecordCommand(resource);
      dao.queueCommand(this, progressionServiceConnection, cmd, task.getUID(), true);
      // Only a newly created resource is added to the task's ref list; an update keeps the
      // existing ref.
      task.getResourceRefs().getRecordRef().add(RecordsUtils.createRecordRef(resource));
    } else {
      final UpdateRecordCommand cmd = new UpdateRecordCommand(resource);
      dao.queueCommand(this, progressionServiceConnection, cmd, task.getUID(), true);
    }
    // send back task to have the changed resource list
    final Intent intent = new Intent();
    intent.putExtra("task", task);
    intent.putExtra("resource", resource);
    // resultCode comes from the base activity; the caller receives the task with its changed
    // resource list and the saved resource.
    setResult(resultCode, intent);
    finish();
  }

  @Override
  protected boolean validateMandatoryProperties() {
    // Each row pairs a field view id with the string id of its label for the error message; only
    // the name is listed.
    final int[][] mandatoryDefaultFields = {
        { R.id.name, R.string.name },
    };
    for (int z = 0; z < mandatoryDefaultFields.length; z++) {
      final int fieldId = mandatoryDefaultFields[z][0];
      final int labelId = mandatoryDefaultFields[z][1];
      final EditText field = (EditText)findViewById(fieldId);
      // The first empty field shows a toast built from the fieldMandatory format and its label,
      // takes the focus and stops the save.
      if (field.getText().toString().length() == 0) {
        Toast.makeText(this, String.format(getString(R.string.fieldMandatory), getText(labelId)), Toast.LENGTH_SHORT).show();
        findViewById(fieldId).requestFocus();
        return false;
      }
    }
    // Dynamic properties are checked last; in this class that check always passes.
    return validateMandatoryDynamicProperties();
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    switch (requestCode) {
    // barcode scan result
    case IntentIntegrator.REQUEST_CODE:
      // Only a successful scan with content is used; the content is trimmed before it is written
      // into the field.
      if (resultCode == RESULT_OK) {
        final IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null && scanResult.getContents() != null) {
          final String cleanBarcode = scanResult.getContents().trim();
          processBarcode(cleanBarcode);
        }
      }
      break;
    // record selection result
    case 5:
      // Request code 5 carries a record ref chosen for the dynamic property named by propDefName,
      // and the record is marked dirty.
      if (resultCode == RESULT_OK && intent != null) {
        final RecordRef recordRef = (RecordRef)intent.getSerializableExtra("recordRef");
        updateDynamicField(intent.getStringExtra("propDefName"), recordRef);
        setDirty();
      }
      break;
    }
  }

  @Override
  public void processBarcode(final String barcode) {
    // A barcode goes only into the text field that has focus; if focus is elsewhere, the barcode
    // is dropped.
    if (StringUtils.isNotEmpty(barcode)) {
      final View view = getCurrentFocus();
      if (view != null && view instanceof EditText) {
        ((EditText)view).setText(barcode);
      }
    }
  }

  @Override
  protected void onSaveInstanceState(final Bundle savedInstanceState) {
    // Copies the label and type into the record without reading properties from the UI;
    // setLocalVariablesFromExtras reads these same two keys back on restore.
    updateRecordFromFields(false);
    savedInstanceState.putSerializable("resource", resource);
    savedInstanceState.putSerializable("resourceType", resourceType);
    super.onSaveInstanceState(savedInstanceState);
  }

  /**
   * Clearing the client also clears the node, both on screen and in the record, then hides this
   * button.
   */
  private class DeleteClientClick implements View.OnClickListener {
    @Override
    public void onClick(final View v) {
      ((TextView)findViewById(R.id.client)).setText("");
      ((TextView)findViewById(R.id.node)).setText("");
      resource.setClientRef(null);
      resource.setNodeRef(null);
      v.setVisibility(View.GONE);
    }
  }

  /**
   * Clears only the node and hides its button; the client is kept.
   */
  private class DeleteNodeClick implements View.OnClickListener {
    @Override
    public void onClick(final View v) {
      ((TextView)findViewById(R.id.node)).setText("");
      resource.setNodeRef(null);
      v.setVisibility(View.GONE);
    }
  }

  private class DeleteHRClick implements View.OnClickListener {
    @Override
    public void onClick(final View v) {
      ((TextView)findViewById(R.id.hr)).setText("");
      resource.setHumanResourceRef(null);
      v.setVisibility(View.GONE);
    }
  }

  @Override
  public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    // Back is passed on without buffering; every other key, including ordinary typing, is appended
    // to the scan buffer.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      return super.onKeyDown(keyCode, event);
    }
    if (barcode == null) {
      barcode = new StringBuilder();
    }
    barcode.append(event.getDisplayLabel());
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean dispatchKeyEvent(final KeyEvent event) {
    // Enter with a non-empty buffer ends a scan: for example, the keys A, B and 1 followed by
    // Enter give "AB1" after stripping control characters and trimming. The event is consumed and
    // the buffer is reset.
    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && barcode != null && barcode.length() > 0) {
      processBarcode(Utils.stripControlChars(barcode).trim());
      barcode = new StringBuilder();
      return true;
    }
    return super.dispatchKeyEvent(event);
  }

  @Override
  public int getMenuId() {
    // This menu supplies the scan item used in onCreateOptionsMenu.
    return R.menu.equipment_edit;
  }

  @Override
  protected boolean validateMandatoryDynamicProperties() {
    // No dynamic property is treated as mandatory here, so validateMandatoryProperties depends
    // only on the name.
    return true;
  }
}
