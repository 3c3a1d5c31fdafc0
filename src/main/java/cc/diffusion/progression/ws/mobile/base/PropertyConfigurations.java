package cc.diffusion.progression.ws.mobile.base;

import java.io.Serializable;

/**
 * The property configurations of a context, each one a Property whose value is a
 * PropertyConfiguration.
 */
public class PropertyConfigurations implements Serializable {
    protected ArrayOfProperty propertyConfigurations;

    public ArrayOfProperty getPropertyConfigurations() {
        return propertyConfigurations;
    }

    public void setPropertyConfigurations(ArrayOfProperty propertyConfigurations) {
        this.propertyConfigurations = propertyConfigurations;
    }
}
