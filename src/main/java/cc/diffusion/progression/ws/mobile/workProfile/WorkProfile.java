/*
 * Data record of a work profile as returned by the API calls in WorkProfileService, holding
 * descriptive strings, monetary rates and a day duration, with a getter and setter per field;
 * getRecordType tags every instance as WORK_PROFILE.
 */
package cc.diffusion.progression.ws.mobile.workProfile;

import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;

import java.math.BigDecimal;

public class WorkProfile extends Record {

    /**
     * No field has an initializer and the class declares no constructor, so a new instance holds
     * only nulls until setters run.
     */
    private String name;
    private String job;
    private String skillLevel;
    private String sector;
    /**
     * Rates and costs use BigDecimal, so decimal amounts keep exact values, unlike double.
     */
    private BigDecimal hourlyRate;
    private String jobIdentificationNumber;
    private String accountingSystemCode;
    /**
     * normalDayDuration is a boxed Long and stays null when not set.
     */
    private Long normalDayDuration;
    private BigDecimal hourlyCost;
    /**
     * hourlyCost and hourlyRevenue are separate from hourlyRate; nothing here derives one from
     * another.
     */
    private BigDecimal hourlyRevenue;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public String getSkillLevel() {
        return skillLevel;
    }

    public void setSkillLevel(String skillLevel) {
        this.skillLevel = skillLevel;
    }

    public String getSector() {
        return sector;
    }

    public void setSector(String sector) {
        this.sector = sector;
    }

    public BigDecimal getHourlyRate() {
        return hourlyRate;
    }

    public void setHourlyRate(BigDecimal hourlyRate) {
        this.hourlyRate = hourlyRate;
    }

    public String getJobIdentificationNumber() {
        return jobIdentificationNumber;
    }

    public void setJobIdentificationNumber(String jobIdentificationNumber) {
        this.jobIdentificationNumber = jobIdentificationNumber;
    }

    public String getAccountingSystemCode() {
        return accountingSystemCode;
    }

    public void setAccountingSystemCode(String accountingSystemCode) {
        this.accountingSystemCode = accountingSystemCode;
    }

    public Long getNormalDayDuration() {
        return normalDayDuration;
    }

    public void setNormalDayDuration(Long normalDayDuration) {
        this.normalDayDuration = normalDayDuration;
    }

    public BigDecimal getHourlyCost() {
        return hourlyCost;
    }

    public void setHourlyCost(BigDecimal hourlyCost) {
        this.hourlyCost = hourlyCost;
    }

    public BigDecimal getHourlyRevenue() {
        return hourlyRevenue;
    }

    public void setHourlyRevenue(BigDecimal hourlyRevenue) {
        this.hourlyRevenue = hourlyRevenue;
    }


    /**
     * Returns the same RecordType constant for every instance, whatever its fields hold.
     */
    @Override
    public RecordType getRecordType() {
        return RecordType.WORK_PROFILE;
    }
}
