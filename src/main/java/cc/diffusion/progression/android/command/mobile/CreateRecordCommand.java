/*
 * Sends one locally created record to the server through the port's create call, then writes the
 * server-assigned id back into local storage through the dao. Before sending, execute prepares the
 * record by its type: attachments get their file bytes loaded, with images recompressed;
 * Resources, Clients and Nodes get a label made unique against records already on the server;
 * Payments get their receipt bytes. After the response, the matching local record, its parent task
 * or the profile's human resource is updated, and creating a Resource returns one intent that
 * opens its edit view. The record and the optional parent reference are the command's only
 * instance state.
 */
package cc.diffusion.progression.android.command.mobile;

import android.content.Intent;
import android.graphics.Bitmap;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.PictureUtils;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.AddressedRecord;
import cc.diffusion.progression.ws.mobile.base.LabeledRecord;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordField;
import cc.diffusion.progression.ws.mobile.base.RecordFieldType;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.client.Client;
import cc.diffusion.progression.ws.mobile.client.Node;
import cc.diffusion.progression.ws.mobile.message.CreateRecordRequest;
import cc.diffusion.progression.ws.mobile.message.CreateRecordResponse;
import cc.diffusion.progression.ws.mobile.message.GetRecordRequest;
import cc.diffusion.progression.ws.mobile.message.GetRecordResponse;
import cc.diffusion.progression.ws.mobile.message.SearchRecordsRequest;
import cc.diffusion.progression.ws.mobile.message.SearchRecordsResponse;
import cc.diffusion.progression.ws.mobile.resource.HumanResource;
import cc.diffusion.progression.ws.mobile.resource.HumanResourceSignature;
import cc.diffusion.progression.ws.mobile.resource.Resource;
import cc.diffusion.progression.ws.mobile.task.Payment;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskAttachment;
import cc.diffusion.progression.ws.mobile.task.TaskItemList;
import cc.diffusion.progression.ws.mobile.task.TaskSignature;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import javadz.beanutils.PropertyUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public class CreateRecordCommand extends BaseCommand {

    private static final long serialVersionUID = -6072441593939928915L;
    private static final Logger log = Logger.getLogger(CreateRecordCommand.class);

    /**
     * The record to create; execute changes it in place (payments, data, size, label, id) both
     * before and after it is sent.
     */
    private Record record;

    /**
     * Parent of the record, for example the owning task; it is sent only for types other than
     * CLIENT and NODE, but is always used as the key for the local parent updates after creation.
     */
    private RecordRef parentRecordRef;

    /**
     * @return the record
     */
    public Record getRecord() {
        return record;
    }

    /**
     * @param record the record to set
     */
    public void setRecord(Record record) {
        this.record = record;
    }

    /**
     * @return the parentRecordRef
     */
    public RecordRef getParentRecordRef() {
        return parentRecordRef;
    }

    /**
     * @param parentRecordRef the parentRecordRef to set
     */
    public void setParentRecordRef(RecordRef parentRecordRef) {
        this.parentRecordRef = parentRecordRef;
    }

    public CreateRecordCommand(Record record, RecordRef parentRecordRef) {
        this.record = record;
        this.parentRecordRef = parentRecordRef;
    }

    /**
     * Leaves parentRecordRef null.
     */
    public CreateRecordCommand(Record record) {
        this.record = record;
    }

    @Override
    public Intent[] execute(ProgressionDao dao, ProgressionPortType port, Credentials credentials) throws Exception {
        // The request is built before the null check, but a null record returns null without any
        // call to the port.
        CreateRecordRequest request = new CreateRecordRequest();
        request.setCredentials(credentials);
        if (record == null) {
            return null;
        }
        if (record instanceof TaskItemList) {
            // Payments are not sent along with the item list
            ((TaskItemList) record).setPayments(null);
        }
        // Clients and Nodes are created without a parent reference even when one is set; the field
        // is still used afterwards to update the parent task.
        if (record.getRecordType() != RecordType.CLIENT && record.getRecordType() != RecordType.NODE) {
            request.setParentRecordRef(parentRecordRef);
        }
        // Signatures are kept out of this branch, so only other attachments have their bytes
        // rebuilt from a file.
        if (record instanceof TaskAttachment && !(record instanceof TaskSignature)) {
            TaskAttachment att = (TaskAttachment) record;
            try {
                // With no filename the attachment is sent with whatever data it already carries.
                if (att.getFilename() != null) {
                    // Data is cleared first so the null check below can tell whether the image
                    // path produced bytes.
                    att.setData(null);
                    if (StringUtils.isNotEmpty(att.getContentType()) && att.getContentType().startsWith("image")) {
                        // Images are scaled down, rotated and sent as JPEG
                        File f = new File(att.getFilename());
                        try {
                            // The image is decoded with the 1024 and 768 arguments, rotated
                            // according to the file, then JPEG-encoded at quality 80; the size
                            // becomes the encoded length, not the file length.
                            Bitmap bitmap = PictureUtils.decodeImageFileToBitmap(f, 1024, 768);
                            Bitmap rotatedBitmap = PictureUtils.rotate(bitmap, f);
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                            att.setData(bos.toByteArray());
                            att.setSize(att.getData().length);
                        } catch (Error e) {
                            log.error("Error!", e);
                            att.setData(FileUtils.readFileToByteArray(f));
                        } catch (Exception e) {
                            log.error("Error!", e);
                        }
                    }
                    if (att.getData() == null) {
                        try {
                            File f = new File(att.getFilename());
                            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            try {
                                int read;
                                // The file is copied in 16K chunks; the finally block closes the
                                // stream even if a read fails.
                                byte[] data = new byte[16384]; // 16K
                                while ((read = bis.read(data, 0, data.length)) != -1) {
                                    bos.write(data, 0, read);
                                }
                            } finally {
                                bis.close();
                            }
                            att.setData(bos.toByteArray());
                            att.setSize(att.getData().length);
                        } catch (Exception e) {
                            log.error("Error!", e);
                        }
                    }
                }
            } catch (Exception e) {
                log.error("Problem with attachment", e);
                return null;
            }
        } else {
            // Resources and Clients get a label-uniqueness check by direct lookup; Nodes are
            // checked by a search scoped to their client; Payments only load their receipt.
            boolean completed = record instanceof Resource || record instanceof Client;
            // Stays empty unless the record is addressed and dao.isCieUseSpecificField() is true,
            // in which case the address text becomes the first suffix tried.
            String addressAsString = "";
            if (completed) {
                GetRecordRequest getRequest = new GetRecordRequest();
                getRequest.setCredentials(credentials);
                // The label is read by property name, so the record's class must expose a label
                // getter.
                String label = (String) PropertyUtils.getProperty(record, "label");
                // The lookup ref carries only the type and the label, so the getRecord check is
                // done by label.
                RecordRef recordRef = new RecordRef(record.getRecordType(), null, 0L, label);
                getRequest.setRecordRef(recordRef);
                GetRecordResponse response = port.getRecord(getRequest);
                // Renaming happens only when a record with this label already exists; otherwise
                // the label is sent unchanged.
                if (response.getRecord() != null) {
                    int l = 0;
                    if (record instanceof AddressedRecord) {
                        if (dao.isCieUseSpecificField()) {
                            AddressedRecord addrRecord = (AddressedRecord) (record);
                            addressAsString = addrRecord.getAddress().toStringForUpdateLabel();
                        }
                    }
                    // Example: label "Acme" already taken and no address gives "Acme - 1"; with an
                    // address the candidate is "Acme - " followed by the address text, and the
                    // counter is still 0.
                    if (StringUtils.isNotEmpty(addressAsString)) {
                        label = label + " - " + addressAsString;
                    } else {
                        l++;
                        label = label + " - " + l;
                    }
                    recordRef.setLabel(label);
                    // Re-queries with the candidate label until no record matches; each hit
                    // rebuilds from the original label with the next counter value, so "Acme - 1"
                    // taken leads to "Acme - 2", and a taken address candidate with the counter at
                    // 0 leads to "Acme - 1".
                    do {
                        response = port.getRecord(getRequest);
                        if (response.getRecord() != null) {
                            l++;
                            // The original label is read again from the record because the local
                            // variable already holds a suffixed value.
                            label = PropertyUtils.getProperty(record, "label") + " - " + l;
                            recordRef.setLabel(label);
                        }
                    } while (response.getRecord() != null);
                    // The final label is written through the Resource setter for resources and the
                    // LabeledRecord setter for clients.
                    if (record instanceof Resource) {
                        ((Resource) record).setLabel(label);
                    } else {
                        ((LabeledRecord) record).setLabel(label);
                    }
                }
            } else if (record instanceof Node) {
                Node node = (Node) record;
                String clientUid = null;
                // clientUid stays null when the node has no client ref, and the search below is
                // then built with a null client.
                if (node.getClientRef() != null) {
                    clientUid = node.getClientRef().getUID();
                }
                String label = (String) PropertyUtils.getProperty(record, "label");
                SearchRecordsRequest request2 = new SearchRecordsRequest();
                request2.setCredentials(credentials);
                request2.setRecordType(record.getRecordType());
                // The search matches nodes by client UID and label, so the same label under
                // another client does not trigger renaming.
                request2.buildNodeQuery(clientUid, label);
                SearchRecordsResponse response2 = port.searchRecords(request2);
                log.info(request2);
                List<Record> records = response2.getRecords().getRecord();
                // Exactly one match triggers the same renaming scheme as above; no match leaves
                // the label unchanged; several matches are only logged and the label is kept.
                if (records.size() == 1) {
                    int l = 0;
                    if (dao.isCieUseSpecificField()) {
                        // Unlike the Resource and Client path, the address is read here without an
                        // AddressedRecord check.
                        addressAsString = node.getAddress().toStringForUpdateLabel();
                    }
                    if (StringUtils.isNotEmpty(addressAsString)) {
                        label = label + " - " + addressAsString;
                    } else {
                        l++;
                        label = label + " - " + l;
                    }
                    request2.buildNodeQuery(clientUid, label);
                    log.info(request2);
                    response2 = port.searchRecords(request2);
                    records = response2.getRecords().getRecord();
                    // Each pass tries the next counter value on the original label until the
                    // search returns nothing.
                    while (!records.isEmpty()) {
                        l++;
                        label = PropertyUtils.getProperty(record, "label") + " - " + l;
                        request2.buildNodeQuery(clientUid, label);
                        log.info(request2);
                        response2 = port.searchRecords(request2);
                        records = response2.getRecords().getRecord();
                    }
                    node.setLabel(label);
                } else if (records.size() > 1) {
                    log.error("Unexpected number of record returned from RecordCommand");
                }
            } else if (record instanceof Payment) {
                Payment payment = (Payment) record;
                // The receipt is cleared first, so a payment without a receipt filename is sent
                // with no receipt bytes.
                payment.setPaymentReceipt(null);
                if (StringUtils.isNotEmpty(payment.getReceiptFilename())) {
                    File f = new File(payment.getReceiptFilename());
                    try {
                        payment.setPaymentReceipt(FileUtils.readFileToByteArray(f));
                    } catch (Error e) {
                        log.error("Error!", e);
                        payment.setPaymentReceipt(FileUtils.readFileToByteArray(f));
                    }
                }
            }
        }
        request.setRecord(record);
        CreateRecordResponse response = port.createRecord(request);
        // Task item lists stop here: none of the later local updates or parent fixes run for them.
        if (record.getRecordType().equals(RecordType.TASK_ITEM_LIST)) {
            // A local id of null or 0 means the server id is not yet stored locally, so the dao
            // records it against the parent ref.
            if (record.getId() == null || record.getId() == 0) {
                dao.updateTaskItemListId(parentRecordRef, response.getRecordRef().getId());
            }
            return null;
        } else if (record instanceof HumanResourceSignature) {
            // The human resource of the profile returned by dao.getProfile(true) gets the new
            // signature id in its signature ref.
            HumanResource hr = dao.getProfile(true).getHumanResource();
            dao.updateFieldValue(response.getRecordRef(), new RecordField(RecordFieldType.FIELD, "id", response.getRecordRef().getId()));
            // A missing signature ref is created with type HUMAN_RESOURCE_SIGNATURE and id 0
            // before the server id is set on it.
            if (hr.getSignatureRef() == null) {
                hr.setSignatureRef(new RecordRef(RecordType.HUMAN_RESOURCE_SIGNATURE, null, 0L));
            }
            hr.getSignatureRef().setId(response.getRecordRef().getId());
            dao.updateFieldValue(parentRecordRef,
                    new RecordField(RecordFieldType.FIELD, "signatureRef", hr.getSignatureRef()));
        } else if (record instanceof TaskSignature) {
            // The parent task must exist locally; otherwise execute returns null after the server
            // record has already been created.
            Task task = (Task) dao.get(parentRecordRef);
            if (task == null) {
                log.error("CreateRecordCommand.execute task null !!");
                return null;
            }
            // A missing signature ref is created carrying the signature's UID so the server id can
            // be attached to it below.
            if (task.getSignatureRef() == null) {
                log.error("CreateRecordCommand.execute task.signatureRef null !!");
                task.setSignatureRef(new RecordRef());
                task.getSignatureRef().setUID(record.getUID());
            }
            // These null checks guard the id copy below; either case returns null with no local
            // change.
            if (response == null) {
                log.error("CreateRecordCommand.execute response null !!");
                return null;
            }
            if (response.getRecordRef() == null) {
                log.error("CreateRecordCommand.execute response.getRecordRef() null !!");
                return null;
            }
            // The task's signature ref and the signature record both get the server id; a failure
            // while storing them is only logged.
            try {
                task.getSignatureRef().setId(response.getRecordRef().getId());
                record.setId(response.getRecordRef().getId());
                dao.updateFieldValue(parentRecordRef,
                        new RecordField(RecordFieldType.FIELD, "signatureRef", task.getSignatureRef()));
                dao.saveRecord(record);
            } catch (Exception e) {
                log.error("CreateRecordCommand.execute failed processing response", e);
            }
        } else if (record instanceof TaskAttachment) {
            // The id is copied only when the server returned a positive id.
            if (response.getRecordRef().getId() > 0L) {
                record.setId(response.getRecordRef().getId());
            }
            // Avoid to keep attachment in local dao
            TaskAttachment attachment = (TaskAttachment) record;
            attachment.setData(null);
            dao.saveRecord(record);
        } else if (record instanceof Task) {
            // The local task, found by a ref built from the record, has its id field set to the
            // server id.
            dao.updateFieldValue(RecordsUtils.createRecordRef(record), new RecordField(RecordFieldType.FIELD, "id", response.getRecordRef().getId()));
        } else {
            // The locally stored copy, found by a ref built from the record, is updated only when
            // it exists and the server id is positive; payments are saved with the UID of the
            // parent ref that was sent.
            RecordRef nodeFromRef = RecordsUtils.createRecordRef(record);
            Record recordFromDao = dao.get(nodeFromRef);
            if (recordFromDao != null && response.getRecordRef().getId() > 0L) {
                recordFromDao.setId(response.getRecordRef().getId());
                if (recordFromDao instanceof Payment) {
                    dao.savePayment((Payment) recordFromDao, request.getParentRecordRef().getUID());
                } else {
                    dao.saveRecord(recordFromDao);
                }
            }
        }
        // Resources end here with a single intent; the locally stored copy, reloaded by ref, is
        // passed as the "resource" extra, and the Client and Node updates below are skipped.
        if (record instanceof Resource) {

            RecordRef nodeFromRef = RecordsUtils.createRecordRef(record);
            Record recordFromDao = dao.get(nodeFromRef);

            /*
             * Fire up the edit view on the newly created resource.
             */

            final Intent intent = new Intent();
            intent.setAction("cc.diffusion.progression.android.ACTION_EDIT_RESOURCE");
            intent.addCategory("cc.diffusion.progression.android.EDIT");
            intent.putExtra("resource", recordFromDao);
            return new Intent[]{intent};
        }

        // After a Client or Node is created, the parent task is pointed at its server id; nothing
        // happens if the task is not found locally.
        if (record instanceof Client || record instanceof Node) {
            Task task = (Task) dao.get(parentRecordRef);
            if (task != null) {
                boolean updated = false;
                // The task's client_id is set when its client ref exists and its UID is blank or
                // equals the new client's UID.
                if (record instanceof Client && task.getClientRef() != null && (GenericValidator.isBlankOrNull(task.getClientRef().getUID()) || task.getClientRef().getUID().equals(record.getUID()))) {
                    // Update null or inconsistent client
                    dao.updateFieldValue(parentRecordRef, new RecordField(RecordFieldType.FIELD, "client_id", response.getRecordRef().getId()));
                    updated = true;
                } else if (record instanceof Node && task.getNodeRef() != null && (GenericValidator.isBlankOrNull(task.getNodeRef().getUID()) || task.getNodeRef().getUID().equals(record.getUID()))) {
                    // Update null or inconsistent node_id
                    dao.updateFieldValue(parentRecordRef, new RecordField(RecordFieldType.FIELD, "node_id", response.getRecordRef().getId()));
                    updated = true;
                }
                // Otherwise the task property holding the returned UID is looked up; for a name
                // such as "a.b" only "a" is kept and the property "a.id" is set to the id as a
                // string, while a name without a dot is ignored.
                if (!updated) {
                    String propertyName = RecordsUtils.getPropertyNameFromValue(task, response.getRecordRef().getUID());
                    if (StringUtils.isNotEmpty(propertyName) && propertyName.contains(".")) {
                        propertyName = propertyName.substring(0, propertyName.indexOf("."));
                        dao.updateFieldValue(parentRecordRef, new RecordField(RecordFieldType.PROPERTY, propertyName + ".id", String.valueOf(response.getRecordRef().getId())));
                    }
                }
            }
        }
        // Every path other than Resource creation returns null.
        return null;
    }

}
