package cc.diffusion.progression.android.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import cc.diffusion.progression.android.provider.ModuleStateProvider;
import cc.diffusion.progression.android.service.dayBreak.DayBreakService;
import cc.diffusion.progression.ws.mobile.daybreak.DayBreak;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/**
 * Holds one LiveData per break type plus the card visibility flag. Each LiveData always wraps a
 * single BreakItemData that is edited in place and then set again.
 */
public class BreakFormViewModel extends ViewModel {

    // MutableLiveData for break information
    private final MutableLiveData<BreakItemData> amBreakData;
    private final MutableLiveData<BreakItemData> lunchBreakData;
    private final MutableLiveData<BreakItemData> pmBreakData;

    // Condition for displaying the whole card
    private final MutableLiveData<Boolean> breakFormVisible;

    // Whether the day break can no longer be changed
    private final MutableLiveData<Boolean> isLocked;

    // The day break edited by the form, null when built from a ModuleStateProvider
    private DayBreak dayBreak;

    /**
     * Visibility is read only once, here. A later change in that module's state is not seen until
     * a new view model is created.
     */
    public BreakFormViewModel(ModuleStateProvider moduleStateProvider) {
        // Initialize the break form visibility based on module state
        breakFormVisible = new MutableLiveData<>(moduleStateProvider.isModuleActive("ccq"));

        // Initialize break data
        amBreakData = new MutableLiveData<>(new BreakItemData(BreakType.AM_BREAK));
        lunchBreakData = new MutableLiveData<>(new BreakItemData(BreakType.LUNCH_BREAK));
        pmBreakData = new MutableLiveData<>(new BreakItemData(BreakType.PM_BREAK));
        isLocked = new MutableLiveData<>(false);
    }

    /**
     * Form of the given day break: visible when the service's module is active, locked as the
     * service computes it, each break starting from the day break's status, time and duration.
     */
    public BreakFormViewModel(DayBreakService dayBreakService, DayBreak dayBreak) {
        this.dayBreak = dayBreak;
        breakFormVisible = new MutableLiveData<>(Boolean.TRUE.equals(dayBreakService.isActive()));
        isLocked = new MutableLiveData<>(dayBreakService.calculateIsLock(dayBreak));
        amBreakData = new MutableLiveData<>(new BreakItemData(BreakType.AM_BREAK, dayBreak.getAmBreak(),
                dayBreak.getAmBreakTime(), dayBreak.getAmBreakDuration()));
        lunchBreakData = new MutableLiveData<>(new BreakItemData(BreakType.LUNCH_BREAK, dayBreak.getLunchBreak(),
                dayBreak.getLunchBreakTime(), dayBreak.getLunchBreakDuration()));
        pmBreakData = new MutableLiveData<>(new BreakItemData(BreakType.PM_BREAK, dayBreak.getPmBreak(),
                dayBreak.getPmBreakTime(), dayBreak.getPmBreakDuration()));
    }

    public LiveData<Boolean> getIsLocked() {
        return isLocked;
    }

    /**
     * The day break with the statuses chosen in the form (taken, not taken, or null for not
     * applicable).
     */
    public DayBreak getDayBreak() {
        dayBreak.setAmBreak(toTaken(amBreakData.getValue().getStatus()));
        dayBreak.setLunchBreak(toTaken(lunchBreakData.getValue().getStatus()));
        dayBreak.setPmBreak(toTaken(pmBreakData.getValue().getStatus()));
        return dayBreak;
    }

    private static Boolean toTaken(BreakStatus status) {
        return cc.diffusion.progression.android.utils.daybreak.BreakStatus.valueOf(status.name()).value;
    }

    /**
     * Gets break data for a specific break type.
     * @param breakType The type of break to get data for
     * @return LiveData with break information
     */
    public LiveData<BreakItemData> getBreakData(BreakType breakType) {
        // Returns the mutable holder typed as LiveData, so outside code can observe it but not
        // push values.
        return getMutableBreakData(breakType);
    }

