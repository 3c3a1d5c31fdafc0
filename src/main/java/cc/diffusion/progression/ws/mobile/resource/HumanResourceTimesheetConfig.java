/*
 * Timesheet configuration record that ties one human resource to a list of activity record
 * references. It extends Record and reports its kind through getRecordType.
 */
package cc.diffusion.progression.ws.mobile.resource;

import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;

public class HumanResourceTimesheetConfig extends Record {

    /**
     * A fixed value means serialization does not depend on a computed class hash.
     */
    private static final long serialVersionUID = 4029939557390551110L;
    protected HumanResource humanResource;
    protected ArrayOfRecordRef activitiesRef;

    public HumanResource getHumanResource() {
        return humanResource;
    }

    public void setHumanResource(HumanResource humanResource) {
        this.humanResource = humanResource;
    }

    public ArrayOfRecordRef getActivitiesRef() {
        return activitiesRef;
    }

    public void setActivitiesRef(ArrayOfRecordRef activitiesRef) {
        this.activitiesRef = activitiesRef;
    }

    /**
     * Returns a constant, so every instance reports the same record type whatever its fields hold.
     */
    @Override
    public RecordType getRecordType() {
        return RecordType.HUMAN_RESOURCE_TIMESHEET_CONFIG;
    }
}
