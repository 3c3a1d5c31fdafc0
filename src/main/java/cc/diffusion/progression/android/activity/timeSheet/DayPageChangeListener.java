/*
 * Notifies of a newly selected day index; empty is a no-op.
 */
package cc.diffusion.progression.android.activity.timeSheet;

public interface DayPageChangeListener {
    DayPageChangeListener empty = (index) -> {};

    void onDayChanged(int index);
}
