/*
 * Defines the three kinds of search a caller can choose between.
 */
package cc.diffusion.progression.android.activity.component;

public enum SearchType {
  TEXT, LOCATION, MINE;
}
