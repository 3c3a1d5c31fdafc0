package cc.diffusion.progression.ws.mobile.message;

import java.io.Serializable;

/**
 * Page of a search: how many results to skip and how many to answer.
 */
public class SearchLimit implements Serializable {
    protected int offset;
    protected int count;

    public SearchLimit() {
        super();
    }

    public SearchLimit(int offset, int count) {
        this.offset = offset;
        this.count = count;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * The same page for a local SQLite query, e.g. " LIMIT 50 OFFSET 100".
     */
    public String toSQLString() {
        return " LIMIT " + count + " OFFSET " + offset;
    }
}
