/*
 * Builds the editable form for a record's dynamic properties, one inflated section per property
 * group of the given type, and launches the search and edit screens that link a group to a client,
 * node or other entity. For each group shown, FieldFactory creates one component per property, and
 * each is wrapped in a ProgressionField and put into the caller's dynamicFields map under its
 * property name, which the group buttons later use to blank a group's values. Rows go straight
 * into the group's table on normal layouts; on large layouts they are first collected and then
 * split over a left and a right column. Entity-linked groups also get a name row and two buttons
 * whose icons, tags and enabled state are set by a ButtonSetuper and read back by an OnClickButton
 * handler. Subclasses supply the record through getRecord, which also picks the screen title.
 */
package cc.diffusion.progression.android.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.component.ButtonAction;
import cc.diffusion.progression.android.activity.component.EditMode;
import cc.diffusion.progression.android.activity.component.FieldFactory;
import cc.diffusion.progression.android.activity.component.ProgressionField;
import cc.diffusion.progression.android.activity.component.PropertiesOrderDisplay;
import cc.diffusion.progression.android.activity.component.PropertyGroupEdit;
import cc.diffusion.progression.android.activity.task.BaseTaskActivity;
import cc.diffusion.progression.android.activity.task.TaskEditActivity;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.PropertyConfiguration;
import cc.diffusion.progression.ws.mobile.base.PropertyConfigurations;
import cc.diffusion.progression.ws.mobile.base.PropertyDefinition;
import cc.diffusion.progression.ws.mobile.base.PropertyGroup;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Type;
import cc.diffusion.progression.ws.mobile.base.Visibility;
import cc.diffusion.progression.ws.mobile.client.Client;
import cc.diffusion.progression.ws.mobile.client.Node;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

/**
 * Base for screens that edit a record's dynamic properties; child screens answer with request code
 * 2 for the addressed-record editor and 5 for entity search.
 */
public abstract class BaseRecordPropActivity extends BaseTaskActivity {
    private static final Logger LOG = Logger.getLogger(BaseRecordPropActivity.class);

