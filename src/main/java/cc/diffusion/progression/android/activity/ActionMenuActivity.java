package cc.diffusion.progression.android.activity;

/**
 * A screen whose options menu is inflated from its own menu resource.
 */
public interface ActionMenuActivity {

	/**
	 * @return the menu resource id inflated into the options menu
	 */
	int getMenuId();
}
