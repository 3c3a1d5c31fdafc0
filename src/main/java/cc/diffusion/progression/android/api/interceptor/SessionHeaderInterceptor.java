/*
 * Adds the session UID header to requests whose Retrofit method carries RequireSessionHeader,
 * reading the ID from the Credentials on each request. Requests built outside Retrofit lack an
 * Invocation tag and pass through untouched.
 */
package cc.diffusion.progression.android.api.interceptor;

import androidx.annotation.NonNull;

import cc.diffusion.progression.android.api.annotation.RequireSessionHeader;
import cc.diffusion.progression.ws.mobile.auth.Credentials;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Invocation;

public class SessionHeaderInterceptor implements Interceptor {

    final String SESSION_HEADER = "X-SESSION-UID";

    private final Credentials credentials;

    public SessionHeaderInterceptor(Credentials credentials) {
        this.credentials = credentials;
    }

    @NonNull
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        RequireSessionHeader annotation = getAnnotationFromRequest(originalRequest);
        if (annotation == null) {
            return chain.proceed(originalRequest);
        }
        // A marked call with no session fails here, before it reaches the network. The
        // IllegalStateException propagates out of Call.execute, where ApiCallHelper turns it into
        // a failure response.
        if (credentials.getSessionID() == null) {
            throw new IllegalStateException("Session ID is required for this request");
        }
        // header replaces any existing value rather than adding a second one.
        Request modifiedRequest = originalRequest.newBuilder()
                .header(SESSION_HEADER, credentials.getSessionID())
                .build();
        return chain.proceed(modifiedRequest);
    }

    private RequireSessionHeader getAnnotationFromRequest(Request originalRequest) {
        if (originalRequest.tag(Invocation.class) == null) {
            return null;
        }
        Invocation invocation = originalRequest.tag(Invocation.class);
        if (invocation == null){
            return null;
        }
        return invocation.method().getAnnotation(RequireSessionHeader.class);
    }

}
