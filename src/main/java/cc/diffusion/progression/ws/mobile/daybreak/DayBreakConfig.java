package cc.diffusion.progression.ws.mobile.daybreak;

import java.time.LocalDate;
import java.time.LocalTime;

/**
 * Company defaults for the breaks of a day, from which a day break is proposed when the server
 * has none for a human resource.
 */
public class DayBreakConfig {
    protected Boolean amBreak;
    protected LocalTime amBreakTime;
    protected int amBreakDuration;
    protected Boolean lunchBreak;
    protected LocalTime lunchBreakTime;
    protected int lunchBreakDuration;
    protected Boolean pmBreak;
    protected LocalTime pmBreakTime;
    protected int pmBreakDuration;

    public void setAmBreak(Boolean amBreak) {
        this.amBreak = amBreak;
    }

    public void setAmBreakTime(LocalTime amBreakTime) {
        this.amBreakTime = amBreakTime;
    }

    public void setAmBreakDuration(int amBreakDuration) {
        this.amBreakDuration = amBreakDuration;
    }

    public void setLunchBreak(Boolean lunchBreak) {
        this.lunchBreak = lunchBreak;
    }

    public void setLunchBreakTime(LocalTime lunchBreakTime) {
        this.lunchBreakTime = lunchBreakTime;
    }

    public void setLunchBreakDuration(int lunchBreakDuration) {
        this.lunchBreakDuration = lunchBreakDuration;
    }

    public void setPmBreak(Boolean pmBreak) {
        this.pmBreak = pmBreak;
    }

    public void setPmBreakTime(LocalTime pmBreakTime) {
        this.pmBreakTime = pmBreakTime;
    }

    public void setPmBreakDuration(int pmBreakDuration) {
        this.pmBreakDuration = pmBreakDuration;
    }

    /**
     * New, not yet stored day break of the given human resource and day, with these defaults.
     */
    public DayBreak toDayBreak(long humanResourceId, LocalDate date) {
        return new DayBreak(humanResourceId, date, amBreak, amBreakTime, amBreakDuration,
                lunchBreak, lunchBreakTime, lunchBreakDuration, pmBreak, pmBreakTime, pmBreakDuration);
    }
}
