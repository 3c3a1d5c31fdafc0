/*
 * Runs a Retrofit call to completion on a throwaway single-thread executor and blocks the caller
 * until it finishes, so the network I/O happens off the calling thread. Every outcome comes back
 * as an ApiResponse, never as a thrown exception.
 */
package cc.diffusion.progression.android.api;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

import retrofit2.Call;
import retrofit2.Response;

public final class ApiCallHelper {

    private ApiCallHelper() {
    }

    private static final Logger log = Logger.getLogger(ApiCallHelper.class);

    public static <T> ApiResponse<T> executeApiCallSynchronously(Call<T> call) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // IOException and runtime failures become failure responses inside the task. This includes
        // the IllegalStateException that SessionHeaderInterceptor throws for a missing session.
        Future<ApiResponse<T>> future = executor.submit(() -> {
            try {
                Response<T> response = call.execute();
                // A non-2xx reply is wrapped in UnsuccessfulResponseException so its status code
                // stays readable.
                return response.isSuccessful() ? ApiResponse.success(response) : ApiResponse.failure(new UnsuccessfulResponseException(response));
            } catch (IOException | RuntimeException e) {
                return ApiResponse.failure(e);
            }
        });
        try {
            return future.get();
        } catch (InterruptedException | ExecutionException e) {
            // Restores the interrupt flag, which catching InterruptedException cleared.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            log.error("Failed to execute API call", e);
            return ApiResponse.failure(e);
        } finally {
            executor.shutdown();
        }
    }

}
