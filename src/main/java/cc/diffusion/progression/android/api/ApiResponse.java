/*
 * Holds either a Retrofit response or the exception that prevented one, and each static factory
 * sets just one of the two fields. ApiCallHelper produces these objects, and callers test
 * isSuccessful or isModified before reading the body.
 */
package cc.diffusion.progression.android.api;

import java.net.HttpURLConnection;

import retrofit2.Response;

public class ApiResponse<T> {

    private final Response<T> success;
    private final Exception exception;

    private ApiResponse(Response<T> success, Exception exception) {
        this.success = success;
        this.exception = exception;
    }

    public static <T> ApiResponse<T> success(Response<T> response) {
        return new ApiResponse<>(response, null);
    }

    public static <T> ApiResponse<T> failure(Exception exception) {
        return new ApiResponse<>(null, exception);
    }

    /**
     * Returns false for any failure, and also for a stored response outside 2xx.
     */
    public boolean isSuccessful() {
        return success != null && success.isSuccessful();
    }

    /**
     * A response served entirely from the OkHttp cache has no network response, and a 304
     * revalidation means the server copy is unchanged. Both give false, so only a fresh body from
     * the server counts as modified.
     */
    public boolean isModified() {
        if (success == null) {
            return false;
        } else {
            okhttp3.Response networkResponse = success.raw().networkResponse();
            return !(networkResponse == null || networkResponse.code() == HttpURLConnection.HTTP_NOT_MODIFIED);
        }
    }

    public Response<T> getSuccess() {
        return success;
    }

    public Exception getException() {
        return exception;
    }

    @SuppressWarnings("unused")
    private int NetworkResponseCode() {
        okhttp3.Response networkResponse = success.raw().networkResponse();
        return networkResponse != null ? networkResponse.code() : -1;
    }

    @SuppressWarnings("unused")
    private int getExceptionCode() {
        return exception != null && exception instanceof UnsuccessfulResponseException unsuccessfulResponseException ? unsuccessfulResponseException.getCode() : -1;
    }

}
