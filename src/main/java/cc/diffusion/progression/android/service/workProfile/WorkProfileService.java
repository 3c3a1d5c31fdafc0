/*
 * Fetches work profiles through a synchronous API call helper: a list filtered by a
 * GetWorkProfileListQuery, one profile by id, and the primary profile reference of a human
 * resource. Each method returns the response body on success and otherwise hands the exception to
 * processException, which turns a missing module or a 404 into an empty result and rethrows
 * anything else.
 */
package cc.diffusion.progression.android.service.workProfile;

import android.content.Context;

import cc.diffusion.progression.android.api.ApiCallHelper;
import cc.diffusion.progression.android.api.ApiResponse;
import cc.diffusion.progression.android.api.ApiService;
import cc.diffusion.progression.android.api.MissingModuleException;
import cc.diffusion.progression.android.api.RetrofitWithCache;
import cc.diffusion.progression.android.api.UnsuccessfulResponseException;
import cc.diffusion.progression.android.utils.ExceptionUtils;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.workProfile.WorkProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class WorkProfileService {

    final ApiService apiService;

    public WorkProfileService(Context context) {
        this.apiService = RetrofitWithCache.getInstance(context).create(ApiService.class);
    }

    public List<WorkProfile> getWorkProfileRecordList(GetWorkProfileListQuery query) {
        ApiResponse response = ApiCallHelper.executeApiCallSynchronously(apiService
                .getWorkProfileList(query.getMaxResults(), query.getStartResult(), query.getUpdated(),
                        query.getName(), query.getHumanResourceId(), query.getOrder(), query.getRemoved()));
        if (response.isSuccessful()) {
            // A successful response with a null body yields a new empty list, so this method never
            // returns null.
            return Optional.ofNullable((List<WorkProfile>) response.getSuccess().body()).orElse(new ArrayList<>());
        }
        return processException(response.getException(), new ArrayList<>());
    }

    public Optional<WorkProfile> getWorkProfileById(long id) {
        ApiResponse response = ApiCallHelper.executeApiCallSynchronously(apiService.getWorkProfile(id));
        if (response.isSuccessful()) {
            return Optional.ofNullable((WorkProfile) response.getSuccess().body());
        }
        return processException(response.getException(), Optional.empty());
    }

    public Optional<RecordRef> getPrimaryWorkProfileRef(Long humanResourceId) {
        ApiResponse response = ApiCallHelper.executeApiCallSynchronously(apiService.getPrimaryWorkProfileRef(humanResourceId));
        if (response.isSuccessful()) {
            return Optional.ofNullable((RecordRef) response.getSuccess().body());
        }
        return processException(response.getException(), Optional.empty());
    }

    /**
     * returnValue is the fallback each caller supplies, an empty list or Optional.empty(),
     * returned only for the two expected absences.
     */
    private <T> T processException(Exception exception, T returnValue) {
        // The missing-module check walks the cause chain up to ExceptionUtils' depth limit, so a
        // MissingModuleException wrapped inside other exceptions still counts.
        if (ExceptionUtils.isOrHasException(exception, MissingModuleException.class)) {
            return returnValue;
        }

        // The 404 check looks only at the top-level exception, not at its causes.
        if (exception instanceof UnsuccessfulResponseException && ((UnsuccessfulResponseException)exception).getCode() == 404) {
            return returnValue;
        }
        // Any other failure, including a non-404 error code, propagates as a RuntimeException with
        // the original as its cause.
        throw new RuntimeException("Fail to process Exception.", exception);
    }
}
