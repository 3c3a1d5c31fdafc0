package cc.diffusion.progression.android.activity.component;

import android.view.View;

/**
 * An entry in the main menu: its icon, its label and what a click on it does.
 */
public class MenuEntry {

	private final int icon;
	private final int stringId;
	private final View.OnClickListener onClickListener;

	/**
	 * @param icon drawable resource id of the icon
	 * @param stringId string resource id of the label
	 * @param onClickListener run when the entry is clicked
	 */
	public MenuEntry(int icon, int stringId, View.OnClickListener onClickListener) {
		this.icon = icon;
		this.stringId = stringId;
		this.onClickListener = onClickListener;
	}

	public int getIcon() {
		return icon;
	}

	public int getStringId() {
		return stringId;
	}

	public View.OnClickListener getOnClickListener() {
		return onClickListener;
	}
}
