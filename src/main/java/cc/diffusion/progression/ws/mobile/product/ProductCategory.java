package cc.diffusion.progression.ws.mobile.product;

import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;

public class ProductCategory extends Record {
    protected String label;
    protected RecordRef productCategoryParentRef;
    protected RecordRef taxConfigRef;

    @Override
    public RecordType getRecordType() {
        return RecordType.PRODUCT_CATEGORY;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public RecordRef getProductCategoryParentRef() {
        return productCategoryParentRef;
    }

    public void setProductCategoryParentRef(RecordRef productCategoryParentRef) {
        this.productCategoryParentRef = productCategoryParentRef;
    }

    public RecordRef getTaxConfigRef() {
        return taxConfigRef;
    }

    public void setTaxConfigRef(RecordRef taxConfigRef) {
        this.taxConfigRef = taxConfigRef;
    }
}
