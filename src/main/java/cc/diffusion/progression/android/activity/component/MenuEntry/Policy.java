/*
 * A single yes-or-no check, used as a lambda by MenuEntryPolicies.
 */
package cc.diffusion.progression.android.activity.component.MenuEntry;

@FunctionalInterface
public interface Policy {
    boolean isAllowed();
}
