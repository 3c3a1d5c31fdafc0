package cc.diffusion.progression.android.api;

import cc.diffusion.progression.android.api.annotation.RequireSessionHeader;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ApiService {

    /**
     * The annotation makes SessionHeaderInterceptor add the session header. The call fails when no
     * session ID is set.
     */
    @RequireSessionHeader
    @GET("profile/static-checksum")
    Call<ResponseBody> getStaticChecksum(@Query("tags") String tags);

}
