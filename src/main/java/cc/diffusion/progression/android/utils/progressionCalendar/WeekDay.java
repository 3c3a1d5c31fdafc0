package cc.diffusion.progression.android.utils.progressionCalendar;

/**
 * Days of the week in the order of the firstDayOfWeek config (0 is Sunday). The lower-case name,
 * alone or prefixed with "abbr_", is the name of the day's string resource.
 */
public enum WeekDay {
    SUNDAY,
    MONDAY,
    TUESDAY,
    WEDNESDAY,
    THURSDAY,
    FRIDAY,
    SATURDAY
}
