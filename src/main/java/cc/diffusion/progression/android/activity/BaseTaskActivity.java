/*
 * Base screen for a single task: onCreate loads the current human resource, and subclasses are
 * expected to set task before filling the client and node panels. Two managed broadcast receivers
 * keep the in-memory task in step with the outside, one copying server-assigned ids onto it and
 * one sending the user back to the task list when it is deleted. initAddressFields reads client
 * and node data from the task by bean property names and writes it into views looked up by built
 * resource names. manageAddressFieldsVisibility then hides sections, rows and contact lines whose
 * text is empty; on large layouts it pairs client and node items so the side-by-side columns stay
 * aligned.
 */
package cc.diffusion.progression.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.component.ProgressionLinkify;
import cc.diffusion.progression.android.payment.PaymentType;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.auth.Permission;
import cc.diffusion.progression.ws.mobile.base.Address;
import cc.diffusion.progression.ws.mobile.base.AddressedRecord;
import cc.diffusion.progression.ws.mobile.base.Contact;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.client.Client;
import cc.diffusion.progression.ws.mobile.client.Node;
import cc.diffusion.progression.ws.mobile.resource.HumanResource;
import cc.diffusion.progression.ws.mobile.task.PaymentMode;
import cc.diffusion.progression.ws.mobile.task.Task;

import java.util.List;

