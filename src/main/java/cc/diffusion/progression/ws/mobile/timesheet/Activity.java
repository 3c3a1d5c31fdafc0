package cc.diffusion.progression.ws.mobile.timesheet;

import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;

/**
 * Kind of work a time entry is for. A billable activity is billed with its product.
 */
public class Activity extends Record {
    protected String label;
    protected String color;
    protected long logicId;
    protected boolean billable;
    protected RecordRef productRef;

    public Activity() {
        super();
    }

    public Activity(long id) {
        setId(id);
    }

    @Override
    public RecordType getRecordType() {
        return RecordType.ACTIVITY;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public long getLogicId() {
        return logicId;
    }

    public void setLogicId(long logicId) {
        this.logicId = logicId;
    }

    public boolean isBillable() {
        return billable;
    }

    public void setBillable(boolean billable) {
        this.billable = billable;
    }

    public RecordRef getProductRef() {
        return productRef;
    }

    public void setProductRef(RecordRef productRef) {
        this.productRef = productRef;
    }

    @Override
    public String toString() {
        return label;
    }
}
