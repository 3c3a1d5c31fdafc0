package cc.diffusion.progression.ws.mobile.resource;

import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.TypedRecord;

/**
 * Equipment or material, kept at a client, a node or by a human resource.
 */
public class Resource extends TypedRecord {
    protected String label;
    protected RecordRef clientRef;
    protected RecordRef nodeRef;
    protected RecordRef humanResourceRef;

    @Override
    public RecordType getRecordType() {
        return RecordType.RESOURCE;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public RecordRef getClientRef() {
        return clientRef;
    }

    public void setClientRef(RecordRef clientRef) {
        this.clientRef = clientRef;
    }

    public RecordRef getNodeRef() {
        return nodeRef;
    }

    public void setNodeRef(RecordRef nodeRef) {
        this.nodeRef = nodeRef;
    }

    public RecordRef getHumanResourceRef() {
        return humanResourceRef;
    }

    public void setHumanResourceRef(RecordRef humanResourceRef) {
        this.humanResourceRef = humanResourceRef;
    }
}
