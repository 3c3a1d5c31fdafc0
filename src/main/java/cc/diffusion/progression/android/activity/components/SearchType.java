package cc.diffusion.progression.android.activity.components;

/**
 * Kinds of search the app distinguishes.
 */
public enum SearchType {
  TEXT, LOCATION, MINE;
}
