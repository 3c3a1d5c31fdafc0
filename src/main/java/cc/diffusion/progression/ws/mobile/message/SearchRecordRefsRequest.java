package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;

/**
 * Searches records of an entity by text and answers references only.
 */
public class SearchRecordRefsRequest {
    protected Credentials credentials;
    protected String entityName;
    protected String searchText;
    protected SearchLimit limit;

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public void setLimit(SearchLimit limit) {
        this.limit = limit;
    }
}
