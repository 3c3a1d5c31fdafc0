/*
 * Wraps the day-break endpoints of ApiService in synchronous calls through ApiCallHelper and
 * unwraps bodies into Optional or List results. Every failed call goes through processException: a
 * missing module or an HTTP 404 quietly yields the empty fallback. Other errors are posted to the
 * error LiveData when it has observers and otherwise rethrown wrapped in a RuntimeException.
 * Callers therefore get empty results instead of exceptions only while someone observes
 * getUnprocessedApiErrorLiveData.
 */
package cc.diffusion.progression.android.service.dayBreak;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import cc.diffusion.progression.android.api.ApiCallHelper;
import cc.diffusion.progression.android.api.ApiResponse;
import cc.diffusion.progression.android.api.ApiService;
import cc.diffusion.progression.android.api.MissingModuleException;
import cc.diffusion.progression.android.api.RetrofitWithCache;
import cc.diffusion.progression.android.api.UnsuccessfulResponseException;
import cc.diffusion.progression.android.api.dto.EntityRef;
import cc.diffusion.progression.android.api.dto.LocalDateRange;
import cc.diffusion.progression.android.utils.ExceptionUtils;
import cc.diffusion.progression.ws.mobile.daybreak.DayBreak;

import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class DayBreakApiService {
    /**
     * Message of the RuntimeException thrown when an error cannot be posted to any observer.
     */
    public static final String GOT_AN_EXCEPTION_WITHOUT_OBSERVER = DayBreakApiService.class.getName() + " failed to process api exception, and has no observer to catch it";
    final ApiService apiService;

    /**
     * Receives errors processException cannot absorb; DayBreakServiceImpl exposes this same
     * instance to its callers.
     */
    private final MutableLiveData<Exception> unprocessedApiErrorLiveData = new MutableLiveData<>();

    public DayBreakApiService(Context context) {
        this.apiService = RetrofitWithCache.getInstance(context).create(ApiService.class);
    }

    public DayBreakApiService(ApiService apiService) {
        this.apiService = apiService;
    }

    public LiveData<Exception> getUnprocessedApiErrorLiveData() {
        return unprocessedApiErrorLiveData;
    }

    public Optional<DayBreak> getDayBreak(Long humanResourceId, LocalDate date, Long unitId) {

        ApiResponse response = ApiCallHelper.executeApiCallSynchronously(apiService.getDayBreakForHumanResource(humanResourceId, date, unitId));

        if (response.isSuccessful()) {
            DayBreak db = (DayBreak) (response.getSuccess().body());
            // A body without a person id gets the requested one, so callers receive a break tied
            // to the person they asked for; an id already present is kept.
            if (db != null && db.getHumanResourceId() == null) {
                db.setHumanResourceId(humanResourceId);
            }
            return Optional.ofNullable(db);
        }
        return processException(response.getException(), Optional.empty());
    }

    public Optional<DayBreak> getDefaultDayBreak(LocalDate date, Long humanResourceId) {
        ApiResponse response = ApiCallHelper.executeApiCallSynchronously(apiService.getDefaultDayBreak(date, humanResourceId));

        if (response.isSuccessful()) {
            return Optional.ofNullable((DayBreak) response.getSuccess().body());
        }
        return processException(response.getException(), Optional.empty());
    }

    public List<DayBreak> getDayBreakList(int offset, int limit, EntityRef humanResourceRef, LocalDateRange dateRange) {
        ApiResponse response = ApiCallHelper.executeApiCallSynchronously(apiService.getDayBreakList(offset, limit, humanResourceRef, dateRange));

        if (response.isSuccessful()) {
            // Unchecked cast of the response body; a null body becomes an immutable empty list.
            List<DayBreak> dayBreakList = (List<DayBreak>) response.getSuccess().body();
            return Optional.ofNullable(dayBreakList).orElse(Collections.emptyList());
        }
        return processException(response.getException(), Collections.emptyList());
    }

    public Optional<DayBreak> saveDayBreak(DayBreak dayBreak, Long unitId) {
        // A null id counts as 0, which selects create; any other id selects update. Example: id
        // null gives createDayBreak, id 42 gives updateDayBreak(42, ...). A unit of 0 is sent as
        // null, while 5 stays 5.
        Long id = Optional.ofNullable(dayBreak.getId()).orElse(0L);
        var call = id == 0
                ? apiService.createDayBreak(dayBreak, (Objects.equals(unitId, 0L) ? null : unitId))
                : apiService.updateDayBreak(id, dayBreak, (Objects.equals(unitId, 0L) ? null : unitId));

        ApiResponse response = ApiCallHelper.executeApiCallSynchronously(call);

        if (response.isSuccessful()) {
            return Optional.ofNullable((DayBreak) response.getSuccess().body());
        }
        return processException(response.getException(), Optional.empty());
    }

    private <T> T processException(Exception exception, T nullableResult) {
        // Errors matched by ExceptionUtils.isOrHasException for MissingModuleException, or an
        // UnsuccessfulResponseException with code 404, are treated as no data rather than as
        // failures.
        if (ExceptionUtils.isOrHasException(exception, MissingModuleException.class) || (exception instanceof UnsuccessfulResponseException && ((UnsuccessfulResponseException) exception).getCode() == 404)) {
            return nullableResult;
        }
        // hasObservers counts registered observers even when inactive; postValue delivers later on
        // the main thread, so the fallback is returned at once.
        if (unprocessedApiErrorLiveData.hasObservers()) {
            unprocessedApiErrorLiveData.postValue(exception);
        } else {
            throw new RuntimeException(GOT_AN_EXCEPTION_WITHOUT_OBSERVER, exception);
        }
        return nullableResult;
    }
}
