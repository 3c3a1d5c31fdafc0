package cc.diffusion.progression.ws.mobile.report;

import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;

public class ReportParamOption extends Record {
    protected String label;
    protected String value;

    public ReportParamOption() {
        super();
    }

    public ReportParamOption(String label, String value) {
        this.label = label;
        this.value = value;
    }

    @Override
    public RecordType getRecordType() {
        return RecordType.REPORT_PARAM_OPTION;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return label;
    }
}
