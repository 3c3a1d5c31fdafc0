package cc.diffusion.progression.ws.mobile.tax;

import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;

/**
 * One tax of a tax configuration. A taxable tax is itself taxed by the taxes before it.
 */
public class Tax extends Record {
    protected String label;
    protected String taxNumber;
    protected float percent;
    protected boolean taxable;

    @Override
    public RecordType getRecordType() {
        return RecordType.TAX;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getTaxNumber() {
        return taxNumber;
    }

    public void setTaxNumber(String taxNumber) {
        this.taxNumber = taxNumber;
    }

    public float getPercent() {
        return percent;
    }

    public void setPercent(float percent) {
        this.percent = percent;
    }

    public boolean isTaxable() {
        return taxable;
    }

    public boolean getTaxable() {
        return taxable;
    }

    public void setTaxable(boolean taxable) {
        this.taxable = taxable;
    }
}
