package cc.diffusion.progression.ws.mobile.product;

import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;

import java.math.BigDecimal;

/**
 * Price of one product in one price list.
 */
public class ProductPrice extends Record {
    protected RecordRef productRef;
    protected RecordRef productPriceListRef;
    protected BigDecimal price;

    @Override
    public RecordType getRecordType() {
        return RecordType.PRODUCT_PRICE;
    }

    public RecordRef getProductRef() {
        return productRef;
    }

    public RecordRef getProductPriceListRef() {
        return productPriceListRef;
    }

    public BigDecimal getPrice() {
        return price;
    }
}
