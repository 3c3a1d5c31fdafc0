/*
 * Extends the week period with one flag per day that records whether that day holds tasks; callers
 * set and read each flag by its day offset from the first date.
 */
package cc.diffusion.progression.android.utils.progressionCalendar;

import cc.diffusion.progression.ws.mobile.conf.ModuleConfig;

import java.util.Calendar;

public class TasksPeriod extends WeekPeriod {
    /**
     * Seven flags, all false until set, indexed 0 to 6 from the first date; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    private Boolean[] containTasksByDay = {false, false, false, false, false, false, false};

    public TasksPeriod(Calendar firstDay, int defaultFirstDayOfWeek, int currentPosition) {
        super(firstDay, defaultFirstDayOfWeek, currentPosition);
    }

    public TasksPeriod(ModuleConfig config) {
        super(config);
    }

    public void setContainTasksByDay(int day, boolean contain) {
        containTasksByDay[day] = contain;
    }

    public boolean isDayContainTasks(int day) {
        return containTasksByDay[day];
    }
}
