package cc.diffusion.progression.android.activity;

/**
 * Something that tracks whether it holds unsaved changes.
 */
public interface DirtyAware {

	boolean isDirty();

	/**
	 * Marks it as changed.
	 */
	void setDirty();

	void setDirty(boolean dirty);
}
