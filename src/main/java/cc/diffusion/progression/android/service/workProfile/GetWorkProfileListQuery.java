/*
 * Mutable holder of optional filter and paging values for the work profile list request;
 * WorkProfileService reads each getter and passes it as one argument to the API call, so an unset
 * field is passed on as null.
 */
package cc.diffusion.progression.android.service.workProfile;

public final class GetWorkProfileListQuery {

    /**
     * maxResults and startResult are boxed, so an unset value stays null instead of becoming zero
     * as an int would.
     */
    private Integer maxResults;
    private Integer startResult;
    private String updated;
    private String name;
    private Long humanResourceId;
    private String order;
    /**
     * removed is a Boolean, so it has three states: true, false and unset null.
     */
    private Boolean removed;

    public Integer getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(Integer maxResults) {
        this.maxResults = maxResults;
    }

    public Integer getStartResult() {
        return startResult;
    }

    public void setStartResult(Integer startResult) {
        this.startResult = startResult;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getHumanResourceId() {
        return humanResourceId;
    }

    public void setHumanResourceId(Long humanResourceId) {
        this.humanResourceId = humanResourceId;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public Boolean getRemoved() {
        return removed;
    }

    public void setRemoved(Boolean removed) {
        this.removed = removed;
    }
}
