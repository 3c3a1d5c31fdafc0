/*
 * Sends one record update to the mobile web service after preparing the record so its label does
 * not clash on the server. Payment receipts are reloaded from the file named on the payment.
 * Resources and clients, and separately nodes, are checked for another record that already holds
 * the same label; on a clash, a formatted address or a counter is appended until no other record
 * matches. After the update call, a resource yields one edit intent and every other type yields
 * null.
 */
package cc.diffusion.progression.android.command.mobile;

import android.content.Intent;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.AddressedRecord;
import cc.diffusion.progression.ws.mobile.base.LabeledRecord;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.client.Client;
import cc.diffusion.progression.ws.mobile.client.Node;
import cc.diffusion.progression.ws.mobile.message.GetRecordRequest;
import cc.diffusion.progression.ws.mobile.message.GetRecordResponse;
import cc.diffusion.progression.ws.mobile.message.SearchRecordsRequest;
import cc.diffusion.progression.ws.mobile.message.UpdateRecordRequest;
import cc.diffusion.progression.ws.mobile.resource.Resource;
import cc.diffusion.progression.ws.mobile.task.Payment;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.List;

import javadz.beanutils.PropertyUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Serializable, so the record and parent reference fields must also be serializable for an
 * instance to be written out.
 */
public class UpdateRecordCommand extends BaseCommand implements Serializable {

	/**
	 * Generated serial version UID
	 */
	private static final long serialVersionUID = 4834395028434313388L;

    private static final Logger log = Logger.getLogger(UpdateRecordCommand.class);

    private Record record;
	private RecordRef parentRecordRef;

	public UpdateRecordCommand(Record record) {
		// No parent reference; execute then passes null to setParentRecordRef.
		this(record, null);
	}

	public UpdateRecordCommand(Record record, RecordRef parentRef) {
		this.record = record;
		this.parentRecordRef = parentRef;
	}

	public RecordRef getParentRecordRef() {
		return parentRecordRef;
	}
	
	public Record getRecord() {
		return record;
	}

