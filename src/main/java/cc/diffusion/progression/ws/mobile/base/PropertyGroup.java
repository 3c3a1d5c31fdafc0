package cc.diffusion.progression.ws.mobile.base;

/**
 * Group of property definitions shown together for the records of one entity type.
 */
public class PropertyGroup extends Record {
    protected String entityName;
    protected String entityPropGroupName;
    protected Long entityTypeId;
    protected String label;
    protected String name;
    protected ArrayOfRecord propertyDefinitions;
    protected Visibility visibility;

    @Override
    public RecordType getRecordType() {
        return RecordType.PROPERTY_GROUP;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityPropGroupName() {
        return entityPropGroupName;
    }

    public void setEntityPropGroupName(String entityPropGroupName) {
        this.entityPropGroupName = entityPropGroupName;
    }

    public Long getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(Long entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayOfRecord getPropertyDefinitions() {
        return propertyDefinitions;
    }

    public void setPropertyDefinitions(ArrayOfRecord propertyDefinitions) {
        this.propertyDefinitions = propertyDefinitions;
    }

    public Visibility getVisibility() {
        return visibility;
    }

    public void setVisibility(Visibility visibility) {
        this.visibility = visibility;
    }
}
