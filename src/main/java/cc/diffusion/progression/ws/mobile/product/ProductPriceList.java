package cc.diffusion.progression.ws.mobile.product;

import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;

/**
 * Named list of product prices. An exclusive list offers only the products it prices.
 */
public class ProductPriceList extends Record {
    protected String label;
    protected boolean exclusive;

    @Override
    public RecordType getRecordType() {
        return RecordType.PRODUCT_PRICE_LIST;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isExclusive() {
        return exclusive;
    }

    public void setExclusive(boolean exclusive) {
        this.exclusive = exclusive;
    }

    @Override
    public String toString() {
        return label;
    }
}