    /**
     * Runs three stages in order: fill the receipt, adjust the label, then send the update. A
     * service call that throws stops execute before the update is sent.
     */
    @Override
	public Intent[] execute(ProgressionDao dao, ProgressionPortType port, Credentials credentials) throws Exception {
        final UpdateRecordRequest updateRecordRequest = new UpdateRecordRequest();
        updateRecordRequest.setCredentials(credentials);
        updateRecordRequest.setParentRecordRef(parentRecordRef);

        if (record instanceof Payment) {
            // Recuperation du recu de paiement a partir du fichier
            Payment payment = (Payment) record;
            // Without a receipt filename, any receipt bytes already on the payment are sent as
            // they are.
            if (StringUtils.isNotEmpty(payment.getReceiptFilename())) {
                payment.setPaymentReceipt(null);
                File file = new File(payment.getReceiptFilename());
                FileInputStream in = null;
                try {
                    in = new FileInputStream(file);
                    payment.setPaymentReceipt(IOUtils.toByteArray(in));
                } catch (Error e) {
                    // An Error during the stream read is logged, and the whole file is read again
                    // with FileUtils; exceptions are not caught here and leave execute.
                    log.error("Error!", e);
                    payment.setPaymentReceipt(FileUtils.readFileToByteArray(file));
                } finally {
                    // Also runs when opening the file failed, since closeQuietly ignores a null
                    // stream.
                    IOUtils.closeQuietly(in);
                }
            }
        }

        if (record instanceof Resource || record instanceof Client) {
            final GetRecordRequest searchResourceRequest = new GetRecordRequest();
            searchResourceRequest.setCredentials(credentials);
            // Read as the bean property "label", so the record's class must expose a label getter
            // or PropertyUtils throws.
            final String label = (String) PropertyUtils.getProperty(record, "label");
            // Looks up by record type and label only, with a null UID and id 0.
            searchResourceRequest.setRecordRef(new RecordRef(record.getRecordType(), null, 0L, label));

            final GetRecordResponse getRecordResponse = port.getRecord(searchResourceRequest);

            // A clash exists only when the server finds a record with this label whose UID
            // differs; finding the record itself needs no change.
            if (getRecordResponse.getRecord() != null && !this.record.getUID().equals(getRecordResponse.getRecord().getUID())) {
                // La resource existe deja, et n'est pas la resource actuelle, donc on change le label

                String newLabel = null;
                int n;
                // On ajoute +1 ou l'adresse formatee dans le label

                String addressUsedInLabel = "";
                // An address suffix is used only for addressed records, and only when the DAO
                // reports the company setting as on.
                if (this.record instanceof AddressedRecord && dao.isCieUseSpecificField()) {
                    addressUsedInLabel = ((AddressedRecord) this.record).getAddress().toStringForUpdateLabel();
                }
                // Example with label "Acme": an address string "12 Main St" gives "Acme - 12 Main
                // St" and n = 0, otherwise "Acme - 1" and n = 1, so the first retry below uses 1
                // or 2.
                if (StringUtils.isNotEmpty(addressUsedInLabel)) {
                    n = 0;
                    newLabel = label + " - " + addressUsedInLabel;
                } else {
                    n = 1;
                    newLabel = label + " - " + n;
                }
                searchResourceRequest.getRecordRef().setLabel(newLabel);

                GetRecordResponse getRecordResponse2 = port.getRecord(searchResourceRequest);

                Record foundRecord = getRecordResponse2.getRecord();
                if (foundRecord != null && !foundRecord.getUID().equalsIgnoreCase(record.getUID())) {
                    // Tries "Acme - 2", "Acme - 3" and so on, one server call per try, until no
                    // record or only this record is found. The base label is reread from the
                    // record, which is still unchanged here.
                    do {
                        n++;
                        newLabel = PropertyUtils.getProperty(record, "label") + " - " + n;
                        searchResourceRequest.getRecordRef().setLabel(newLabel);

                        getRecordResponse2 = port.getRecord(searchResourceRequest);

                        foundRecord = getRecordResponse2.getRecord();
                    } while (foundRecord != null && !foundRecord.getUID().equalsIgnoreCase(record.getUID()));
                }

                // Resource has its own setter; a Client is set through the LabeledRecord cast.
                if (record instanceof Resource) {
                    ((Resource) record).setLabel(newLabel);
                } else {
                    ((LabeledRecord) record).setLabel(newLabel);
                }
            }
        } else if (record instanceof Node) {
            Node node = (Node) record;

            String clientId = null;
            // With no client reference, the node query is built with a null client id.
            if (node.getClientRef() != null) {
                clientId = node.getClientRef().getUID();
            }
            final String label = node.getLabel();

            final SearchRecordsRequest searchRecordsRequest = new SearchRecordsRequest();
            searchRecordsRequest.setCredentials(credentials);
            searchRecordsRequest.buildNodeQuery(clientId, label);
            searchRecordsRequest.setRecordType(record.getRecordType());

            List<Record> records = port.searchRecords(searchRecordsRequest).getRecords().getRecord();
            // A clash needs exactly one match that is another node. Zero matches means the label
            // is free, and more than one is only logged, with the label kept.
            if (records.size() == 1 && !record.getUID().equals(records.get(0).getUID())) {
                String newLabel = null;
                int n;
                // On ajoute +1 ou l'adresse formatee dans le label

                String addressUsedInLabel = "";
                // Unlike the resource branch, there is no type check here; the node's address is
                // read directly when the setting is on.
                if (dao.isCieUseSpecificField()) {
                    addressUsedInLabel = node.getAddress().toStringForUpdateLabel();
                }
                if (StringUtils.isNotEmpty(addressUsedInLabel)) {
                    n = 0;
                    newLabel = label + " - " + addressUsedInLabel;
                } else {
                    n = 1;
                    newLabel = label + " - " + n;
                }

                // The same request is reused, and only its query is rebuilt for the candidate
                // label.
                searchRecordsRequest.buildNodeQuery(clientId, newLabel);
                log.info(searchRecordsRequest);

                records = port.searchRecords(searchRecordsRequest).getRecords().getRecord();
                if (records.size() == 1 && !record.getUID().equals(records.get(0).getUID())) {
                    // The same counting as for resources: the base label plus " - n", with n
                    // incremented until the search no longer returns exactly one other node.
                    do {
                        n++;
                        newLabel = PropertyUtils.getProperty(record, "label") + " - " + n;
                        searchRecordsRequest.buildNodeQuery(clientId, newLabel);
                        log.info(searchRecordsRequest);

                        records = port.searchRecords(searchRecordsRequest).getRecords().getRecord();
                    } while (records.size() == 1 && !record.getUID().equals(records.get(0).getUID()));
                }

                node.setLabel(newLabel);
            } else if (records.size() > 1) {
                log.error("Unexpected number of record returned from RecordCommand");
            }
        }


        // The record carries any new label or receipt bytes set above.
        updateRecordRequest.setRecord(record);

        port.updateRecord(updateRecordRequest);

        if (record instanceof Resource) {
            final Intent intent = new Intent();
            intent.setAction("cc.diffusion.progression.android.ACTION_EDIT_RESOURCE");
            intent.addCategory("cc.diffusion.progression.android.EDIT");
            // The extra is whatever dao.get returns for a reference built from the record, not the
            // in-memory record.
            intent.putExtra("resource", dao.get(RecordsUtils.createRecordRef(record)));
            return new Intent[] { intent };
        }

        // Null means there is no follow-up intent for callers to start.
        return null;
	}

}
