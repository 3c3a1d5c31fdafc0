package cc.diffusion.progression.ws.mobile.report;

import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;

public class Report extends Record {
    protected String name;
    protected ArrayOfRecord params;
    protected boolean oldMobileFormat;
    /** ReportPermission records: the roles that see the report. */
    protected ArrayOfRecord permissions;

    @Override
    public RecordType getRecordType() {
        return RecordType.REPORT;
    }

    public String getName() {
        return name;
    }

    public ArrayOfRecord getParams() {
        return params;
    }

    public void setParams(ArrayOfRecord params) {
        this.params = params;
    }

    public boolean isOldMobileFormat() {
        return oldMobileFormat;
    }

    @Override
    public String toString() {
        return name;
    }
}
