package cc.diffusion.progression.android.utils;

/**
 * Which tasks a task list shows: the open ones, the closed ones, or both (calendar mode).
 */
public enum TaskStatus {
    OPEN_TASK,
    CLOSED_TASK,
    OPEN_AND_CLOSE_TASK
}
