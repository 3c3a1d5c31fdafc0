package cc.diffusion.progression.ws.mobile.base;

public class Contact extends Record {
    protected Address address;
    protected String cell;
    protected String contactFunction;
    protected String label;

    @Override
    public RecordType getRecordType() {
        return RecordType.CONTACT;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public String getCell() {
        return cell;
    }

    public void setCell(String cell) {
        this.cell = cell;
    }

    public String getContactFunction() {
        return contactFunction;
    }

    public void setContactFunction(String contactFunction) {
        this.contactFunction = contactFunction;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
