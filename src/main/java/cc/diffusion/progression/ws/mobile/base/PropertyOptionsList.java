package cc.diffusion.progression.ws.mobile.base;

public class PropertyOptionsList extends Record {
    protected ArrayOfString options;

    @Override
    public RecordType getRecordType() {
        return RecordType.PROPERTY_OPTIONS_LIST;
    }

    public ArrayOfString getOptions() {
        return options;
    }

    public void setOptions(ArrayOfString options) {
        this.options = options;
    }
}
