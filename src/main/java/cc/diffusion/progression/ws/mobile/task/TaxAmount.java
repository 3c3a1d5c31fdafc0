package cc.diffusion.progression.ws.mobile.task;

import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;

import java.math.BigDecimal;

/**
 * Total of one tax over a task item list.
 */
public class TaxAmount extends Record {
    protected RecordRef taxRef;
    protected BigDecimal amount;

    @Override
    public RecordType getRecordType() {
        return RecordType.TAX_AMOUNT;
    }

    public RecordRef getTaxRef() {
        return taxRef;
    }

    public void setTaxRef(RecordRef taxRef) {
        this.taxRef = taxRef;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }
}
