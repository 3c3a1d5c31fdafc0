package cc.diffusion.progression.ws.mobile.product;

import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.TypedRecord;

import java.math.BigDecimal;

/**
 * Product or service that task items bill. actualPrice is the price after the price list of the
 * task applies.
 */
public class Product extends TypedRecord {
    protected String code;
    protected String label;
    protected String description;
    protected BigDecimal price;
    protected BigDecimal actualPrice;
    protected boolean taxable;
    protected RecordRef productCategoryRef;
    protected RecordRef productImageRef;
    protected RecordRef taskItemTypeRef;
    protected RecordRef taxConfigRef;
    protected ArrayOfRecord productPrices;
    protected ArrayOfRecord relatedProducts;

    @Override
    public RecordType getRecordType() {
        return RecordType.PRODUCT;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getActualPrice() {
        return actualPrice;
    }

    public void setActualPrice(BigDecimal actualPrice) {
        this.actualPrice = actualPrice;
    }

    public boolean isTaxable() {
        return taxable;
    }

    public void setTaxable(boolean taxable) {
        this.taxable = taxable;
    }

    public RecordRef getProductCategoryRef() {
        return productCategoryRef;
    }

    public void setProductCategoryRef(RecordRef productCategoryRef) {
        this.productCategoryRef = productCategoryRef;
    }

    public RecordRef getProductImageRef() {
        return productImageRef;
    }

    public void setProductImageRef(RecordRef productImageRef) {
        this.productImageRef = productImageRef;
    }

    public RecordRef getTaskItemTypeRef() {
        return taskItemTypeRef;
    }

    public void setTaskItemTypeRef(RecordRef taskItemTypeRef) {
        this.taskItemTypeRef = taskItemTypeRef;
    }

    public RecordRef getTaxConfigRef() {
        return taxConfigRef;
    }

    public void setTaxConfigRef(RecordRef taxConfigRef) {
        this.taxConfigRef = taxConfigRef;
    }

    public ArrayOfRecord getProductPrices() {
        return productPrices;
    }

    public ArrayOfRecord getRelatedProducts() {
        return relatedProducts;
    }

    public void setRelatedProducts(ArrayOfRecord relatedProducts) {
        this.relatedProducts = relatedProducts;
    }
}
