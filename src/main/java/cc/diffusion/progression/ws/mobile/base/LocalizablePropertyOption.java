package cc.diffusion.progression.ws.mobile.base;

public class LocalizablePropertyOption extends Record {
    protected String label;
    protected String value;

    @Override
    public RecordType getRecordType() {
        return RecordType.LOCALIZABLE_PROPERTY_OPTION;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return label;
    }
}
