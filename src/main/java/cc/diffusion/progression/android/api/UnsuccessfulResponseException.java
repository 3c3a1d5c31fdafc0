/*
 * Runtime exception wrapping a non-2xx Retrofit response. The HTTP status appears in its message
 * and is returned by getCode, so callers can branch on it.
 */
package cc.diffusion.progression.android.api;

import retrofit2.Response;

public class UnsuccessfulResponseException extends RuntimeException {

    private final Response<?> response;

    public UnsuccessfulResponseException(Response<?> response) {
        super("api call was unsuccessful : " + response.code());
        this.response = response;
    }

    public Response<?> getResponse() {
        return response;
    }

    public int getCode() {
        return response.code();
    }

}
