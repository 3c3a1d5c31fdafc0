package cc.diffusion.progression.ws.mobile.resource;

import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.TypedRecord;

public class HumanResource extends TypedRecord {
    protected String label;
    protected RecordRef disponibilityRef;
    protected RecordRef signatureRef;
    protected ArrayOfRecordRef attachmentRefs;

    @Override
    public RecordType getRecordType() {
        return RecordType.HUMAN_RESOURCE;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public RecordRef getDisponibilityRef() {
        return disponibilityRef;
    }

    public void setDisponibilityRef(RecordRef disponibilityRef) {
        this.disponibilityRef = disponibilityRef;
    }

    public RecordRef getSignatureRef() {
        return signatureRef;
    }

    public void setSignatureRef(RecordRef signatureRef) {
        this.signatureRef = signatureRef;
    }

    public ArrayOfRecordRef getAttachmentRefs() {
        return attachmentRefs;
    }

    public void setAttachmentRefs(ArrayOfRecordRef attachmentRefs) {
        this.attachmentRefs = attachmentRefs;
    }
}
