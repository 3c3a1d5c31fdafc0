/*
 * Adds to Record what a type definition carries: the property groups and context property
 * configurations for records of this kind, a label and a name, and flags for whether mobile users
 * may create such records and whether this is the default type.
 */
package cc.diffusion.progression.ws.mobile.base;

public abstract class Type extends Record
{
    protected ArrayOfRecord propertyGroups;
    protected ArrayOfProperty contextPropertyConfigurations;
    protected String label;
    /**
     * Both flags are false until set.
     */
    protected boolean mobileAllowCreate;
    protected boolean defaultType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    protected String name;

    public ArrayOfRecord getPropertyGroups()
    {
        return propertyGroups;
    }

    public void setPropertyGroups(ArrayOfRecord propertyGroups)
    {
        this.propertyGroups = propertyGroups;
    }

    public ArrayOfProperty getContextPropertyConfigurations() {
        return contextPropertyConfigurations;
    }

    public void setContextPropertyConfigurations(
            ArrayOfProperty contextPropertyConfigurations) {
        this.contextPropertyConfigurations = contextPropertyConfigurations;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isMobileAllowCreate() {
        return mobileAllowCreate;
    }

    /**
     * Returns the label alone, so a Type with no label gives null rather than any text.
     */
    @Override
    public String toString() {
        return this.label;
    }

    public void setMobileAllowCreate(boolean mobileAllowCreate) {
        this.mobileAllowCreate = mobileAllowCreate;
    }

    public boolean isDefaultType() {
        return defaultType;
    }

    public void setDefaultType(boolean defaultType) {
        this.defaultType = defaultType;
    }

    /**
     * Answers propertyGroups, contextPropertyConfigurations and label in any case and hands every
     * other name to Record. There, names such as "name" or "mobileAllowCreate" are read through
     * their bean getters.
     */
    @Override
    public Object getPropertyValue(final String propName)
    {
        if(propName.equalsIgnoreCase("propertyGroups"))
            return getPropertyGroups();
        else if(propName.equalsIgnoreCase("contextPropertyConfigurations"))
            return getContextPropertyConfigurations();
        else if(propName.equalsIgnoreCase("label"))
            return getLabel();
        else
            return super.getPropertyValue(propName);
    }

}
