/*
 * Shows one equipment resource of a task: it loads the resource by internal id, fills labelled
 * fields and the type's dynamic properties on every resume, and offers a button that opens
 * EquipmentEditActivity. The resource field is shared state: the edit screen's result replaces it,
 * an edit broadcast patches it, and getRecord hands it to the base class. On back, the task's
 * matching resource reference takes the current label and the task is returned as the result.
 */
package cc.diffusion.progression.android.activity.equipment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.BaseRecordPropActivity;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.resource.Resource;
import cc.diffusion.progression.ws.mobile.resource.ResourceType;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

public class EquipmentActivity extends BaseRecordPropActivity {

    private Resource resource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.equipment);

        // A missing extra gives 0, so no lookup runs and resource stays null; initView then fills
        // only the labels.
        long id = getIntent().getLongExtra("internalResourceId", 0L);
        // The task must be in the intent, since setupActionButton and onBackPressed dereference it
        // without a null check.
        task = (Task) getIntent().getSerializableExtra("task");

        IntentFilter filter = new IntentFilter("cc.diffusion.progression.android.ACTION_EDIT_RESOURCE");
        filter.addCategory("cc.diffusion.progression.android.EDIT");
        // The receiver copies only the id and label of an edited resource whose record reference
        // equals this one's; other broadcasts leave the screen unchanged.
        registerManagedReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Resource editedResource = (Resource) intent.getSerializableExtra("resource");
                if (RecordsUtils.createRecordRef(resource).equals(RecordsUtils.createRecordRef(editedResource))) {
                    resource.setId(editedResource.getId());
                    resource.setLabel(editedResource.getLabel());
                    ((TextView) findViewById(R.id.field)).setText(editedResource.getLabel());
                    setTitle(editedResource.getLabel());
                }
            }
        }, filter);

        if (id > 0) {
            resource = dao.getResource(id);
        }
        if (resource != null) {
            setTitle(resource.getLabel());
        }
    }

    @Override
    protected void setupActionButton() {
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // A single state set with a single color tints the button with the plive color.
        fab.setBackgroundTintList(new ColorStateList(new int[][]{{0}}, new int[]{getResources().getColor(R.color.plive)}));
        fab.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_edit).color(Color.WHITE));

        // The current workflow step comes from the task's current state and decides below whether
        // editing is still allowed.
        WorkflowStep currentStep = (WorkflowStep) dao.get(task.getCurrentState().getWorkflowStepRef());

        // Editing needs all three conditions: update permission on Resource, isMainHR true, and a
        // step logic id under 600. For example, logic id 599 with both checks passing shows the
        // button, while 600 hides it.
        if (!dao.hasEntityPermission("Resource", CRUDPermission.update) || !isMainHR() || currentStep.getLogicId() >= 600) {
            fab.hide();
        } else {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(EquipmentActivity.this, EquipmentEditActivity.class);
                    intent.putExtra("resource", resource);
                    intent.putExtra("task", task);
                    // Request code 2 is not checked in onActivityResult, which reacts to any
                    // non-canceled result.
                    startActivityForResult(intent, 2);
                }
            });
        }
    }

    /**
     * Runs from onResume and after an edit result, so the fields always reflect the current
     * resource.
     */
    private void initView() {
        ((TextView) findViewById(R.id.lblName)).setText(getString(R.string.name) + ":");
        ((TextView) findViewById(R.id.lblType)).setText(getString(R.string.type) + ":");
        ((TextView) findViewById(R.id.lblClient)).setText(getString(R.string.client) + ":");
        ((TextView) findViewById(R.id.lblNode)).setText(getString(R.string.node) + ":");
        ((TextView) findViewById(R.id.lblHR)).setText(getString(R.string.humanResource) + ":");

        if (resource != null) {
            ((TextView) findViewById(R.id.field)).setText(resource.getLabel());
            ((TextView) findViewById(R.id.txtClient)).setText(resource.getClientRef() != null ? resource.getClientRef().getLabel() : "");
            ((TextView) findViewById(R.id.txtNode)).setText(resource.getNodeRef() != null ? resource.getNodeRef().getLabel() : "");
            ((TextView) findViewById(R.id.txtHR)).setText(resource.getHumanResourceRef() != null ? resource.getHumanResourceRef().getLabel() : "");

            // Type label and dynamic properties appear only when the type reference resolves to a
            // record.
            ResourceType type = (ResourceType) dao.get(resource.getTypeRef());
            if (type != null) {
                ((TextView) findViewById(R.id.txtType)).setText(type.getLabel());
                displayDynamicProperties(type, getRecord(), task);
            }
            // The client and node rows are hidden when the DAO reports false for this setting.
            if(!dao.isCieUseSpecificField()) {
                findViewById(R.id.rowClient).setVisibility(View.GONE);
                findViewById(R.id.rowNode).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        Intent result = new Intent();
        // Only the first task reference equal to the resource gets the new label, so the caller
        // sees a rename without reloading.
        RecordRef res = RecordsUtils.createRecordRef(resource);
        for (RecordRef rf : task.getResourceRefs().getRecordRef()) {
            if (rf.equals(res)) {
                rf.setLabel(res.getLabel());
                break;
            }
        }
        result.putExtra("task", task);
        // The result is RESULT_OK on every back press, edited or not.
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode != RESULT_CANCELED) {
            // A non-canceled result must carry data with a resource extra, which replaces the
            // displayed one.
            resource = (Resource) data.getSerializableExtra("resource");
            initView();
        }
    }

    /**
     * Gives the base class the record whose dynamic properties are shown.
     */
    @Override
    protected Record getRecord() {
        return resource;
    }
}