import javadz.beanutils.PropertyUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class BaseTaskActivity extends ProgressionActivity {
	private static final Logger LOG = Logger.getLogger(BaseTaskActivity.class);
	/**
	 * Suffixes appended to "txtClient", "txtNode", "rowClient" and "rowNode" to build view names;
	 * "Address" is shown through Address.toString(), while the others are read as lowercase
	 * Address bean properties.
	 */
	protected static String[] ADDRESS_FIELDS = { "Address", "Phone", "Fax", "Email" };
	/**
	 * Suffixes for the "txtClientPrimaryContact" and "txtNodePrimaryContact" views, checked only
	 * for visibility.
	 */
	protected static String[] CONTACT_FIELDS = { "Label", "Address", "Phone", "Cell", "Fax", "Email" };

	/**
	 * Loaded once in onCreate and compared with the task's assigned resource in isMainHR.
	 */
	protected HumanResource humanResource;
	/**
	 * Set by subclasses; both receivers and all address methods read it.
	 */
	protected Task task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		humanResource = dao.getCurrentHumanResource();
	}



	@Override
	protected void setupBroadcastReceivers() {
		super.setupBroadcastReceivers();
		// Matches the broadcast to this task by UID, then copies the server id, code and item-list
		// id onto the in-memory task and refreshes the title.
		IntentFilter filterNewTaskId = new IntentFilter("cc.diffusion.progression.android.ACTION_CREATE_TASK");
		filterNewTaskId.addCategory("cc.diffusion.progression.android.NEW_TASK_ID");
		BroadcastReceiver receiverNewTaskId = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (task != null) {
					// The empty default keeps equals from failing when the uid extra is absent.
					String intentUid = intent.getExtras().getString("uid", "");
					if (intentUid.equals(task.getUID())) {
						task.setId(intent.getExtras().getLong("task_id"));
						task.setCode(intent.getExtras().getString("code"));
						if (task.getTaskItemList() != null) {
							task.getTaskItemList().setId(intent.getExtras().getLong("task_item_list_id"));
						}
						setTitle(Utils.getTaskTxListNumber(dao, task));
					}
				}
				// Outside the UID check, so subclasses get every create broadcast, even when task
				// is null or belongs to another task.
				onNewTask(intent);
			}
		};
		registerManagedReceiver(receiverNewTaskId, filterNewTaskId);
		
		IntentFilter filterDeleteTask = new IntentFilter("cc.diffusion.progression.android.ACTION_DELETE");
		filterDeleteTask.addCategory("cc.diffusion.progression.android.OTHER");
		BroadcastReceiver receiverDeleteTask = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String intentTxUID = intent.getExtras().getString("txUID");
				// Reacts only when the deleted transaction UID equals this task's UID.
				if (showFilterDeleteTask(intentTxUID)) {
					showMessageDialog(R.string.taskDeleted, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							LOG.error("task not found : " + (task != null ? task.getUID() : "??"));
							// Start activity
							Intent openTasks = new Intent(BaseTaskActivity.this, TasksActivity.class);
							// NEW_TASK together with CLEAR_TOP brings back an existing
							// TasksActivity and closes the activities above it.
							openTasks.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							openTasks.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Clean up child activities
							startActivity(openTasks);
						}
					});
				}
			}
		};
		registerManagedReceiver(receiverDeleteTask, filterDeleteTask);
	}
	
	/**
	 * Returns false when task or its UID is null, so a null txUID never matches.
	 */
	public boolean showFilterDeleteTask(String intentTxUID) {
		return task != null && task.getUID() != null && task.getUID().equals(intentTxUID);
	}
	
	/**
	 * Hook for subclasses, called after any id update has already been applied to task.
	 */
	protected void onNewTask(Intent intent) {
		//do nothing
	}
	
	protected void showAddresses() {
		// Check if cie uses specific fields or address
		if (!dao.isCieUseSpecificField()) {
			// No => hide tx specific fields
			findViewById(R.id.clientInfo).setVisibility(View.GONE);
			findViewById(R.id.nodeInfo).setVisibility(View.GONE);
		} else {
			// Yes
			initAddressFields(RecordType.CLIENT);
			initAddressFields(RecordType.NODE);

			// Only the edit screen applies permissions; a section stays only when the user has
			// both the transaction edit permission and read access to the entity.
			if (this instanceof TaskEditActivity) {
				// Hide client if no permission
				if (!dao.hasPermission(Permission.edit_tx_client) || !dao.hasEntityPermission("Client", CRUDPermission.read)) {
					findViewById(R.id.clientInfo).setVisibility(View.GONE);
				}

				// Hide node if no permission
				if (!dao.hasPermission(Permission.edit_tx_node) || !dao.hasEntityPermission("Node", CRUDPermission.read)) {
					findViewById(R.id.nodeInfo).setVisibility(View.GONE);
				}
			}
		}
	}
	
	public Task getTask() {
		return task;
	}
	
	protected void manageAddressFieldsVisibility() {
		// On small layouts each section shows only when its reference is set; large layouts show
		// both or neither so the columns keep their alignment.
		if (this instanceof TaskActivity) {
			if (!isLargeLayout()) {
				findViewById(R.id.clientInfo).setVisibility(task.getClientRef() != null ? View.VISIBLE : View.GONE);
				findViewById(R.id.nodeInfo).setVisibility(task.getNodeRef() != null ? View.VISIBLE : View.GONE);
			} else if (task.getClientRef() == null && task.getNodeRef() == null) {
				findViewById(R.id.clientInfo).setVisibility(View.GONE);
				findViewById(R.id.nodeInfo).setVisibility(View.GONE);
			} else {
				findViewById(R.id.clientInfo).setVisibility(View.VISIBLE);
				findViewById(R.id.nodeInfo).setVisibility(View.VISIBLE);
			}
		}
		// On the edit screen the node section is shown, except on small layouts while no client is
		// chosen.
		if (this instanceof TaskEditActivity) {
			findViewById(R.id.nodeInfo).setVisibility(View.VISIBLE);
			if (task.getClientRef() == null && !isLargeLayout()) {
				findViewById(R.id.nodeInfo).setVisibility(View.GONE);
			}
		}
		
		// Rows are reset to visible first so a row hidden by an earlier pass comes back once its
		// text is filled; large layouts hide a pair only when both texts are empty.
		for (String field : ADDRESS_FIELDS) {
			TextView txtClient = (TextView) Utils.findViewById(this, "txtClient" + field);
			TextView txtNode = (TextView) Utils.findViewById(this, "txtNode" + field);

			Utils.findViewById(this, "rowClient" + field).setVisibility(View.VISIBLE);
			Utils.findViewById(this, "rowNode" + field).setVisibility(View.VISIBLE);

			if (isLargeLayout()) {
				if (txtClient.getText().toString().equals("") && txtNode.getText().toString().equals("")) {
					Utils.findViewById(this, "rowClient" + field).setVisibility(View.GONE);
					Utils.findViewById(this, "rowNode" + field).setVisibility(View.GONE);
				}
			} else {
				if (txtClient.getText().toString().equals("")) {
					Utils.findViewById(this, "rowClient" + field).setVisibility(View.GONE);
				}
				if (txtNode.getText().toString().equals("")) {
					Utils.findViewById(this, "rowNode" + field).setVisibility(View.GONE);
				}
			}
		}
		// Primary contacts are loaded only to decide whether the contact rows are shown.
		Client client = (Client) dao.get(task.getClientRef());
		Node node = (Node) dao.get(task.getNodeRef());
		
		Contact clientContact = null;
		Contact nodeContact = null;
		if (client != null) {
			clientContact = (Contact) dao.get(client.getPrimaryContactRef());
		}
		if (node != null) {
			nodeContact = (Contact) dao.get(node.getPrimaryContactRef());
		}
		findViewById(R.id.rowClientPrimaryContact).setVisibility(View.VISIBLE);
		findViewById(R.id.rowNodePrimaryContact).setVisibility(View.VISIBLE);

		if (isLargeLayout()) {
			if (clientContact == null && nodeContact == null) {
				findViewById(R.id.rowClientPrimaryContact).setVisibility(View.GONE);
				findViewById(R.id.rowNodePrimaryContact).setVisibility(View.GONE);
			} else {
				findViewById(R.id.rowClientPrimaryContact).setVisibility(View.VISIBLE);
				findViewById(R.id.rowNodePrimaryContact).setVisibility(View.VISIBLE);
			}
		} else {
			findViewById(R.id.rowClientPrimaryContact).setVisibility(clientContact == null ? View.GONE : View.VISIBLE);
			findViewById(R.id.rowNodePrimaryContact).setVisibility(nodeContact == null ? View.GONE : View.VISIBLE);
		}

		for (String field : CONTACT_FIELDS) {
			TextView txtClient = (TextView) Utils.findViewById(this, "txtClientPrimaryContact" + field);
			TextView txtNode = (TextView) Utils.findViewById(this, "txtNodePrimaryContact" + field);

			// initAddressFields writes the "T: ", "C: " and "F: " prefixes even without a value;
			// for example, a contact with no cell shows "C: ", which matches emptyVal and is
			// hidden.
			String emptyVal = "";
			switch (field.toLowerCase()) {
				case "cell":
					emptyVal = "C: ";
					break;
				case "fax":
					emptyVal = "F: ";
					break;
				case "phone":
					emptyVal = "T: ";
					break;
			}

			// Unlike the address loop, this one toggles the text views themselves, not their rows.
			if (isLargeLayout()) {
				if ((txtClient.getText().toString().equals(emptyVal) || txtClient.getText().toString().equals("")) && (txtNode.getText().toString().equals(emptyVal) || txtNode.getText().toString().equals(""))) {
					txtClient.setVisibility(View.GONE);
					txtNode.setVisibility(View.GONE);
				} else {
					txtClient.setVisibility(View.VISIBLE);
					txtNode.setVisibility(View.VISIBLE);
				}
			} else {
				if (txtClient.getText().toString().equals(emptyVal) || txtClient.getText().toString().equals("")) {
					txtClient.setVisibility(View.GONE);
				} else {
					txtClient.setVisibility(View.VISIBLE);
				}
				if (txtNode.getText().toString().equals(emptyVal) || txtNode.getText().toString().equals("")) {
					txtNode.setVisibility(View.GONE);
				} else {
					txtNode.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	protected void fixFieldsHeight() {
		// Applies only on large layouts, where client and node fields sit side by side.
		if (isLargeLayout()) {
			fixFieldHeight((TextView) findViewById(R.id.txtClientLabel), (TextView) findViewById(R.id.txtNodeLabel));
			fixFieldHeight((TextView) findViewById(R.id.txtClientAddress), (TextView) findViewById(R.id.txtNodeAddress));
			fixFieldHeight((TextView) findViewById(R.id.txtClientPrimaryContactLabel), (TextView) findViewById(R.id.txtNodePrimaryContactLabel));
			fixFieldHeight((TextView) findViewById(R.id.txtClientPrimaryContactAddress), (TextView) findViewById(R.id.txtNodePrimaryContactAddress));
		}
	}

	/**
	 * Registered on both fields' observers, so it runs on each layout pass; a 3-line client
	 * address beside a 1-line node address sets both to 3 lines.
	 */
	protected void fixFieldHeight(final TextView clientField, final TextView nodeField) {
		ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int newLineCount = Math.max(clientField.getLineCount(), nodeField.getLineCount());
				clientField.setLines(newLineCount);
				nodeField.setLines(newLineCount);
			}
		};
		clientField.getViewTreeObserver().addOnGlobalLayoutListener(listener);
		nodeField.getViewTreeObserver().addOnGlobalLayoutListener(listener);
	}

	protected void initAddressFields(RecordType recordType) {
		// CLIENT becomes "Client", which forms the view names; the lowercase form gives the task
		// properties "clientRef" and "clientAddress".
		String entityName = StringUtils.capitalize(recordType.toString().toLowerCase());
		try {
			RecordRef recordRef = (RecordRef) PropertyUtils.getProperty(task, recordType.toString().toLowerCase() + "Ref");
			TextView txtLabel = (TextView) Utils.findViewById(this, "txt" + entityName + "Label");
			if (txtLabel != null) {
				if (recordRef != null) {
					txtLabel.setText(recordRef.getLabel());
				} else {
					txtLabel.setText("");
				}
			}

			Address address = (Address) PropertyUtils.getProperty(task, entityName.toLowerCase() + "Address");
			for (String field : ADDRESS_FIELDS) {
				TextView txt = (TextView) Utils.findViewById(this, "txt" + entityName + field);

				// Cleared first so text from an earlier call does not remain when the address or
				// the value is missing.
				txt.setText("");
				if (address != null) {
					if ("address".equalsIgnoreCase(field)) {
						txt.setText(address.toString());
					} else {
						// "Phone" reads the Address property "phone", and likewise for fax and
						// email.
						String value = (String) PropertyUtils.getProperty(address, field.toLowerCase());
						if (value != null) {
							txt.setText(value);
							if (field.equalsIgnoreCase("phone") || field.equalsIgnoreCase("fax")) {
								// Phone and fax get tel: links through the custom phone pattern
								// and filters, while email is linked with Linkify.ALL.
								Linkify.addLinks(txt, ProgressionLinkify.PHONE, "tel:", ProgressionLinkify.phoneNumberMatchFilter, ProgressionLinkify.phoneNumberTransformFilter);
							} else if (field.equalsIgnoreCase("email")) {
								Linkify.addLinks(txt, Linkify.ALL);
							}
						}
					}
				}
			}

			Contact contact = null;
			// The primary contact comes from the referenced client or node record, not from the
			// address stored on the task.
			AddressedRecord addressedRecord = (AddressedRecord) dao.get(recordRef);
			if (addressedRecord != null) {
				contact = (Contact) dao.get(addressedRecord.getPrimaryContactRef());
			}

			TextView textViewContact = (TextView) Utils.findViewById(this, "txt" + StringUtils.capitalize(recordType.toString().toLowerCase()) + "PrimaryContactLabel");
			textViewContact.setText(contact != null ? contact.getLabel() : "");

			textViewContact = (TextView) Utils.findViewById(this, "txt" + StringUtils.capitalize(recordType.toString().toLowerCase()) + "PrimaryContactAddress");
			textViewContact.setText(contact != null && contact.getAddress() != null ? contact.getAddress().toString() : "");

			textViewContact = (TextView) Utils.findViewById(this, "txt" + StringUtils.capitalize(recordType.toString().toLowerCase()) + "PrimaryContactPhone");
			if (contact == null) {
				textViewContact.setText("");
			} else {
				// The prefix is added whenever a contact exists; manageAddressFieldsVisibility
				// treats a bare prefix as empty.
				textViewContact.setText("T: " + (contact.getAddress() != null && contact.getAddress().getPhone() != null ? contact.getAddress().getPhone() : ""));
			}
			Linkify.addLinks(textViewContact, ProgressionLinkify.PHONE, "tel:", ProgressionLinkify.phoneNumberMatchFilter, ProgressionLinkify.phoneNumberTransformFilter);

			textViewContact = (TextView) Utils.findViewById(this, "txt" + StringUtils.capitalize(recordType.toString().toLowerCase()) + "PrimaryContactCell");
			if (contact == null) {
				textViewContact.setText("");
			} else {
				textViewContact.setText("C: " + (contact.getCell() != null ? contact.getCell() : ""));
			}
			Linkify.addLinks(textViewContact, ProgressionLinkify.PHONE, "tel:", ProgressionLinkify.phoneNumberMatchFilter, ProgressionLinkify.phoneNumberTransformFilter);

			textViewContact = (TextView) Utils.findViewById(this, "txt" + StringUtils.capitalize(recordType.toString().toLowerCase()) + "PrimaryContactFax");
			if (contact != null) {
				textViewContact.setText("F: " + (contact.getAddress() != null && contact.getAddress().getFax() != null ? contact.getAddress().getFax() : ""));
			} else {
				textViewContact.setText("");
			}
			Linkify.addLinks(textViewContact, ProgressionLinkify.PHONE, "tel:", ProgressionLinkify.phoneNumberMatchFilter, ProgressionLinkify.phoneNumberTransformFilter);

			textViewContact = (TextView) Utils.findViewById(this, "txt" + StringUtils.capitalize(recordType.toString().toLowerCase()) + "PrimaryContactEmail");
			if (contact != null) {
				textViewContact.setText(contact.getAddress() != null && contact.getAddress().getEmail() != null ? contact.getAddress().getEmail() : "");
			} else {
				textViewContact.setText("");
			}
			Linkify.addLinks(textViewContact, Linkify.ALL);

		} catch (Exception e) {
			LOG.error("Unable to read address", e);
		}
		manageAddressFieldsVisibility();
	}

	/**
	 * Returns true as soon as one active payment mode has a credit or debit type, compared
	 * case-insensitively; an empty list gives false.
	 */
	protected boolean isCardPaymentActive() {
		boolean hasCardPayment = false;
		//Look for an active card payment mode
		List<PaymentMode> paymentModes = dao.getActivePaymentModes(null);
		for(PaymentMode paymentMode : paymentModes){
			if(paymentMode.getPaymentType().equalsIgnoreCase(PaymentType.CREDIT.name()) ||
					paymentMode.getPaymentType().equalsIgnoreCase(PaymentType.DEBIT.name())){
				hasCardPayment = true;
				break;
			}
		}
		return hasCardPayment;
	}

	/**
	 * True when any of the task, its resource reference or the current resource is missing, or
	 * when the ids match; for example, id 12 against a reference with id 12 gives true.
	 */
	protected boolean isMainHR() {
		return task == null || task.getHumanResourceRef() == null || humanResource == null
				|| humanResource.getId().longValue() == task.getHumanResourceRef().getId();
	}
	
}
