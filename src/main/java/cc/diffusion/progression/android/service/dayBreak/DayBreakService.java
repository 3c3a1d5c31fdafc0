/*
 * Contract for reading and saving day breaks, with API failures that are not absorbed locally
 * delivered through getUnprocessedApiErrorLiveData.
 */
package cc.diffusion.progression.android.service.dayBreak;

import androidx.lifecycle.LiveData;

import cc.diffusion.progression.android.api.dto.EntityRef;
import cc.diffusion.progression.android.api.dto.LocalDateRange;
import cc.diffusion.progression.ws.mobile.daybreak.DayBreak;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

public interface DayBreakService {

    /**
     * Whether the CCQ module is installed
     */
    Boolean isActive();

    /**
     * In DayBreakServiceImpl a break is locked once it has a creation time and its date began more
     * than seven days ago.
     */
    boolean calculateIsLock(DayBreak db);

    Optional<DayBreak> fetchDayBreak(Long humanResourceId, LocalDate date, Long unitId);

    Optional<DayBreak> saveDayBreak(DayBreak dayBreak, Long unitId);

    /**
     * In DayBreakServiceImpl this is built from the locally stored break configuration, with no
     * server call.
     */
    Optional<DayBreak> getDefault(long humanResourceId, LocalDate date);

    Optional<DayBreak> fetchDefaultDayBreak(long humanResourceId, LocalDate date, Long unitId);

    List<DayBreak> fetchDayBreaks(int offset, int limit, EntityRef humanResourceRef, LocalDateRange dateRange);

    LiveData<Exception> getUnprocessedApiErrorLiveData();
}
