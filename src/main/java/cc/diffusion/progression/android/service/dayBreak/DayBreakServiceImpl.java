/*
 * Combines the API service, the stored break configuration in DayBreakDao and a module check into
 * day-break operations. Fetches return empty while the "ccq" module is not installed, otherwise
 * ask the server and fall back to a break built from local configuration. Saving passes through to
 * the API service. The injected Clock drives the lock rule, and the error LiveData is the API
 * service's own instance, so observing it here changes how that service reports failures.
 */
package cc.diffusion.progression.android.service.dayBreak;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import cc.diffusion.progression.android.api.dto.EntityRef;
import cc.diffusion.progression.android.api.dto.LocalDateRange;
import cc.diffusion.progression.android.dao.DayBreakDao;
import cc.diffusion.progression.android.provider.ModuleStateProvider;
import cc.diffusion.progression.android.provider.ModuleStateProviderImpl;
import cc.diffusion.progression.ws.mobile.daybreak.DayBreak;

import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;

public class DayBreakServiceImpl implements DayBreakService {

    private static final Logger LOG = Logger.getLogger(DayBreakServiceImpl.class);
    /**
     * Width of the editing window measured back from now to the start of the break's date.
     */
    private static final Duration UNLOCKED_TIME = Duration.ofDays(7);

    private final DayBreakApiService dayBreakApiService;
    private final DayBreakDao dayBreakDao;
    private final LiveData<Exception> unprocessedApiErrorLiveData;
    private final ModuleStateProvider moduleStateProvider;
    private final Clock clock;

    @Override
    public LiveData<Exception> getUnprocessedApiErrorLiveData() {
        return unprocessedApiErrorLiveData;
    }

    public DayBreakServiceImpl(DayBreakApiService dayBreakApiService, DayBreakDao dayBreakDao, ModuleStateProvider moduleStateProvider, Clock clock) {
        this.dayBreakApiService = dayBreakApiService;
        this.dayBreakDao = dayBreakDao;
        this.moduleStateProvider = moduleStateProvider;
        this.clock = clock;
        // Same LiveData instance as the API service, so observers added here make that service
        // post errors instead of throwing.
        unprocessedApiErrorLiveData = this.dayBreakApiService.getUnprocessedApiErrorLiveData();
    }

    public DayBreakServiceImpl(AppCompatActivity activity) {
        this.dayBreakApiService = new DayBreakApiService(activity);
        this.dayBreakDao = new DayBreakDao(activity);
        this.moduleStateProvider = new ModuleStateProviderImpl(activity);
        this.clock = Clock.systemDefaultZone();
        unprocessedApiErrorLiveData = this.dayBreakApiService.getUnprocessedApiErrorLiveData();
    }

    /**
     * Attaching the observer at construction, tied to the activity's lifecycle, switches later API
     * errors from thrown exceptions to posted values.
     */
    public DayBreakServiceImpl(AppCompatActivity activity, Observer<Exception> observer) {
        this(activity);
        unprocessedApiErrorLiveData.observe(activity, observer);
    }

    @Override
    public Boolean isActive() {
        return moduleStateProvider.isModuleInstalled("ccq");
    }

    @Override
    public boolean calculateIsLock(DayBreak dayBreak) {
        // A break without a creation time has not been saved, so it is never locked.
        if (dayBreak.getCreated() == null) {
            return false;
        }

        var nowInstant = clock.instant();
        // The offset is the zone's offset at the current instant. Example: a break dated D becomes
        // locked from the start of day D+7; at 10:00 on that day its start of day lies 7 days and
        // 10 hours back.
        var offset = clock.getZone().getRules().getOffset(nowInstant);
        return dayBreak.getDate()
                .atStartOfDay()
                .toInstant(offset)
                .isBefore(nowInstant.minus(UNLOCKED_TIME));
    }

    @Override
    public Optional<DayBreak> fetchDayBreak(Long humanResourceId, LocalDate date, Long unitId) {
        if (!isActive()) {
            return Optional.empty();
        }
        // Checked only after the module check, so an inactive module returns empty even for bad
        // input; a null id fails earlier on unboxing.
        if (humanResourceId <= 0 || date.equals(LocalDate.MIN)) {
            throw new IllegalArgumentException("HumanResourceId and date must be valid");
        }

        DayBreak result = null;

        // Also catches the RuntimeException the API service throws when no one observes errors, so
        // such failures are logged and fall back to the local default.
        try {
            result = dayBreakApiService.getDayBreak(humanResourceId, date, unitId).orElse(null);
        } catch (Exception ex) {
            LOG.error("Error fetching dayBreak from server", ex);
        }

        // Any empty server result, including 404 or a posted error, yields the local default,
        // which is itself empty when no configuration is stored.
        return result == null ? getDefault(humanResourceId, date) : Optional.of(result);
    }

    @Override
    public Optional<DayBreak> saveDayBreak(DayBreak dayBreak, Long unitId) {
        // A null break or inactive module gives empty without a call; exceptions from the API
        // service are not caught here and reach the caller.
        return dayBreak != null && isActive() ? dayBreakApiService.saveDayBreak(dayBreak, unitId) : Optional.empty();
    }

    @Override
    public Optional<DayBreak> getDefault(long humanResourceId, LocalDate date) {
        // Empty when no configuration is stored; otherwise the configuration builds a break for
        // the given person and date.
        return Optional.ofNullable(dayBreakDao.getDayBreakConfig())
                .map(config -> config.toDayBreak(humanResourceId, date));
    }

    @Override
    public Optional<DayBreak> fetchDefaultDayBreak(long humanResourceId, LocalDate date, Long unitId) {
        DayBreak dayBreak = dayBreakApiService.getDefaultDayBreak(date, unitId).orElse(null);

        if (dayBreak != null) {
            // The caller's person id always overwrites the one from the server.
            dayBreak.setHumanResourceId(humanResourceId);
        }
        if (dayBreak == null) {
            return getDefault(humanResourceId, date);
        }
        return Optional.of(dayBreak);
    }

    @Override
    public List<DayBreak> fetchDayBreaks(int offset, int limit, EntityRef humanResourceRef, LocalDateRange dateRange) {
        // Returns a new mutable list when inactive, whereas an API failure yields an immutable
        // empty list.
        if (!isActive()) {
            return new ArrayList<>();
        }
        return dayBreakApiService.getDayBreakList(offset, limit, humanResourceRef, dateRange);
    }
}
