/*
 * Shows one client or node record. onCreate reads the required recordRef extra, picks the layout
 * and registers a receiver for edit broadcasts. onServiceBound loads the record from the dao, or
 * fetches it with GetRecordCommand behind a progress dialog and then rereads the dao. initView
 * fills the views and runs both after loading and on every resume. Until loading finishes, record
 * is null and initView only applies the visibility rules.
 */
package cc.diffusion.progression.android.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.command.mobile.GetRecordCommand;
import cc.diffusion.progression.android.service.SyncStatus;
import cc.diffusion.progression.android.utils.Languages;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.AddressedRecord;
import cc.diffusion.progression.ws.mobile.base.Contact;
import cc.diffusion.progression.ws.mobile.base.PropertyDefinitionWidget;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Type;
import cc.diffusion.progression.ws.mobile.client.Client;
import cc.diffusion.progression.ws.mobile.client.Node;
import cc.diffusion.progression.ws.mobile.task.Task;

import java.text.NumberFormat;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class AddressedRecordActivity extends BaseRecordPropActivity {
	private static final Logger LOG = Logger.getLogger(AddressedRecordActivity.class);


	/**
	 * Identifies the record to show; its type decides the layout and the broadcast action listened
	 * for.
	 */
	private RecordRef recordRef;

	/**
	 * Null until onServiceBound finds it in the dao, and it stays null if the fetch fails.
	 */
	private AddressedRecord record;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.recordRef = (RecordRef) getIntent().getSerializableExtra("recordRef");
		if (this.recordRef == null) {
			throw new IllegalArgumentException("Cannot edit null recordRef");
		}

		IntentFilter filter;
		// Only CLIENT and NODE are accepted; any other type throws before a receiver is
		// registered.
		if(RecordType.CLIENT == this.recordRef.getType()) {
			setContentView(R.layout.client);
			filter = new IntentFilter("cc.diffusion.progression.android.ACTION_EDIT_CLIENT");
		} else if(RecordType.NODE == this.recordRef.getType()) {
			setContentView(R.layout.node);
			filter = new IntentFilter("cc.diffusion.progression.android.ACTION_EDIT_NODE");
		} else {
			throw new IllegalArgumentException("Unsupported Type : "+this.recordRef.getType().toString());
		}
		// The task extra may be absent, in which case null is passed on to
		// displayDynamicProperties.
		this.task = (Task) getIntent().getSerializableExtra("task");
		filter.addCategory("cc.diffusion.progression.android.EDIT");
		// Matches broadcasts by comparing recordRef with a ref rebuilt from the sent record, so
		// edits to other records are ignored. A match copies only the id and label into the held
		// record, then updates the label view and the title.
		registerManagedReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				AddressedRecord rcd = (AddressedRecord) intent.getSerializableExtra("record");
				if (AddressedRecordActivity.this.recordRef.equals(RecordsUtils.createRecordRef(rcd))) {
					AddressedRecordActivity.this.record.setId(rcd.getId());
					AddressedRecordActivity.this.record.setLabel(rcd.getLabel());
					TextView field = findViewById(R.id.field);
					field.setText(rcd.getLabel());
					setTitle(getTitleString() + " : " + rcd.getLabel());
				}
			}
		}, filter);
		// Both layouts share this list, so ids missing from the current layout come back null and
		// are skipped. The colon is appended once because onCreate runs once per instance.
		int[] strings = {R.id.lblName, R.id.lblType, R.id.lblLang, R.id.lblPriceList, R.id.lblTaxConfig, R.id.lblAddress,
				R.id.lblClient, R.id.lblPhone, R.id.lblFax, R.id.lblEmail, R.id.lblPrimaryContact};
		for(int id:strings) {
			TextView textView = findViewById(id);
			if(textView != null) {
				textView.setText(textView.getText()+":");
			}
		}
	}

	/**
	 * Can run several times, from onResume and after loading, so every step sets a state outright
	 * instead of toggling it.
	 */
	private void initView() {
		if(!dao.isCieUseSpecificField()) {
			findViewById(R.id.addressLine).setVisibility(View.GONE);
			if(isLargeLayout()) {
				findViewById(R.id.addressColumn).setVisibility(View.GONE);
				TableLayout tableLayout = findViewById(R.id.tableLayout);
				if(tableLayout != null) {
					tableLayout.setColumnStretchable(1, false);
					tableLayout.setColumnShrinkable(1, false);
				}
			}
		}
		if(this.recordRef.getType() == RecordType.CLIENT) {
			// Without the product module, both the tax and price-list rows are hidden. With
			// product but without price_list, only the price-list row is hidden.
			if(!dao.isCieHasModule("product")) {
				findViewById(R.id.rowTaxConfig).setVisibility(View.GONE);
				findViewById(R.id.rowPriceList).setVisibility(View.GONE);
			} else if(!dao.isCieHasModule("price_list")){
				findViewById(R.id.rowPriceList).setVisibility(View.GONE);
			}
		}
		// These are hidden up front on small layouts. The showIfNotNull calls below make a row
		// visible again when its value is non-empty.
		if(!isLargeLayout()) {
			int[] hiddenElements = { R.id.rowEmail, R.id.rowFax, R.id.rowPhone, R.id.rowPrimaryContact, R.id.txtPrimaryContact,
					R.id.txtPrimaryContactPhone, R.id.txtPrimaryContactCell, R.id.txtPrimaryContactFax, R.id.txtPrimaryContactEmail };
			for(int id : hiddenElements) {
				findViewById(id).setVisibility(View.GONE);
			}
		}
		if(this.record != null) {
			setTitle(getTitleString()+" : "+this.record.getLabel());
			TextView field = findViewById(R.id.field);
			field.setText(this.record.getLabel());

			if(this.record.getRecordType() == RecordType.CLIENT) {
				Client client = (Client)this.record;
				TextView lang = findViewById(R.id.lang);
				lang.setText(Languages.getInstance(this).getLabel(client.getLang()));
				if(client.getTaxConfigRef() != null) {
					TextView taxConfig = findViewById(R.id.taxConfig);
					taxConfig.setText(client.getTaxConfigRef().getLabel());
				}
				if(client.getProductPriceListRef() != null) {
					TextView priceList = findViewById(R.id.priceList);
					priceList.setText(client.getProductPriceListRef().getLabel());
				}
			}

			if(this.record.getAddress() != null) {
				TextView textView = findViewById(R.id.txtAddress);
				textView.setText(this.record.getAddress().toString());

				showIfNotNull(R.id.rowPhone, R.id.txtPhone, null, this.record.getAddress().getPhone(), PropertyDefinitionWidget.PHONE);
				showIfNotNull(R.id.rowFax, R.id.txtFax, null, this.record.getAddress().getFax(), PropertyDefinitionWidget.PHONE);
				showIfNotNull(R.id.rowEmail, R.id.txtEmail, null, this.record.getAddress().getEmail(), PropertyDefinitionWidget.EMAIL);

				// The contact row is shown only when the contact module is on and a primary
				// contact is set. If the dao has no such contact, the row keeps its current
				// visibility.
				if (dao.isCieHasModule("contact") && this.record.getPrimaryContactRef() != null) {
					Contact contact = (Contact) dao.get(this.record.getPrimaryContactRef());
					if(contact != null) {
						showIfNotNull(R.id.rowPrimaryContact, R.id.txtPrimaryContactLabel, contact.getLabel());

						if(contact.getAddress() != null) {
							// A container id of 0 matches no row, so only the text view itself is
							// shown or hidden.
							showIfNotNull(0, R.id.txtPrimaryContact, contact.getAddress().toString());
							showIfNotNull(0, R.id.txtPrimaryContactPhone, "T: ", contact.getAddress().getPhone(), PropertyDefinitionWidget.PHONE);
							showIfNotNull(0, R.id.txtPrimaryContactFax, "F: ", contact.getAddress().getFax(), PropertyDefinitionWidget.PHONE);
							showIfNotNull(0, R.id.txtPrimaryContactEmail, null, contact.getAddress().getEmail(), PropertyDefinitionWidget.EMAIL);
						}

						showIfNotNull(0, R.id.txtPrimaryContactCell, "C: ", contact.getCell(), PropertyDefinitionWidget.PHONE);
					}

				} else {
					findViewById(R.id.rowPrimaryContact).setVisibility(View.GONE);
				}

			} else {
				// With no address, only the address text is cleared; the phone, fax, email and
				// contact rows are left as they are.
				TextView textView = findViewById(R.id.txtAddress);
				textView.setText("");
			}

			if(this.recordRef.getType() == RecordType.NODE) {
				TextView txtClient = findViewById(R.id.txtClient);
				txtClient.setText(((Node)this.record).getClientRef() != null ? ((Node)this.record).getClientRef().getLabel() : "");
			} else if(this.recordRef.getType() == RecordType.CLIENT) {
				// Rebate
				Client client = (Client) this.record;
				NumberFormat rebateFormat = NumberFormat.getInstance(Locale.US);

				// The rebate is stored as a fraction and shown as a percentage with a US-format
				// decimal point, e.g. 0.125 becomes 12.5 and is shown as "12.5". A null or zero
				// rebate hides the whole row.
				if(client.getRebate() != null && client.getRebate() != 0F) {
					TextView rebateTextView = findViewById(R.id.rebate);
					rebateTextView.setText(rebateFormat.format(client.getRebate() * 100F));
				} else {
					findViewById(R.id.rowRebate).setVisibility(View.GONE);
				}
			}

			// If the type is not in the dao, the type label and the dynamic properties are both
			// skipped.
			Type type = (Type) dao.get(this.record.getTypeRef());

			if(type != null) {
				TextView txtType = findViewById(R.id.txtType);
				txtType.setText(type.getLabel());
				displayDynamicProperties(type, getRecord(), task);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		initView();
	}

	@Override
	protected Record getRecord() {
		return this.record;
	}

	@Override
	protected void onServiceBound() {
		// The local dao is tried first; the network fetch happens only when it has no copy.
		this.record = (AddressedRecord)this.dao.get(this.recordRef);
		if(this.record == null) {
			final ProgressDialog dialog = ProgressDialog.show(this, "", getString(R.string.pleaseWait), true);
			// The command runs inside the Runnable given to Utils.run, and every view change is
			// posted back with runOnUiThread.
			Utils.run(new Runnable() {
				@Override
				public void run() {
					try {
						progressionServiceConnection.getProgressionService().runCommand(new GetRecordCommand(recordRef, true, true));
						SyncStatus.getInstance(AddressedRecordActivity.this).setConnectionStatusId(SyncStatus.CONNECTION_STATUS_OK);
					} catch(final Exception e) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								LOG.error("Error", e);
								SyncStatus.getInstance(AddressedRecordActivity.this).setConnectionStatusId(SyncStatus.CONNECTION_STATUS_ERROR);
								Toast.makeText(AddressedRecordActivity.this, R.string.errorWebService, Toast.LENGTH_LONG).show();
							}
						});
						LOG.error("Problem fetching "+recordRef.getType().toString(), e);
					} finally {
						// Runs on success and on failure alike, so the dialog always closes and
						// initView always runs. After a failure, record may still be null.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(dialog != null) {
									dialog.dismiss();
								}
								// Both branches store into the same field; the cast only follows
								// the ref's type.
								if(AddressedRecordActivity.this.recordRef.getType() == RecordType.CLIENT) {
									AddressedRecordActivity.this.record = (Client) AddressedRecordActivity.this.dao.get(AddressedRecordActivity.this.recordRef);
								} else {
									AddressedRecordActivity.this.record = (Node) AddressedRecordActivity.this.dao.get(AddressedRecordActivity.this.recordRef);
								}
								initView();
							}
						});
					}
				}
			});
		} else {
			initView();
		}
	}

	private void showIfNotNull(int containerId, int textId, String value) {
		showIfNotNull(containerId, textId, null, value, null);
	}
	/**
	 * A non-empty value shows the row and the text view and sets prefix plus value, e.g. "T: " and
	 * a phone number gives "T: " followed by that number. PHONE values get phone links and EMAIL
	 * values get Linkify.ALL links, and a linkify failure is only logged. An empty or null value
	 * hides the row if one is found, otherwise the text view.
	 */
	private void showIfNotNull(int containerId, int textId, String prefix, String value, PropertyDefinitionWidget type) {
		String prefixToUse = prefix;
		if(prefixToUse == null) {
			prefixToUse = "";
		}
		View row = findViewById(containerId);
		if(StringUtils.isNotEmpty(value)) {
			if(row != null) {
				row.setVisibility(View.VISIBLE);
			}
			TextView textView = findViewById(textId);
			if (textView != null) {
				textView.setVisibility(View.VISIBLE);
				textView.setText(prefixToUse + value);
				try {
					if (type == PropertyDefinitionWidget.PHONE) {
						linkifyPhone(textView);
					}
					if (type == PropertyDefinitionWidget.EMAIL) {
						Linkify.addLinks(textView, Linkify.ALL);
					}
				} catch (Exception e) {
					LOG.warn("Unable to linkify");
				}
			}
		} else {
			if(row != null) {
				row.setVisibility(View.GONE);
			} else {
				TextView textView = findViewById(textId);
				if(textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
		}
	}
}
