package cc.diffusion.progression.ws.mobile.base;

import java.io.Serializable;

/**
 * How one property behaves in a context: default value, visibility and the workflow logic ids
 * in which it is mandatory.
 */
public class PropertyConfiguration implements Serializable {
    protected String defaultValue;
    protected long defaultValueEntityId;
    protected ArrayOfInt mandatoryInLogicIds;
    protected boolean mandatory;
    protected boolean visible;

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public long getDefaultValueEntityId() {
        return defaultValueEntityId;
    }

    public void setDefaultValueEntityId(long defaultValueEntityId) {
        this.defaultValueEntityId = defaultValueEntityId;
    }

    public ArrayOfInt getMandatoryInLogicIds() {
        return mandatoryInLogicIds;
    }

    public void setMandatoryInLogicIds(ArrayOfInt mandatoryInLogicIds) {
        this.mandatoryInLogicIds = mandatoryInLogicIds;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