    /**
     * Rebuilds the whole property section on each call. focusOnField is matched case-insensitively
     * and then cleared locally, so at most one component requests focus. disabled is applied to
     * every component created here, including rows that are never attached to the view.
     */
    protected void displayEditDynamicProperties(final String entityName, final DirtyAware activity, final Task task,
            final Record record, Type type, final Map<String, ProgressionField> dynamicFields, String focusOnField,
            final EditMode saveNextAction, final boolean disabled) {
        // The map belongs to the caller and is also read by the delete handler below, so it is
        // emptied first to keep entries from a previous type out of it.
        dynamicFields.clear();

        final ViewGroup view = (ViewGroup) findViewById(R.id.propGroupView);
        // A null type hides the whole section and leaves dynamicFields empty.
        if (type == null) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        final PropertyConfigurations propertyConfigurations = RecordsUtils.getPropertyConfigurations(type);

        // Returns before removeAllViews, so with no property groups any rows built by an earlier
        // call stay in the now visible section.
        if (type.getPropertyGroups() == null) return;

        // Clearing the container makes a repeated call replace the form instead of appending to
        // it.
        view.removeAllViews();
        for (Record recGroup : type.getPropertyGroups().getRecord()) {
            final PropertyGroup propGroup = (PropertyGroup) recGroup;
            // A group with no linked entity and no property definitions has nothing to show.
            if (GenericValidator.isBlankOrNull(propGroup.getEntityName()) && (propGroup.getPropertyDefinitions() == null ||
                    propGroup.getPropertyDefinitions().getRecord().isEmpty())) continue;
            // && binds tighter than ||, so a group is built when it is READ_WRITE, or in CREATE
            // mode when configurations exist. In that second case a non-READ_WRITE group is still
            // built but hidden below, so its fields still get components and map entries.
            if (propGroup.getVisibility().equals(Visibility.READ_WRITE) ||
                    saveNextAction == EditMode.CREATE && propertyConfigurations != null) {
                final ViewGroup viewGroup = (ViewGroup) getLayoutInflater().inflate(R.layout.prop_group_edit, null);
                if (!propGroup.getVisibility().equals(Visibility.READ_WRITE)) {
                    viewGroup.setVisibility(View.GONE);
                }
                viewGroup.setTag(propGroup.getName());

                // add properties of table for large layouts
                final List<ViewGroup> large;
                // large is non-null only on large layouts; rows are gathered in it and distributed
                // into columns once the whole group is built.
                if (isLargeLayout()) large = new ArrayList<>();
                else large = null;

                TextView label = (TextView) viewGroup.findViewById(R.id.txtPropGroupLabel);
                label.setText(propGroup.getLabel());
                ViewGroup content = (ViewGroup) viewGroup.findViewById(R.id.properties);
                // currentNbProps counts rows placed so far and decides whether a ruler goes before
                // the next one; nbProperties counts shown rows, decides whether the group is
                // attached at all and sets the column split.
                int currentNbProps = 0;
                int nbProperties = 0;

                // The cast assumes the root of prop_group_edit is a PropertyGroupEdit; only
                // entity-linked groups use its buttons.
                if (StringUtils.isNotEmpty(propGroup.getEntityName())) {
                    final PropertyGroupEdit propertyGroupEdit = (PropertyGroupEdit) viewGroup;

                    // For client and node groups in TaskEditActivity the buttons depend on whether
                    // the task already holds a numeric "<group>.id": without one they are search
                    // and create, create needing create permission; with one they are update,
                    // needing update permission, and delete. Any other entity always gets search
                    // and delete, both enabled.
                    propertyGroupEdit.setButtonSetuper(new PropertyGroupEdit.ButtonSetuper() {
                        @Override
                        public void setupButton(PropertyGroupEdit editGroup) {
                            if(activity instanceof TaskEditActivity && ("node".equalsIgnoreCase(propGroup.getEntityName())
                                    || "client".equalsIgnoreCase(propGroup.getEntityName()))) {
                                // String.valueOf turns a missing value into "null", which is not a
                                // long, so a group "client" with no "client.id" shows
                                // search/create, while "client.id" = 42 gives "42" and shows
                                // update/delete.
                                final String id = String.valueOf(RecordsUtils.getPropertyValue(task.getProperties(),propGroup.getName()+".id"));
                                if (!GenericValidator.isLong(id)) {
                                    editGroup.getLeftButton().setImageDrawable(editGroup.getIcon(ButtonAction.search));
                                    editGroup.getLeftButton().setTag(ButtonAction.search);
                                    editGroup.getLeftButton().setEnabled(true);
                                    editGroup.getRightButton().setImageDrawable(editGroup.getIcon(ButtonAction.create));
                                    editGroup.getRightButton().setTag(ButtonAction.create);
                                    editGroup.getRightButton().setEnabled(dao.hasEntityPermission(propGroup.getEntityName(),CRUDPermission.create));
                                } else {
                                    editGroup.getLeftButton().setImageDrawable(editGroup.getIcon(ButtonAction.update));
                                    editGroup.getLeftButton().setTag(ButtonAction.update);
                                    editGroup.getLeftButton().setEnabled(dao.hasEntityPermission(propGroup.getEntityName(),CRUDPermission.update));
                                    editGroup.getRightButton().setImageDrawable(editGroup.getIcon(ButtonAction.delete));
                                    editGroup.getRightButton().setTag(ButtonAction.delete);
                                    editGroup.getRightButton().setEnabled(true);
                                }
                            } else {
                                editGroup.getLeftButton().setImageDrawable(editGroup.getIcon(ButtonAction.search));
                                editGroup.getLeftButton().setTag(ButtonAction.search);
                                editGroup.getLeftButton().setEnabled(true);
                                editGroup.getRightButton().setImageDrawable(editGroup.getIcon(ButtonAction.delete));
                                editGroup.getRightButton().setTag(ButtonAction.delete);
                                editGroup.getRightButton().setEnabled(true);
                            }

                        }
                    });

                    // The action comes from the tag that setupButton put on the button, so the two
                    // handlers must set and read the same ButtonAction values.
                    propertyGroupEdit.setOnClickButton(new PropertyGroupEdit.OnClickButton() {
                        @Override
                        public void onClickButton(PropertyGroupEdit editGroup, ImageButton btn) {
                            final ButtonAction action = (ButtonAction) btn.getTag();
                            if(activity instanceof TaskEditActivity && ("node".equalsIgnoreCase(propGroup.getEntityName())
                                    || "client".equalsIgnoreCase(propGroup.getEntityName()))) {
                                switch (action) {
                                case search:
                                    search();
                                    break;
                                case delete:
                                    delete();
                                    break;
                                case create:
                                    // Create opens the addressed-record editor with no record, the
                                    // record type chosen from the group's entity name, and the
                                    // task so the new record can be linked back. It shares request
                                    // code 2 with update.
                                    final Intent intentCrt = new Intent(BaseRecordPropActivity.this, AddressedRecordEditActivity.class);
                                    if("client".equalsIgnoreCase(propGroup.getEntityName())){
                                        // The cast to Client, like Node below, is needed because a
                                        // bare null would make the putExtra overload ambiguous.
                                        intentCrt.putExtra("addressedRecord", (Client)null);
                                        intentCrt.putExtra("recordType", RecordType.CLIENT);
                                    } else if("node".equalsIgnoreCase(propGroup.getEntityName())) {
                                        intentCrt.putExtra("addressedRecord", (Node)null);
                                        intentCrt.putExtra("recordType", RecordType.NODE);
                                    }
                                    intentCrt.putExtra("entityTypeId", propGroup.getEntityTypeId());
                                    intentCrt.putExtra("propGroupName", propGroup.getName());
                                    intentCrt.putExtra("props", getProps());
                                    intentCrt.putExtra("entityPropGroupName", propGroup.getEntityPropGroupName());
                                    intentCrt.putExtra("task", task);
                                    startActivityForResult(intentCrt, 2);
                                    break;
                                case update:
                                    final Intent intentEdt = new Intent(BaseRecordPropActivity.this, AddressedRecordEditActivity.class);
                                    // The related record is loaded from the task's "<group>.id"
                                    // and ".uid" properties and is null when they are blank or the
                                    // id is not numeric.
                                    intentEdt.putExtra("addressedRecord", getRelatedRecord(task, propGroup.getName(), propGroup.getEntityName()));
                                    if("client".equalsIgnoreCase(propGroup.getEntityName())){
                                        intentEdt.putExtra("recordType", RecordType.CLIENT);
                                    } else if("node".equalsIgnoreCase(propGroup.getEntityName())) {
                                        intentEdt.putExtra("recordType", RecordType.NODE);
                                    }
                                    intentEdt.putExtra("propGroupName", propGroup.getName());
                                    intentEdt.putExtra("props", getProps());
                                    intentEdt.putExtra("entityPropGroupName", propGroup.getEntityPropGroupName());
                                    intentEdt.putExtra("task", task);
                                    startActivityForResult(intentEdt, 2);
                                    break;
                                }
                            }
                            else {
                                // Entities other than client and node only ever get search and
                                // delete tags, so create and update need no case here.
                                switch (action) {
                                case search:
                                    search();
                                    break;
                                case delete:
                                    delete();
                                    break;
                                }
                            }
                        }

                        // Names of the group's property definitions whose visibility is not NONE,
                        // passed to the search and edit screens; a null definition list yields an
                        // empty list.
                        private ArrayList<String> getProps() {
                            final ArrayList<String> props = new ArrayList<>();
                            for (Record rec : propGroup.getPropertyDefinitions() == null ? new ArrayList<Record>() : propGroup.getPropertyDefinitions().getRecord()) {
                                final PropertyDefinition pd = (PropertyDefinition) rec;
                                if(!pd.getVisibility().equals(Visibility.NONE)) props.add(pd.getName());
                            }
                            return props;
                        }

                        // Unlinks the entity: blanks the id and uid on record, then blanks every
                        // map entry of this group both in the record and in the on-screen
                        // component. It works on record, while setupButton reads the task's
                        // properties.
                        private void delete() {
                            RecordsUtils.updatePropertyValue(record, propGroup.getName() + ".id", "");
                            RecordsUtils.updatePropertyValue(record, propGroup.getName() + ".uid", "");
                            for (Iterator<Map.Entry<String, ProgressionField>> iterator = dynamicFields.entrySet().iterator(); iterator
                                    .hasNext();) {
                                Map.Entry<String, ProgressionField> entry = iterator.next();
                                String name = entry.getKey();
                                // The group is the text before the first dot: "client.city" gives
                                // "client", and the name row's key "client" has no dot (pos is -1)
                                // so the whole key is used and that row is blanked too.
                                // "clientX.city" gives "clientX", which does not match "client".
                                int pos = name.indexOf('.');
                                final String groupName = pos > 0 ? name.substring(0, name.indexOf('.')) : name;
                                // compare the whole group name, not only its prefix
                                if (!groupName.equals(propGroup.getName())) continue;
                                final ProgressionField field = dynamicFields.get(name);
                                if (field != null) {
                                    RecordsUtils.updatePropertyValue(record, name, "");
                                    FieldFactory.updateField(field.getComponent(), "");
                                }
                            }
                        }

                        // The current record is sent as the only element of the records list; the
                        // outer entityName is the search target, while the group's entity name
                        // travels as the "entityName" extra.
                        private void search() {
                            ArrayList<Record> records = new ArrayList<>();
                            records.add(record);
                            showEntitySearchActivity(entityName, task, records,
                                    getProps(), propGroup.getName(), propGroup.getEntityName(),
                                    propGroup.getEntityPropGroupName(), propGroup.getEntityTypeId(), null);
                        }
                    });

                    // Name row: a synthetic text property named after the group itself, whose
                    // value is the record property of that same name.
                    final ViewGroup hrGroup = (ViewGroup) getLayoutInflater().inflate(R.layout.prop_edit, null);

                    TextView propLabel = (TextView) hrGroup.findViewById(R.id.txtPropLabel);
                    propLabel.setText(getText(R.string.name) + ":");
                    // Width 0 with weights makes the label take 30% of the TableRow and the
                    // component 70%.
                    TableRow.LayoutParams layoutParams = (TableRow.LayoutParams) propLabel.getLayoutParams();
                    layoutParams.width = 0;
                    layoutParams.weight = 0.3f;
                    propLabel.setLayoutParams(layoutParams);

                    // add the property definition
                    PropertyConfiguration propertyConfiguration = RecordsUtils.getPropertyConfiguration(
                            propertyConfigurations, propGroup.getName());
                    PropertyDefinition propDef = new PropertyDefinition();
                    propDef.setName(propGroup.getName());
                    propDef.setWidget("text");

                    String propValue;
                    final View component;
                    // The value is taken from the record property whose name equals the group
                    // name, "" when absent; the cast expects a String value.
                    if (record != null) {
                        propValue = "";
                        if (record.getProperties() != null) {
                            for (Property prop : record.getProperties().getProperty()) {
                                if (prop.getName().equals(propDef.getName())) {
                                    propValue = (String) prop.getValue();
                                    break;
                                }
                            }
                        }
                        // getRecord() from the subclass is handed over as the screen's record,
                        // while the value comes from the record parameter.
                        component = FieldFactory.createField(BaseRecordPropActivity.this, this.getRecord(),
                                propDef, propValue, propLabel, propertyConfiguration, saveNextAction);
                    } else {
                        component = FieldFactory.createField(BaseRecordPropActivity.this, this.getRecord(),
                                propDef, "", propLabel, propertyConfiguration, saveNextAction);

                    }

                    component.setEnabled(!disabled);

                    // set focus to the selected field
                    if (StringUtils.isNotEmpty(focusOnField) && focusOnField.equalsIgnoreCase(propDef.getName())) {
                        component.requestFocus();
                        focusOnField = null;
                    }

                    final ProgressionField field = new ProgressionField(activity, component);

                    // Stored under the bare group name, which is why delete treats a key without a
                    // dot as a group name.
                    dynamicFields.put(propGroup.getName(), field);

                    hrGroup.addView(component);
                    // On normal layouts the name row goes straight into the group table; on large
                    // layouts it waits in large.
                    if(!isLargeLayout()){
                        content.addView(hrGroup);
                    } else {
                        large.add(hrGroup);
                    }
                    TableRow.LayoutParams layoutParamsComp = (TableRow.LayoutParams) component.getLayoutParams();
                    layoutParamsComp.weight = 0.7f;
                    layoutParamsComp.width = 0;
                    component.setLayoutParams(layoutParamsComp);
                    // The name row counts as a shown row, so an entity group with no READ_WRITE
                    // properties is still attached.
                    nbProperties ++;
                    currentNbProps++;
                }

                // A null definition list is treated as empty.
                for (Record rec : propGroup.getPropertyDefinitions() == null ? new ArrayList<Record>() : propGroup.getPropertyDefinitions().getRecord()) {
                    final PropertyDefinition propDef = (PropertyDefinition) rec;
                    // Same rule as for groups: in CREATE mode with configurations a non-READ_WRITE
                    // property still gets a component and a map entry, but no visible row.
                    if (propDef.getVisibility().equals(Visibility.READ_WRITE) ||
                            saveNextAction == EditMode.CREATE && propertyConfigurations != null) {
                        final ViewGroup prpView = (ViewGroup) getLayoutInflater().inflate(R.layout.prop_edit,
                                null);
                        TextView propLabel = (TextView) prpView.findViewById(R.id.txtPropLabel);
                        propLabel.setText(propDef.getLabel() + ":");
                        TableRow.LayoutParams layoutParams = (TableRow.LayoutParams) propLabel.getLayoutParams();
                        layoutParams.width = 0;
                        layoutParams.weight = 0.3f;
                        propLabel.setLayoutParams(layoutParams);

                        String propValue;
                        PropertyConfiguration propertyConfiguration = RecordsUtils.getPropertyConfiguration(
                                propertyConfigurations, propDef.getName());

                        final View component;
                        // Unlike the name row, record and its property list are checked together;
                        // either being null gives an empty value.
                        if (record != null && record.getProperties() != null) {

                            propValue = "";
                            for (Property prop : record.getProperties().getProperty()) {
                                if (prop.getName().equals(propDef.getName())) {
                                    propValue = (String) prop.getValue();
                                    break;
                                }
                            }
                            component = FieldFactory.createField(BaseRecordPropActivity.this, this.getRecord(),
                                    propDef, propValue, propLabel, propertyConfiguration, saveNextAction);
                        } else {
                            component = FieldFactory.createField(BaseRecordPropActivity.this, this.getRecord(),
                                    propDef, "", propLabel, propertyConfiguration, saveNextAction);

                        }

                        component.setEnabled(!disabled);

                        // set focus to the selected field
                        if (StringUtils.isNotEmpty(focusOnField) && focusOnField.equalsIgnoreCase(propDef.getName())) {
                            component.requestFocus();
                            focusOnField = null;
                        }

                        final ProgressionField field = new ProgressionField(activity, component);

                        dynamicFields.put(propDef.getName(), field);

                        // Only READ_WRITE properties are attached and counted; others exist only
                        // in dynamicFields.
                        if (propDef.getVisibility().equals(Visibility.READ_WRITE)) {
                            nbProperties ++;
                            prpView.addView(component);
                            if(!isLargeLayout()){
                                // A ruler goes before every row except the first in the group; the
                                // name row counts as the first.
                                if (currentNbProps > 0) addRuler(content, false);
                                content.addView(prpView);
                            } else {
                                large.add(prpView);
                            }
                            currentNbProps++;
                            TableRow.LayoutParams layoutParams2 = (TableRow.LayoutParams) component.getLayoutParams();
                            layoutParams2.weight = 0.7f;
                            layoutParams2.width = 0;
                            component.setLayoutParams(layoutParams2);
                        }
                    }
                }

                // Groups without a shown row are never attached to the section.
                if(nbProperties > 0) {
                    if (isLargeLayout()) {
                        final ViewGroup leftCol = (ViewGroup) content.findViewById(R.id.leftCol);
                        final ViewGroup rightCol = (ViewGroup) content.findViewById(R.id.rightCol);
                        final ViewGroup[] cols = new ViewGroup[]{leftCol, rightCol};
                        PropertiesOrderDisplay displayOrder = PropertiesOrderDisplay.VERTICAL;
                        // Only a TaskType carries an order setting; any other type keeps VERTICAL.
                        if (type instanceof TaskType)
                            displayOrder = PropertiesOrderDisplay.valueOf(((TaskType) type)
                                    .getPropertiesDisplayOrder().toUpperCase());
                        // max is half the shown rows, rounded: 5 rows give 2.5, rounded to 3.
                        final long max = Math.round((Double.valueOf(nbProperties) / 2d));
                        int p = 0;
                        int currentCol = 0;
                        for (int i = 0; i < large.size(); i++) {
                            // Rows that are not VISIBLE are skipped without moving the position
                            // counter.
                            if (large.get(i).getVisibility() != View.VISIBLE) continue;
                            switch (displayOrder) {
                            // p is advanced before the row is placed, so the left column gets max
                            // rows: with 5 rows and max 3, rows 1–3 take p to 1, 2, 3 in column 0,
                            // row 4 sees p == 3 and moves to column 1 with p reset to 0, and row 5
                            // stays there.
                            case VERTICAL:
                                if (p == max) {
                                    currentCol++;
                                    p = 0;
                                } else {
                                    p++;
                                }
                                break;
                            case HORIZONTAL:
                                // Rows alternate between columns: 0, 1, 0, 1.
                                currentCol = p++ % 2;
                                break;
                            }
                            // A ruler separates rows within the same column, never before a
                            // column's first row.
                            if (cols[currentCol].getChildCount() > 0) addRuler(cols[currentCol], false);
                            cols[currentCol].addView(large.get(i));
                        }
                    }
                    view.addView(viewGroup);
                }
            }
        }
        // Trailing white space is added only when at least one group was attached.
        if(view.getChildCount() > 0 ) addWhiteSpace(view);
    }

