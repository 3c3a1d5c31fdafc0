package cc.diffusion.progression.ws.mobile.product;

import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;

/**
 * Product added with another one, in the given quantity.
 */
public class RelatedProduct extends Record {
    protected RecordRef relatedProductRef;
    protected float quantity;

    @Override
    public RecordType getRecordType() {
        return RecordType.RELATED_PRODUCT;
    }

    public RecordRef getRelatedProductRef() {
        return relatedProductRef;
    }

    public void setRelatedProductRef(RecordRef relatedProductRef) {
        this.relatedProductRef = relatedProductRef;
    }

    public float getQuantity() {
        return quantity;
    }

    public void setQuantity(float quantity) {
        this.quantity = quantity;
    }
}
