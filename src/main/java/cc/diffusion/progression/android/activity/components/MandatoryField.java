package cc.diffusion.progression.android.activity.components;

import cc.diffusion.progression.ws.v1.base.PropertyDefinition;

import java.io.Serializable;

/**
 * Serializable so it can be carried in an Intent or Bundle. That works only if PropertyDefinition
 * and its contents are serializable too.
 */
public class MandatoryField implements Serializable {

	private String defaultValue;
	private PropertyDefinition propDef;
	private String value;

	/**
	 * Default constructor for a MandatoryField
	 * @param propDef the property definition of the mandatory field
	 * @param defaultValue the default value for the mandatory field 
	 */
	public MandatoryField(PropertyDefinition propDef, String defaultValue) {
		// The value starts as an empty string, not null.
		this(propDef, defaultValue, ""); //$NON-NLS-1$
	}
	
	/**
	 * Constructor with value for a MandatoryField
	 * @param propDef the property definition of the mandatory field
	 * @param defaultValue the default value for the mandatory field 
	 * @param value the current value of the mandatory field
	 */
	public MandatoryField(PropertyDefinition propDef, String defaultValue,
			String value) {
		this.defaultValue = defaultValue;
		this.propDef = propDef;
		this.value = value;
	}

	/**
	 * Gets the default value of this mandatory field
	 * @return the default value
	 */
	public String getDefaultValue() {
		return defaultValue;
	}

	/**
	 * Gets the property definition of the mandatory field
	 * @return the property definition
	 */
	public PropertyDefinition getPropDef() {
		return propDef;
	}

	/**
	 * Gets the current value of the mandatory field
	 * @return the mandatory field's current value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Sets the current value of the mandatory field
	 * @param value the new value of the mandatory field
	 */
	public void setValue(String value) {
		this.value = value;
	}

}
