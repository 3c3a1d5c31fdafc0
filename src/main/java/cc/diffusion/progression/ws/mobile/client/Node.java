package cc.diffusion.progression.ws.mobile.client;

import cc.diffusion.progression.ws.mobile.base.AddressedRecord;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;

/**
 * Place where work is done for a client (site, building, equipment location).
 */
public class Node extends AddressedRecord {
    protected RecordRef clientRef;
    protected boolean overrideMandatorySignature;

    @Override
    public RecordType getRecordType() {
        return RecordType.NODE;
    }

    public RecordRef getClientRef() {
        return clientRef;
    }

    public void setClientRef(RecordRef clientRef) {
        this.clientRef = clientRef;
    }

    public boolean isOverrideMandatorySignature() {
        return overrideMandatorySignature;
    }

    public void setOverrideMandatorySignature(boolean overrideMandatorySignature) {
        this.overrideMandatorySignature = overrideMandatorySignature;
    }
}