    /**
     * Builds the entity search request; the optional extras are added only when non-null. The task
     * is added when records is null, or when it is non-empty and its first element is not the task
     * object itself (a reference comparison); an empty list leaves the task out.
     */
    protected void showEntitySearchActivity(String targetEntity, Task task, ArrayList<Record> record,
            ArrayList<String> props, String groupName, String entityName, String entityPropGroupName, Long entityTypeId, String field) {
        final Intent intent = new Intent(this, EntitySearchActivity.class);
        intent.putExtra("entityName", entityName);
        if (groupName != null) intent.putExtra("propGroupName", groupName);
        if (entityPropGroupName != null) intent.putExtra("entityPropGroupName", entityPropGroupName);
        if (entityTypeId != null) intent.putExtra("entityTypeId", entityTypeId);
        if (props != null) intent.putExtra("props", props);
        if (field != null) intent.putExtra("fieldKey", field);

        // do not add the task if it is already the first record
        if (record == null || (!record.isEmpty() && task != record.get(0)))
            intent.putExtra("task", task);
        // records is always put, even when null, and the result comes back under request code 5.
        intent.putExtra("records", record);
        intent.putExtra("targetEntityName", targetEntity);
        startActivityForResult(intent, 5);
    }

    /**
     * Subclasses return the record being edited; it sets the title and is handed to FieldFactory
     * for each component.
     */
    abstract protected Record getRecord();

