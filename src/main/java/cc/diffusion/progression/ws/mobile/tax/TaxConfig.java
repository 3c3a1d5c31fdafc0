package cc.diffusion.progression.ws.mobile.tax;

import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;

/**
 * Set of taxes applied together.
 */
public class TaxConfig extends Record {
    protected String label;
    protected ArrayOfRecord taxes;
    protected boolean defaultConfig;
    protected boolean exception;

    @Override
    public RecordType getRecordType() {
        return RecordType.TAX_CONFIG;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public ArrayOfRecord getTaxes() {
        return taxes;
    }

    public void setTaxes(ArrayOfRecord taxes) {
        this.taxes = taxes;
    }

    public boolean isDefaultConfig() {
        return defaultConfig;
    }

    public void setDefaultConfig(boolean defaultConfig) {
        this.defaultConfig = defaultConfig;
    }

    public boolean isException() {
        return exception;
    }

    public void setException(boolean exception) {
        this.exception = exception;
    }

    @Override
    public String toString() {
        return label;
    }
}
