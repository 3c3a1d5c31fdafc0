package cc.diffusion.progression.android.activity.component;

/**
 * Represents the way the properties will be displayed
 */
public enum PropertiesOrderDisplay {
	/**
	 * Only two layouts exist; code that switches on this must cover both.
	 */
	VERTICAL, HORIZONTAL
}
