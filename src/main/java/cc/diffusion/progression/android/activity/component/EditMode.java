package cc.diffusion.progression.android.activity.component;

/**
 * Create, Update or Progress (workflow step) mode.
 */
public enum EditMode {
  CREATE,
  UPDATE,
  PROGRESS
}
