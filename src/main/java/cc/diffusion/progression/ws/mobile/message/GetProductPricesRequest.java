package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.ArrayOfLong;
import cc.diffusion.progression.ws.mobile.base.RecordRef;

/**
 * Asks for the prices of the given products in one price list.
 */
public class GetProductPricesRequest {
    protected Credentials credentials;
    protected RecordRef productPriceListRef;
    protected ArrayOfLong productIds;

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public void setProductPriceListRef(RecordRef productPriceListRef) {
        this.productPriceListRef = productPriceListRef;
    }

    public void setProductIds(ArrayOfLong productIds) {
        this.productIds = productIds;
    }
}
