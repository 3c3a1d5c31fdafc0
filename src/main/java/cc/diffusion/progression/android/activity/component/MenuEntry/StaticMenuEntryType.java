/*
 * Lists the menu entries built into the app, tying the string id an entry point carries to its
 * drawable and label resources; fromId turns an id into a constant and returns null when none
 * matches.
 */
package cc.diffusion.progression.android.activity.component.MenuEntry;

import cc.diffusion.progression.android.R;

public enum StaticMenuEntryType {
    TASKS("tasks", R.drawable.main_menu__list_256, R.string.tasks),
    TASKS_WITHOUT_APPOINTMENT("tasks-without-appointment", R.drawable.main_menu__list_256, R.string.tasksNoRv),
    TASKS_COMPLETED("tasks-completed", R.drawable.main_menu__notebook_ok_256, R.string.completedTasks),
    DISPONIBILITY("disponibility", R.drawable.main_menu__caution_256, R.string.availability),
    TIMESHEET("timesheet", R.drawable.main_menu__clock_256, R.string.timesheet),
    REPORTS("reports", R.drawable.main_menu__pie_chart2_256, R.string.reports),
    DISPATCH("dispatch", R.drawable.main_menu__notebook_back_256, R.string.dispatch),
    SIGNATURE("signature", R.drawable.main_menu__user_write_256, R.string.mySignature),
    SUPPORT("support", R.drawable.main_menu__warning_icon, R.string.contactSupport),
    SETTINGS("settings", R.drawable.main_menu__gear_256, R.string.settings),
    MANAGE("manage", R.drawable.main_menu__database_config_256, R.string.manage),
    COPY_DATABASE("copy-database", R.drawable.main_menu__database_down_256, R.string.copyDatabase),
    REFER("refer", R.drawable.main_menu__progression_refer_a_friend, R.string.refer_a_friend),
    DISCONNECT("disconnect", R.drawable.main_menu__close_1_256, R.string.logout),

    /**
     * ABOUT has 0 for both resources and no listener or policy, so MenuEntryFactory drops it at
     * the policy check.
     */
    ABOUT("about", 0, 0),
    ;

    /**
     * Ids must stay unique, since fromId returns the first match.
     */
    private final String id;
    private final int iconResource;
    private final int labelResource;

    public int getIconResource() {
        return iconResource;
    }

    public int getLabelResource() {
        return labelResource;
    }

    StaticMenuEntryType(String id, int iconResource, int labelResource) {
        this.id = id;
        this.iconResource = iconResource;
        this.labelResource = labelResource;
    }

    public static StaticMenuEntryType fromId(String id) {
        for (StaticMenuEntryType value : StaticMenuEntryType.values()) {
            // Calling equals on value.id means a null argument matches nothing instead of
            // throwing; the scan is linear over values().
            if (value.id.equals(id)) {
                return value;
            }
        }
        return null;
    }
}
