package cc.diffusion.progression.ws.mobile.task;

import cc.diffusion.progression.ws.mobile.base.Address;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.TypedRecord;
import cc.diffusion.progression.ws.mobile.tax.TaxableRecord;

import java.util.Date;

/**
 * Work order (TX) assigned to human resources: client and node with their addresses at the time
 * of the task, current workflow state, items, time entries, attachments and signatures.
 */
public class Task extends TypedRecord implements TaxableRecord {
    protected String code;
    protected String summary;
    protected String description;
    protected String lang;
    protected int index;
    protected long duration;
    protected TaskState currentState;
    protected RecordRef clientRef;
    protected Address clientAddress;
    protected RecordRef nodeRef;
    protected Address nodeAddress;
    protected RecordRef humanResourceRef;
    protected ArrayOfRecordRef helpersRefs;
    protected ArrayOfRecordRef resourceRefs;
    protected RecordRef priorityRef;
    protected RecordRef primaryTagRef;
    protected RecordRef productPriceListRef;
    protected RecordRef taxConfigRef;
    protected TaskItemList taskItemList;
    protected ArrayOfRecord timeEntries;
    protected ArrayOfRecordRef attachmentRefs;
    protected ArrayOfRecordRef taskCommentRefs;
    protected String externalOrderNumber;
    protected String externalInvoiceNumber;
    protected Date rv;
    protected Date sent;
    protected Date received;
    protected Date opened;
    protected boolean overrideMandatorySignature;
    protected RecordRef signatureRef;
    protected String signatureText;
    protected RecordRef signatureHRRef;
    protected RecordRef signatureOtherRef;
    protected String signatureOtherText;

    @Override
    public RecordType getRecordType() {
        return RecordType.TASK;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public TaskState getCurrentState() {
        return currentState;
    }

    public void setCurrentState(TaskState currentState) {
        this.currentState = currentState;
    }

    public RecordRef getClientRef() {
        return clientRef;
    }

    public void setClientRef(RecordRef clientRef) {
        this.clientRef = clientRef;
    }

    public Address getClientAddress() {
        return clientAddress;
    }

    public void setClientAddress(Address clientAddress) {
        this.clientAddress = clientAddress;
    }

    public RecordRef getNodeRef() {
        return nodeRef;
    }

    public void setNodeRef(RecordRef nodeRef) {
        this.nodeRef = nodeRef;
    }

    public Address getNodeAddress() {
        return nodeAddress;
    }

    public void setNodeAddress(Address nodeAddress) {
        this.nodeAddress = nodeAddress;
    }

    public RecordRef getHumanResourceRef() {
        return humanResourceRef;
    }

    public void setHumanResourceRef(RecordRef humanResourceRef) {
        this.humanResourceRef = humanResourceRef;
    }

    public ArrayOfRecordRef getHelpersRefs() {
        return helpersRefs;
    }

    public void setHelpersRefs(ArrayOfRecordRef helpersRefs) {
        this.helpersRefs = helpersRefs;
    }

    public ArrayOfRecordRef getResourceRefs() {
        return resourceRefs;
    }

    public void setResourceRefs(ArrayOfRecordRef resourceRefs) {
        this.resourceRefs = resourceRefs;
    }

    public RecordRef getPriorityRef() {
        return priorityRef;
    }

    public void setPriorityRef(RecordRef priorityRef) {
        this.priorityRef = priorityRef;
    }

    public RecordRef getPrimaryTagRef() {
        return primaryTagRef;
    }

    public void setPrimaryTagRef(RecordRef primaryTagRef) {
        this.primaryTagRef = primaryTagRef;
    }

    public RecordRef getProductPriceListRef() {
        return productPriceListRef;
    }

    public void setProductPriceListRef(RecordRef productPriceListRef) {
        this.productPriceListRef = productPriceListRef;
    }

    public RecordRef getTaxConfigRef() {
        return taxConfigRef;
    }

    public void setTaxConfigRef(RecordRef taxConfigRef) {
        this.taxConfigRef = taxConfigRef;
    }

    public TaskItemList getTaskItemList() {
        return taskItemList;
    }

    public void setTaskItemList(TaskItemList taskItemList) {
        this.taskItemList = taskItemList;
    }

    public ArrayOfRecord getTimeEntries() {
        return timeEntries;
    }

    public void setTimeEntries(ArrayOfRecord timeEntries) {
        this.timeEntries = timeEntries;
    }

    public ArrayOfRecordRef getAttachmentRefs() {
        return attachmentRefs;
    }

    public void setAttachmentRefs(ArrayOfRecordRef attachmentRefs) {
        this.attachmentRefs = attachmentRefs;
    }

    public ArrayOfRecordRef getTaskCommentRefs() {
        return taskCommentRefs;
    }

    public void setTaskCommentRefs(ArrayOfRecordRef taskCommentRefs) {
        this.taskCommentRefs = taskCommentRefs;
    }

    public String getExternalOrderNumber() {
        return externalOrderNumber;
    }

    public void setExternalOrderNumber(String externalOrderNumber) {
        this.externalOrderNumber = externalOrderNumber;
    }

    public String getExternalInvoiceNumber() {
        return externalInvoiceNumber;
    }

    public void setExternalInvoiceNumber(String externalInvoiceNumber) {
        this.externalInvoiceNumber = externalInvoiceNumber;
    }

    public Date getRv() {
        return rv;
    }

    public void setRv(Date rv) {
        this.rv = rv;
    }

    public Date getSent() {
        return sent;
    }

    public void setSent(Date sent) {
        this.sent = sent;
    }

    public void setReceived(Date received) {
        this.received = received;
    }

    public Date getOpened() {
        return opened;
    }

    public void setOpened(Date opened) {
        this.opened = opened;
    }

    public boolean isOverrideMandatorySignature() {
        return overrideMandatorySignature;
    }

    public void setOverrideMandatorySignature(boolean overrideMandatorySignature) {
        this.overrideMandatorySignature = overrideMandatorySignature;
    }

    public RecordRef getSignatureRef() {
        return signatureRef;
    }

    public void setSignatureRef(RecordRef signatureRef) {
        this.signatureRef = signatureRef;
    }

    public String getSignatureText() {
        return signatureText;
    }

    public void setSignatureText(String signatureText) {
        this.signatureText = signatureText;
    }

    public RecordRef getSignatureHRRef() {
        return signatureHRRef;
    }

    public void setSignatureHRRef(RecordRef signatureHRRef) {
        this.signatureHRRef = signatureHRRef;
    }

    public RecordRef getSignatureOtherRef() {
        return signatureOtherRef;
    }

    public void setSignatureOtherRef(RecordRef signatureOtherRef) {
        this.signatureOtherRef = signatureOtherRef;
    }

    public String getSignatureOtherText() {
        return signatureOtherText;
    }

    public void setSignatureOtherText(String signatureOtherText) {
        this.signatureOtherText = signatureOtherText;
    }

    /**
     * Reference to the signature of the given signer: the client's, the human resource's or the
     * other person's. A null type means the client's.
     */
    public RecordRef getSignatureRef(TaskSignatureType signatureType) {
        if (signatureType == TaskSignatureType.HUMAN_RESOURCE) {
            return signatureHRRef;
        } else if (signatureType == TaskSignatureType.OTHER) {
            return signatureOtherRef;
        }
        return signatureRef;
    }
}
