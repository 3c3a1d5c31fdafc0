package cc.diffusion.progression.ws.mobile.report;

import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.PropertyOptionsList;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;

/**
 * Parameter the user fills before a report is generated.
 */
public class ReportParam extends Record {
    protected String label;
    protected String name;
    protected String widget;
    protected String entityName;
    protected boolean mandatory;
    protected ArrayOfRecord options;
    protected PropertyOptionsList optionsList;

    public ReportParam(String label, String name, String widget, String entityName, boolean mandatory) {
        this.label = label;
        this.name = name;
        this.widget = widget;
        this.entityName = entityName;
        this.mandatory = mandatory;
    }

    @Override
    public RecordType getRecordType() {
        return RecordType.REPORT_PARAM;
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public String getWidget() {
        return widget;
    }

    public String getEntityName() {
        return entityName;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public ArrayOfRecord getOptions() {
        return options;
    }

    public PropertyOptionsList getOptionsList() {
        return optionsList;
    }
}