    private MutableLiveData<BreakItemData> getMutableBreakData(BreakType breakType) {
        switch (breakType) {
            case AM_BREAK:
                return amBreakData;
            case LUNCH_BREAK:
                return lunchBreakData;
            case PM_BREAK:
                return pmBreakData;
            default:
                // Reached only if a BreakType constant is added without a matching field and case
                // here.
                throw new IllegalArgumentException("Unknown BreakType: " + breakType);
        }
    }

    /**
     * Gets the visibility condition for the whole break card.
     * @return LiveData for visibility status
     */
    public LiveData<Boolean> getBreakFormVisible() {
        return breakFormVisible;
    }

    /**
     * Updates the status of a specific break.
     * @param breakType The type of break to update
     * @param status The status to set
     */
    public void updateBreakStatus(BreakType breakType, BreakStatus status) {
        // Throws IllegalArgumentException for an unhandled type before anything changes.
        MutableLiveData<BreakItemData> breakData = getMutableBreakData(breakType);
        if (breakData != null) {
            BreakItemData item = breakData.getValue();
            if (item != null) {
                item.setStatus(status);
                // Setting the same instance again still notifies observers. setValue must be
                // called on the main thread.
                breakData.setValue(item);
            }
        }
    }

    /**
     * Resets or initializes break forms with default values.
     */
    public void loadDefaultBreakValues() {
        // A day break given to the constructor already holds its own values.
        if (dayBreak != null) {
            return;
        }
        // Overwrites time and duration only; a status set through updateBreakStatus is kept.
        // Values are display strings such as "10:15" and "15 min", not parsed times.
        BreakItemData amBreak = amBreakData.getValue();
        if (amBreak != null) {
            amBreak.setTime("10:15");
            amBreak.setDuration("15 min");
            amBreakData.setValue(amBreak);
        }

        BreakItemData lunchBreak = lunchBreakData.getValue();
        if (lunchBreak != null) {
            lunchBreak.setTime("12:00");
            lunchBreak.setDuration("60 min");
            lunchBreakData.setValue(lunchBreak);
        }

        BreakItemData pmBreak = pmBreakData.getValue();
        if (pmBreak != null) {
            pmBreak.setTime("15:30");
            pmBreak.setDuration("15 min");
            pmBreakData.setValue(pmBreak);
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
    }

    // --- Types ---

    /**
     * Enum for different types of breaks.
     */
    public enum BreakType {
        AM_BREAK,
        LUNCH_BREAK,
        PM_BREAK
    }

    /**
     * Enum for break status values.
     */
    public enum BreakStatus {
        YES,
        NO,
        NOT_APPLICABLE
    }

    /**
     * Data class to store information about a specific break.
     */
    public static class BreakItemData {
        private BreakType type;
        private BreakStatus status;
        private String time;
        private String duration;

        /**
         * A new item starts as NOT_APPLICABLE with empty time and duration until
         * loadDefaultBreakValues fills them.
         */
        public BreakItemData(BreakType type) {
            this.type = type;
            this.status = BreakStatus.NOT_APPLICABLE;
            this.time = "";
            this.duration = "";
        }

        /**
         * Item of a day break's break: its status from taken (null for not applicable), its time
         * as "10:15" and its duration in minutes as "15 min", empty when missing.
         */
        public BreakItemData(BreakType type, Boolean taken, LocalTime time, int duration) {
            this.type = type;
            this.status = BreakStatus.valueOf(
                    cc.diffusion.progression.android.utils.daybreak.BreakStatus.fromBoolean(taken).name());
            this.time = time != null ? time.format(DateTimeFormatter.ofPattern("HH:mm")) : "";
            this.duration = duration > 0 ? duration + " min" : "";
        }

        public BreakType getType() {
            return type;
        }

        public void setType(BreakType type) {
            this.type = type;
        }

        public BreakStatus getStatus() {
            return status;
        }

        public void setStatus(BreakStatus status) {
            this.status = status;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getDuration() {
            return duration;
        }

        public void setDuration(String duration) {
            this.duration = duration;
        }
    }
}
