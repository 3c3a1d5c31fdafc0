package cc.diffusion.progression.android.activity.components;

/**
 * Create or Update mode.
 */
public enum EditMode {
  CREATE,
  UPDATE
}
