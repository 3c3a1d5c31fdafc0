package cc.diffusion.progression.android.activity.components;

/**
 * <p>An entry in the Progression menu.</p>
 */
public class MenuEntry {
	
	/**
	 * Every field is set once in the constructor and never changes; there are no setters.
	 */
	private int tag;
	private int stringId;
	private int icon;
	/**
	 * Kept as Object, so callers must cast it to the type they expect.
	 */
	private Object activityClass;
	
	/**
	 * Default constructor for a menu entry 
	 * @param tag the menu's tag number
	 * @param stringId the user-friendly name of the menu entry
	 * @param icon the icon shown on the entry
	 * @param activityClass the activity to run when clicked
	 */
	public MenuEntry(int tag, int stringId, int icon, Object activityClass) {
		this.icon = icon;
		this.tag = tag;
		this.stringId = stringId; 
		this.activityClass = activityClass;
	}
	
	/**
	 * Gets the icon of this menu entry
	 * @return this menu entry's icon
	 */
	public int getIcon() {
		return icon;
	}
	
	/**
	 * Gets the tag number of the menu entry
	 * @return the menu entry's tag number
	 */
	public int getTag() {
		return tag;
	}

	/**
	 * Gets the string id of the menu entry
	 * @return the string id of the meny entry
	 */
	public int getStringId() {
		return stringId;
	}

	/**
	 * Gets the class of the activity that will be executed when this menu entry is clicked
	 * @return the class of the activity
	 */
	public Object getActivityClass() {
		return activityClass;
	}

}
