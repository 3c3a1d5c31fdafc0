package cc.diffusion.progression.android.service;

/**
 * Kind of status bar notification posted by the sync service: new tasks, or other news such as
 * deleted tasks.
 */
public enum NotificationMode {
    NEW_TASK,
    OTHER
}
