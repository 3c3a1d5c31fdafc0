/*
 * Declares the REST endpoints reached through the Retrofit instance from RetrofitWithCache, each
 * path relative to its base URL: a static checksum, day-break reads and writes, and work-profile
 * queries. RequireSessionHeader makes SessionHeaderInterceptor add the session header, and
 * RequireModules("ccq") tags every day-break call. Retrofit skips null @Query values, so a null
 * unitId or humanResourceId sends no parameter at all.
 */
package cc.diffusion.progression.android.api;

import cc.diffusion.progression.android.api.annotation.RequireModules;
import cc.diffusion.progression.android.api.annotation.RequireSessionHeader;
import cc.diffusion.progression.android.api.dto.EntityRef;
import cc.diffusion.progression.android.api.dto.LocalDateRange;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.daybreak.DayBreak;
import cc.diffusion.progression.ws.mobile.workProfile.WorkProfile;

import java.time.LocalDate;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiService {

    /**
     * Returns the raw body, so the checksum is read without going through the Moshi converter.
     */
    @RequireSessionHeader
    @GET("profile/static-checksum")
    Call<ResponseBody> getStaticChecksum(@Query("tags") String tags);

    /**
     * A null humanResourceId makes Retrofit reject the call, because path values may not be null.
     */
    @RequireSessionHeader
    @RequireModules("ccq")
    @GET("day-break/human-resource/{humanResourceId}")
    Call<DayBreak> getDayBreakForHumanResource(@Path("humanResourceId") Long humanResourceId, @Query("date") LocalDate date, @Query("unitId") Long unitId);

    /**
     * The date query is written in ISO form by LocalDate.toString.
     */
    @RequireSessionHeader
    @RequireModules("ccq")
    @GET("day-break/default")
    Call<DayBreak> getDefaultDayBreak(@Query("date") LocalDate date, @Query("unitId") Long unitId);

    /**
     * Query values are written by toString: "id:42" for the reference, "start,end" for the range.
     */
    @RequireSessionHeader
    @RequireModules("ccq")
    @GET("day-break")
    Call<List<DayBreak>> getDayBreakList(@Query("offset") int offset, @Query("limit") int limit, @Query("humanResource") EntityRef humanResourceRef, @Query("dateRange") LocalDateRange dateRange);

    /**
     * The body is serialized by the Moshi converter with the adapters registered in
     * RetrofitWithCache.
     */
    @RequireSessionHeader
    @RequireModules("ccq")
    @POST("day-break")
    Call<DayBreak> createDayBreak(@Body DayBreak dayBreak, @Query("unitId") Long unitId);

    @RequireSessionHeader
    @RequireModules("ccq")
    @PUT("day-break/{id}")
    Call<DayBreak> updateDayBreak(@Path("id") Long id, @Body DayBreak dayBreak, @Query("unitId") Long unitId);

    /**
     * Every parameter is boxed, so any parameter left null is omitted from the query string.
     */
    @RequireSessionHeader
    @GET("work-profile")
    Call<List<WorkProfile>> getWorkProfileList(@Query("maxResults") Integer maxResults, @Query("startResult") Integer startResult, @Query("updated") String updated,
                                               @Query("name") String name, @Query("humanResourceId") Long humanResourceId, @Query("order") String order,
                                               @Query("removed") Boolean removed);

    /**
     * The id is a primitive long, so the path value is always present.
     */
    @RequireSessionHeader
    @GET("work-profile/{id}")
    Call<WorkProfile> getWorkProfile(@Path("id") long id);

    @RequireSessionHeader
    @GET("work-profile/primary")
    Call<RecordRef> getPrimaryWorkProfileRef(@Query("humanResourceId") Long humanResourceId);

}
