package cc.diffusion.progression.ws.mobile.tax;

import cc.diffusion.progression.ws.mobile.base.RecordRef;

/**
 * Record that carries the tax configuration applied to what it bills.
 */
public interface TaxableRecord {

    RecordRef getTaxConfigRef();

    void setTaxConfigRef(RecordRef taxConfigRef);
}
