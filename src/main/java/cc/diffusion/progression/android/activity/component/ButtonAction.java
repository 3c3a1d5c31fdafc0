package cc.diffusion.progression.android.activity.component;

/**
 * What a linked-record button does; the button keeps it as its tag.
 */
public enum ButtonAction {
	search, create, update, delete
}