    /**
     * Only client and node records have a title; any other record type gets an empty string.
     */
    protected String getTitleString() {
        switch (getRecord().getRecordType()) {
            case CLIENT: return getString(R.string.client);
            case NODE: return getString(R.string.node);
            default: return "";
        }
    }

    /**
     * Loads the client or node linked through "<group>.id" and "<group>.uid". Returns null when
     * both are blank or the id is not a number: id "17", uid "abc" and entity "node" load the NODE
     * reference (17, "abc"). An entity name other than client or node passes a null type to
     * createRecordRef.
     */
    protected Record getRelatedRecord(Record record, String propGroupName, String entityName){
        // The null default keeps a missing id null instead of the text "null".
        final String id = ObjectUtils.toString(RecordsUtils.getPropertyValue(record, propGroupName + ".id"), null);
        final String uid = (String) RecordsUtils.getPropertyValue(record, propGroupName + ".uid");
        if(GenericValidator.isBlankOrNull(id) && GenericValidator.isBlankOrNull(uid)) return null;
        try {
            // Long.parseLong throws NumberFormatException on null as well as on non-numeric text,
            // so a uid with no id also returns null.
            final long idLong = Long.parseLong(id);
            RecordType type = null;
            if("client".equalsIgnoreCase(entityName)) type = RecordType.CLIENT;
            else if("node".equalsIgnoreCase(entityName)) type = RecordType.NODE;

            return dao.get(RecordsUtils.createRecordRef(type, idLong, uid));
        } catch(NumberFormatException e){
            return null;
        }
    }
}
