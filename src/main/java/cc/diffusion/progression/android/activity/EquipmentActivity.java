/*
 * Displays one equipment resource, loaded from the local DAO by the internal id in the launching
 * intent, together with the task passed alongside it. onCreate loads the resource and registers a
 * receiver that copies the id and label from broadcast edits of the same record. onResume fills
 * the screen through initView, which also passes the resource type to displayDynamicProperties. On
 * back, the task's matching resource reference takes the current label and the task is returned as
 * the result.
 */
package cc.diffusion.progression.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.TextView;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.resource.Resource;
import cc.diffusion.progression.ws.mobile.resource.ResourceType;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

public class EquipmentActivity extends BaseRecordPropActivity {

    /**
     * The equipment being displayed
     */
    private Resource resource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.equipment);
        // Bundle.getLong yields 0 when the key is absent, so a missing id leaves resource null and
        // the title unset.
        long internalId = getIntent().getExtras().getLong("internalResourceId");
        task = (Task) getIntent().getExtras().getSerializable("task");
        /*Filter and register receiver to get edited resources */
        IntentFilter filterEditResource = new IntentFilter("cc.diffusion.progression.android.ACTION_EDIT_RESOURCE");
        filterEditResource.addCategory("cc.diffusion.progression.android.EDIT");
        BroadcastReceiver receiverPostEditResource = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Resource resource = (Resource) intent.getExtras().getSerializable("resource");

                // Records are compared by RecordRef, so broadcasts about other resources are
                // ignored; only id and label are copied, and the rest of the loaded object is
                // kept.
                if (RecordsUtils.createRecordRef(EquipmentActivity.this.resource).equals(RecordsUtils.createRecordRef(resource))) {
                    EquipmentActivity.this.resource.setId(resource.getId());
                    EquipmentActivity.this.resource.setLabel(resource.getLabel());
                    ((TextView) findViewById(R.id.field)).setText(resource.getLabel());
                    EquipmentActivity.this.setTitle(resource.getLabel());
                }
            }
        };
        registerManagedReceiver(receiverPostEditResource, filterEditResource);

        /* Load resource information */
        if (internalId > 0) {
            this.resource = dao.getResource(internalId);
        }

        //Set title
        if (this.resource != null) {
            setTitle(this.resource.getLabel());
        }
    }

    @Override
    protected void setupActionButton() {
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // A single state spec with one colour tints the button the same in every state.
        fab.setBackgroundTintList(new ColorStateList(new int[][]{{0}}, new int[]{getResources().getColor(R.color.plive)}));
        fab.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_edit).color(0xFFFFFFFF));
        // The step is looked up before the permission test, so the task must have a current state
        // with a workflow step reference.
        WorkflowStep step = (WorkflowStep)dao.get(task.getCurrentState().getWorkflowStepRef());

        // Editing needs all three conditions; for example, a step with logic id 500 shows the edit
        // button, while 600 or above hides it.
        if (dao.hasEntityPermission("Resource", CRUDPermission.update) &&
                isMainHR() && step.getLogicId() < 600) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(EquipmentActivity.this, EquipmentEditActivity.class);
                    intent.putExtra("resource", resource);
                    intent.putExtra("task", task);
                    // onActivityResult does not check this request code; any non-zero result code
                    // from any child is treated as an edited resource.
                    startActivityForResult(intent, 2);
                }
            });
        } else {
            // INVISIBLE keeps the button's layout space, unlike GONE.
            fab.setVisibility(View.INVISIBLE);
        }
    }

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

            // The type comes from the DAO; if it is not found, the type text and the dynamic
            // properties are left empty.
            ResourceType type = (ResourceType) dao.get(resource.getTypeRef());

            if (type != null) {
                ((TextView) findViewById(R.id.txtType)).setText(type.getLabel());
                displayDynamicProperties(type, getRecord(), task);
            }

            // When dao.isCieUseSpecificField() is false, the client and node rows are hidden even
            // though their text was already set.
            if (!dao.isCieUseSpecificField()) {
                findViewById(R.id.rowClient).setVisibility(View.GONE);
                findViewById(R.id.rowNode).setVisibility(View.GONE);
            }

        }
    }

    @Override
    public void onBackPressed() {
        Intent results = new Intent();

        RecordRef actualRef = RecordsUtils.createRecordRef(resource);

        // Only the first reference equal to the current one gets the new label, so the caller sees
        // the renamed equipment in the returned task.
        for (RecordRef recordRef : task.getResourceRefs().getRecordRef()) {
            if (recordRef.equals(actualRef)) {
                recordRef.setLabel(actualRef.getLabel());
                break;
            }
        }

        results.putExtra("task", task);
        setResult(RESULT_OK, results);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The view is rebuilt on every resume so labels reflect changes made while the activity
        // was in the background.
        initView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != 0) {
            // The whole resource is replaced by the edited copy, and initView redraws every field
            // from it.
            this.resource = (Resource) data.getExtras().getSerializable("resource");
            initView();
        }
    }

    @Override
    protected Record getRecord() {
        // The base class reads this for dynamic properties; it is null when no resource was
        // loaded.
        return resource;
    }
}
