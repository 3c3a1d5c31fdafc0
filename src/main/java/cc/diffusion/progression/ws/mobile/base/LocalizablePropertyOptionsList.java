/*
 * Holds a list of label/value options and translates between them in both directions by
 * case-insensitive lookup, returning the first match in list order. Both lookups return "" for
 * null input. When nothing matches they return "", unless the key names localizable options.
 */
package cc.diffusion.progression.ws.mobile.base;

public class LocalizablePropertyOptionsList extends Record {

	protected ArrayOfRecord options;
	protected String label;

	public LocalizablePropertyOptionsList() {

	}

	public ArrayOfRecord getOptions() {
		return options;
	}

	public void setOptions(ArrayOfRecord options) {
		this.options = options;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public RecordType getRecordType() {
		return RecordType.LOCALIZABLE_PROPERTY_OPTIONS_LIST;
	}

	/**
	 * Looks for an option whose label equals _value ignoring case and returns its value, so an
	 * option labelled "Yes" with value "1" turns "yes" into "1". Every entry must be a
	 * LocalizablePropertyOption with a non-null label, and localizationKey must be non-null.
	 */
	public String getValueFromLabel(String _value, String localizationKey) {
		String _label = "";
		if (_value == null) {
			return _label;
		}
		if(getOptions()!=null)
			for (Record option : getOptions().getRecord()) {
				LocalizablePropertyOption sp = (LocalizablePropertyOption) option;
				if (sp.getLabel().equalsIgnoreCase(_value)) {
					return sp.getValue();
				}
			}
		// localizable options fall back to the given text when no option matches
		if (localizationKey.toUpperCase().equalsIgnoreCase("LOCALIZABLE_OPTIONS")) {
			_label = _value;
		}
		return _label;
	}
	
	/**
	 * Mirrors getValueFromLabel: it matches on option values and returns the label, so "1" gives
	 * "Yes" in that example.
	 */
	public String getLabelFromValue(String _label, String localizationKey) {
		String _value = "";
		if (_label == null) {
			return _value;
		}
		if(getOptions()!=null)
			for (Record option : getOptions().getRecord()) {
				LocalizablePropertyOption sp = (LocalizablePropertyOption) option;
				if (sp.getValue().equalsIgnoreCase(_label)) {
					return sp.getLabel();
				}
			}
		
		// localizable options fall back to the given text when no option matches
		if (localizationKey.toUpperCase().equalsIgnoreCase("LOCALIZABLE_OPTIONS")) {
			_value = _label;
		}
		return _value;
	}
}
