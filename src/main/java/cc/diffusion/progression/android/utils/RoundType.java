package cc.diffusion.progression.android.utils;

/**
 * How a time entry's duration is rounded to the timesheet round period: to the nearest period,
 * always up or always down.
 */
public enum RoundType {
    DEFAULT,
    UP,
    DOWN
}
