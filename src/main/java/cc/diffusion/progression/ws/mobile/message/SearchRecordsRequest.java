package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.RecordType;

/**
 * Searches records of one type with a query of the server's query language, whose named
 * parameters (":lastSync") take their values from parameters.
 */
public class SearchRecordsRequest {
    protected Credentials credentials;
    protected RecordType recordType;
    protected String query;
    protected ArrayOfProperty parameters;
    protected SearchLimit limit;
    protected boolean fetchTotal;
    protected SearchLocation location;

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public void setRecordType(RecordType recordType) {
        this.recordType = recordType;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setParameters(ArrayOfProperty parameters) {
        this.parameters = parameters;
    }

    public SearchLimit getLimit() {
        return limit;
    }

    public void setLimit(SearchLimit limit) {
        this.limit = limit;
    }

    /**
     * Asks the server to count every match, not only the page answered.
     */
    public void setFetchTotal(boolean fetchTotal) {
        this.fetchTotal = fetchTotal;
    }

    public void setLocation(SearchLocation location) {
        this.location = location;
    }

    /**
     * Query for the nodes of the given client (by uid) that have the given label; a null client
     * uid looks for nodes without a client.
     */
    public void buildNodeQuery(String clientUid, String label) {
        parameters = new ArrayOfProperty();
        parameters.getProperty().add(new Property("label", label));
        if (clientUid == null) {
            query = "client IS NULL AND label = :label";
        } else {
            query = "client.uid = :clientUid AND label = :label";
            parameters.getProperty().add(new Property("clientUid", clientUid));
        }
    }

    @Override
    public String toString() {
        return "SearchRecordsRequest{recordType=" + recordType + ", query='" + query + "', parameters=" + parameters + "}";
    }
}
