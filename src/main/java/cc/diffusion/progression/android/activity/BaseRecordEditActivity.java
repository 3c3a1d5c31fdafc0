/*
 * Base screen for creating or editing a record that belongs to a task, with the record-specific
 * work left to subclasses through abstract hooks. onCreate loads the task, task type, request code
 * and focused field from saved state or the launching intent. It then calls the subclass hooks and
 * super.onCreate, picks create or update mode, and sets up static fields. Dynamic fields live in
 * one map keyed by property or group name: validation reads their configuration tags, and
 * updatePropertyInRecord copies dirty values into the record. Saving is reached from the options
 * menu or the back-press dialog, and the dirty flag decides whether that dialog appears.
 */
package cc.diffusion.progression.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.component.EditMode;
import cc.diffusion.progression.android.activity.component.FieldFactory;
import cc.diffusion.progression.android.activity.component.ProgressionField;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.base.PropertyConfiguration;
import cc.diffusion.progression.ws.mobile.base.PropertyConfigurations;
import cc.diffusion.progression.ws.mobile.base.PropertyDefinition;
import cc.diffusion.progression.ws.mobile.base.PropertyGroup;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Type;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskType;

import java.io.Serializable;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class BaseRecordEditActivity extends BaseRecordPropActivity
    implements DirtyAware {

  @SuppressWarnings("unused")
  private static final Logger log = Logger
      .getLogger(BaseRecordEditActivity.class);

  /**
   * Item id used both when the menu is built and when a selection is dispatched.
   */
  private static final int MENU_SAVE = 0;

  // Store the current mode
  protected EditMode mode;

  // Request code passed to the activity
  protected int requestCode;

  // Result code used for the return of the activity
  protected int resultCode;

  // Handle all the dynamic fields
  protected HashMap<String, ProgressionField> dynamicFields;

  /* internal fields */
  protected PropertyConfigurations propConfs;

  protected TaskType taskType;

  protected RecordType recordType;

  /**
   * Name of the property whose field had the focus
   */
  protected String focusField;

  protected boolean skipDirty;

  // states
  // have the task model, record model changed?
  protected boolean dirty;

  /**
   * Task data is loaded before the subclass hook and super.onCreate so those steps can use it.
   * Mode is chosen only after them because it reads getRecord().
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Initialization
    dynamicFields = new HashMap<String, ProgressionField>();
    dirty = false;
    skipDirty = true;

    // A recreated activity reads the keys written by onSaveInstanceState. focusField is restored
    // only here and stays null on a fresh start.
    if (savedInstanceState != null) {
      task = (Task) savedInstanceState.getSerializable("task");
      taskType = (TaskType) savedInstanceState.getSerializable("taskType");
      requestCode = savedInstanceState.getInt("requestCode");
      focusField = savedInstanceState.getString("focusField");
    } else {
      task = (Task) this.getIntent().getSerializableExtra("task");
      taskType = (TaskType) this.getIntent().getSerializableExtra("taskType");
      // Defaults to 0 when the intent carries no request code.
      requestCode = this.getIntent().getIntExtra("requestCode", 0);
    }

    setLocalVariablesFromExtras(savedInstanceState);

    super.onCreate(savedInstanceState);
    setLayout();

    // Set mode according to the state of the record
    if (savedInstanceState != null
        && savedInstanceState.getString("mode") != null) {
      // The stored name must match an EditMode constant, otherwise valueOf throws.
      mode = EditMode.valueOf(savedInstanceState.getString("mode"));
    } else if (StringUtils.isNotEmpty(this.getRecord().getUID())
        || this.getRecord().getId() != 0L) {
      // A record counts as existing when it has a non-empty UID or a nonzero id. With UID "" and
      // id 0 it is new. UPDATE then gives result code RESULT_FIRST_USER + 1, and CREATE gives
      // RESULT_FIRST_USER.
      mode = EditMode.UPDATE;
    } else {
      mode = EditMode.CREATE;
    }

    // Result code depends on the mode
    resultCode = mode == EditMode.UPDATE ? Activity.RESULT_FIRST_USER + 1
        : Activity.RESULT_FIRST_USER;

    // Runs last so subclasses can set up fields according to the chosen mode.
    setupStaticFields();
  }

  /**
   * Extra function to get localvariable
   *
   * @param savedInstanceState
   */
  protected abstract void setLocalVariablesFromExtras(
      Bundle savedInstanceState);

  protected abstract void setLayout();

  protected abstract void setupStaticFields();

  protected abstract boolean updateRecordFromFields(boolean fill);

  protected abstract Type getType();

  protected abstract void fillTypeList(long typeId);

  protected abstract void initNewRecordView();

  protected abstract void fillViewWithRecord();

  protected abstract boolean validateMandatoryProperties();

  /**
   * Verify if mandatory fields are filled
   */
  protected boolean validateMandatoryDynamicProperties() {

    // Handle all the selected properties for the entity
    Type type = getType();
    // With no type or no groups there is nothing mandatory, so validation passes.
    if (type == null || type.getPropertyGroups() == null
        || type.getPropertyGroups().getRecord().isEmpty()) {
      return true;
    }

    // Handle all the groups (entities)
    for (Record record : type.getPropertyGroups().getRecord()) {

      // Every entry of the group list is cast, so a non-group entry would throw here.
      PropertyGroup group = (PropertyGroup) record;

      // For the entity groups, check the field of the group; a group
      // without a mandatory field skips its properties
      if (StringUtils.isNotEmpty(group.getEntityName())) {
        // Entity groups are looked up by group name and properties by definition name in the same
        // map, so a group and a property with the same name would resolve to one field.
        ProgressionField field = dynamicFields.get(group.getName());
        if (field == null) {
          continue;
        }
        // The mandatory flag comes from the PropertyConfiguration stored on the component's tag.
        PropertyConfiguration conf = (PropertyConfiguration) field
            .getComponent().getTag(R.integer.conf);
        if (conf == null || !conf.isMandatory()) {
          continue;
        }
        // The first failing field ends the scan, so only one message is shown and one field
        // focused.
        boolean ret = validateMandatoryField(field);
        if (!ret) {
          return false;
        }
      }

      // Handle all the properties of the group
      if (group.getPropertyDefinitions() == null
          || group.getPropertyDefinitions().getRecord().isEmpty()) {
        // The entity check above has already run, so a group with no definitions is still
        // validated for its own field.
        continue;
      }
      for (Record record2 : group.getPropertyDefinitions().getRecord()) {
        PropertyDefinition def = (PropertyDefinition) record2;
        ProgressionField field = dynamicFields.get(def.getName());

        if (field != null) {
          PropertyConfiguration conf = (PropertyConfiguration) field
              .getComponent().getTag(R.integer.conf);
          if (conf != null && conf.isMandatory()) {

            boolean ret = validateMandatoryField(field);
            if (!ret) {
              return false;
            }
          }
        }
      }
    }

    return true;

  }

  private boolean validateMandatoryField(ProgressionField field) {
    if (FieldFactory.fieldValueIsBlankOrNull(field.getComponent())) {
      // The field name for the message is taken from the label view stored on the component's tag.
      TextView txtLabel = (TextView) field.getComponent().getTag(R.integer.label);
      String fieldName = txtLabel.getText().toString();
      // Remove : at the name; without it the whole label is used
      String message;
      if (fieldName.contains(":")) {
        // Text from the first colon on is dropped; for example a label "Client:" becomes "Client".
        fieldName = fieldName.substring(0, fieldName.indexOf(":"));
        message = String.format(getString(R.string.fieldMandatory), fieldName);
      } else {
        message = String.format(getString(R.string.fieldMandatory), fieldName);
      }
      Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
      field.getComponent().requestFocus();
      return false;
    }
    return true;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    menu.add(0, MENU_SAVE, 0, R.string.save);
    return super.onCreateOptionsMenu(menu);
  }

  protected void updatePropertyInRecord(boolean fill) {

    // Besides copying values, this pass records which field holds focus so onSaveInstanceState can
    // keep it.
    for (ProgressionField field : dynamicFields.values()) {
      if (field.getComponent().isFocused()) {
        // Save the name of the focused field
        focusField = ((PropertyDefinition) field.getComponent().getTag(R.integer.prop_def))
            .getName();
      }

      // Add only the updated fields
      if (!field.isDirty()) {
        // Untouched fields are skipped, leaving their existing record values as they are.
        continue;
      }
      PropertyDefinition property = (PropertyDefinition) field.getComponent()
          .getTag(R.integer.prop_def);
      if (property != null) {
        // The parsed value is stored under the property's name, and a null result is stored as an
        // empty string.
        Serializable value = FieldFactory.parseValue(this, this.getRecord(),
            field.getComponent(),
            true);
        if (value == null) {
          value = "";
        }
        RecordsUtils.updatePropertyValue(this.getRecord(), property.getName(),
            value);
      }
    }

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case MENU_SAVE:
        // After saving, the event is still passed on to the superclass.
        saveRecord();
        break;
      default:
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed() {
    // Exit if no changes
    if (!this.isDirty()) {
      this.finish();
      return;
    }

    // Show confirm dialog
    android.content.DialogInterface.OnClickListener dl = new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_NEUTRAL:
            // "No" discards the changes and returns RESULT_CANCELED.
            BaseRecordEditActivity.this.setResult(Activity.RESULT_CANCELED);
            BaseRecordEditActivity.this.finish();
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            // "Cancel" only closes the dialog and keeps editing.
            break;
          case DialogInterface.BUTTON_POSITIVE:
            // "Yes" saves, and whether the screen then closes is up to saveRecord.
            BaseRecordEditActivity.this.saveRecord();
            break;
          default:
        }

      }
    };
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // The dialog cannot be dismissed without choosing one of the three buttons.
    builder.setCancelable(false);
    builder.setMessage(R.string.saveChanges);
    builder.setPositiveButton(R.string.yes, dl);
    builder.setNeutralButton(R.string.no, dl);
    builder.setNegativeButton(R.string.cancel, dl);
    builder.show();
  }

  protected abstract void saveRecord();

  @Override
  public boolean isDirty() {
    return dirty;
  }

  @Override
  public void setDirty() {
    this.setDirty(true);
  }

  @Override
  public void setDirty(boolean dirty) {
    this.dirty = dirty;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // These keys match the ones read in onCreate. typeIdx is written here but not read in this
    // class.
    outState.putString("mode", mode.name());
    outState.putSerializable("task", task);
    outState.putInt("requestCode", requestCode);
    outState.putSerializable("taskType", taskType);
    View v = findViewById(R.id.type);
    // The spinner position is saved only when the type view exists and is a Spinner.
    if (v != null && v instanceof Spinner) {
      outState.putInt("typeIdx",
          ((Spinner) findViewById(R.id.type)).getSelectedItemPosition());
    }
    outState.putString("focusField", focusField);
    super.onSaveInstanceState(outState);
  }

  /**
   * Sets a value from code and marks the field dirty so the next updatePropertyInRecord copies it.
   * Unknown property names are ignored.
   */
  protected void updateDynamicField(String propertyName, Object value) {
    ProgressionField progress = this.dynamicFields
        .get(propertyName);
    if (progress != null) {
      progress.setDirty();
      FieldFactory.updateField(progress.getComponent(), value);
    }
  }

}
