package cc.diffusion.progression.android.activity.timeEntry;

/**
 * How a time entry is entered, as named by the mobile configuration's timeEntryMode: Standard
 * (start and end times) or NET (a net duration).
 */
public enum TimeEntryEditMode {
    Standard,
    NET
}
