package cc.diffusion.progression.ws.mobile.daybreak;

import cc.diffusion.progression.android.api.jsonQualifier.BreakStatus;

import java.time.LocalDate;
import java.time.LocalTime;

/**
 * Breaks of one human resource on one day, as the REST API exchanges them: for the morning,
 * lunch and afternoon breaks whether it was taken, its time and its duration in minutes. A
 * day break that the server has not stored yet has no id and no creation time.
 */
public class DayBreak {
    protected Long id;
    protected Long humanResourceId;
    protected LocalDate date;
    protected String created;
    @BreakStatus
    protected Boolean amBreak;
    protected LocalTime amBreakTime;
    protected int amBreakDuration;
    @BreakStatus
    protected Boolean lunchBreak;
    protected LocalTime lunchBreakTime;
    protected int lunchBreakDuration;
    @BreakStatus
    protected Boolean pmBreak;
    protected LocalTime pmBreakTime;
    protected int pmBreakDuration;

    public DayBreak() {
        super();
    }

    DayBreak(long humanResourceId, LocalDate date, Boolean amBreak, LocalTime amBreakTime, int amBreakDuration,
             Boolean lunchBreak, LocalTime lunchBreakTime, int lunchBreakDuration,
             Boolean pmBreak, LocalTime pmBreakTime, int pmBreakDuration) {
        this.humanResourceId = humanResourceId;
        this.date = date;
        this.amBreak = amBreak;
        this.amBreakTime = amBreakTime;
        this.amBreakDuration = amBreakDuration;
        this.lunchBreak = lunchBreak;
        this.lunchBreakTime = lunchBreakTime;
        this.lunchBreakDuration = lunchBreakDuration;
        this.pmBreak = pmBreak;
        this.pmBreakTime = pmBreakTime;
        this.pmBreakDuration = pmBreakDuration;
    }

    public Long getId() {
        return id;
    }

    public Long getHumanResourceId() {
        return humanResourceId;
    }

    public void setHumanResourceId(Long humanResourceId) {
        this.humanResourceId = humanResourceId;
    }

    public LocalDate getDate() {
        return date;
    }

    public String getCreated() {
        return created;
    }

    public Boolean getAmBreak() {
        return amBreak;
    }

    public void setAmBreak(Boolean amBreak) {
        this.amBreak = amBreak;
    }

    public LocalTime getAmBreakTime() {
        return amBreakTime;
    }

    public int getAmBreakDuration() {
        return amBreakDuration;
    }

    public Boolean getLunchBreak() {
        return lunchBreak;
    }

    public void setLunchBreak(Boolean lunchBreak) {
        this.lunchBreak = lunchBreak;
    }

    public LocalTime getLunchBreakTime() {
        return lunchBreakTime;
    }

    public int getLunchBreakDuration() {
        return lunchBreakDuration;
    }

    public Boolean getPmBreak() {
        return pmBreak;
    }

    public void setPmBreak(Boolean pmBreak) {
        this.pmBreak = pmBreak;
    }

    public LocalTime getPmBreakTime() {
        return pmBreakTime;
    }

    public int getPmBreakDuration() {
        return pmBreakDuration;
    }
}
