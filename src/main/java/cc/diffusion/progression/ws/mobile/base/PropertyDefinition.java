package cc.diffusion.progression.ws.mobile.base;

/**
 * One user-defined property of a property group: its name, label, widget and visibility.
 */
public class PropertyDefinition extends Record {
    protected String entityName;
    protected boolean historable;
    protected int index;
    protected String label;
    protected RecordRef localizableOptionsListRef;
    protected String name;
    protected RecordRef optionsListRef;
    protected Visibility visibility;
    protected String widget;

    @Override
    public RecordType getRecordType() {
        return RecordType.PROPERTY_DEFINITION;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public boolean isHistorable() {
        return historable;
    }

    public boolean getHistorable() {
        return historable;
    }

    public void setHistorable(boolean historable) {
        this.historable = historable;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public RecordRef getLocalizableOptionsListRef() {
        return localizableOptionsListRef;
    }

    public void setLocalizableOptionsListRef(RecordRef localizableOptionsListRef) {
        this.localizableOptionsListRef = localizableOptionsListRef;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RecordRef getOptionsListRef() {
        return optionsListRef;
    }

    public void setOptionsListRef(RecordRef optionsListRef) {
        this.optionsListRef = optionsListRef;
    }

    public Visibility getVisibility() {
        return visibility;
    }

    public void setVisibility(Visibility visibility) {
        this.visibility = visibility;
    }

    public String getWidget() {
        return widget;
    }

    public void setWidget(String widget) {
        this.widget = widget;
    }
}
