package cc.diffusion.progression.ws.mobile.client;

import cc.diffusion.progression.ws.mobile.base.AddressedRecord;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.tax.TaxableRecord;

public class Client extends AddressedRecord implements TaxableRecord {
    protected String lang;
    protected RecordRef productPriceListRef;
    protected Float rebate;
    protected RecordRef taxConfigRef;
    protected boolean overrideMandatorySignature;

    @Override
    public RecordType getRecordType() {
        return RecordType.CLIENT;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public RecordRef getProductPriceListRef() {
        return productPriceListRef;
    }

    public void setProductPriceListRef(RecordRef productPriceListRef) {
        this.productPriceListRef = productPriceListRef;
    }

    public Float getRebate() {
        return rebate;
    }

    public void setRebate(Float rebate) {
        this.rebate = rebate;
    }

    public RecordRef getTaxConfigRef() {
        return taxConfigRef;
    }

    public void setTaxConfigRef(RecordRef taxConfigRef) {
        this.taxConfigRef = taxConfigRef;
    }

    public boolean isOverrideMandatorySignature() {
        return overrideMandatorySignature;
    }

    public void setOverrideMandatorySignature(boolean overrideMandatorySignature) {
        this.overrideMandatorySignature = overrideMandatorySignature;
    }
}
