package cc.diffusion.progression.android.api.dto;

import java.time.LocalDate;

/**
 * A span of days. Either end may be null (open). Written as "start,end" in ISO dates, an open end
 * left empty, e.g. "2021-04-01,2021-04-30" or "2021-04-01,".
 */
public class LocalDateRange {

    private final LocalDate start;
    private final LocalDate end;

    public LocalDateRange(LocalDate start, LocalDate end) {
        this.start = start;
        this.end = end;
    }

    public LocalDate getStart() {
        return start;
    }

    public LocalDate getEnd() {
        return end;
    }

    @Override
    public String toString() {
        return (start != null ? start.toString() : "") + "," + (end != null ? end.toString() : "");
    }

}
