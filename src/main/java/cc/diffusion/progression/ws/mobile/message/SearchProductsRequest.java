package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;

/**
 * Searches products by text or barcode. The timestamp comes back in the response, so answers
 * to older searches can be told apart.
 */
public class SearchProductsRequest {
    protected Credentials credentials;
    protected String searchText;
    protected Long productCategoryId;
    protected long productPriceListId;
    protected boolean barcodeScanning;
    protected SearchLimit limit;
    protected long timestamp;

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public void setProductCategoryId(Long productCategoryId) {
        this.productCategoryId = productCategoryId;
    }

    public void setProductPriceListId(long productPriceListId) {
        this.productPriceListId = productPriceListId;
    }

    public void setBarcodeScanning(boolean barcodeScanning) {
        this.barcodeScanning = barcodeScanning;
    }

    public void setLimit(SearchLimit limit) {
        this.limit = limit;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
