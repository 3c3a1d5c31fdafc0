package cc.diffusion.progression.ws.mobile.base;

/**
 * Labeled record with an address and an optional primary contact (clients and nodes).
 */
public abstract class AddressedRecord extends LabeledRecord {
    protected Address address;
    protected RecordRef primaryContactRef;

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public RecordRef getPrimaryContactRef() {
        return primaryContactRef;
    }

    public void setPrimaryContactRef(RecordRef primaryContactRef) {
        this.primaryContactRef = primaryContactRef;
    }
}
