/*
 * Runs a Callable on a new single-thread executor and blocks the caller until it finishes,
 * wrapping failures in a RuntimeException and optionally cancelling the task when a given
 * CancellationToken fires.
 */
package cc.diffusion.progression.android.service;

import com.google.android.gms.tasks.CancellationToken;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SyncExecutor {

    private SyncExecutor() {
        // Utility class
    }

    public static <T> T invoke(Callable<T> task) throws RuntimeException {
        return invoke(task, null);
    }

    public static <T> T invoke(Callable<T> task, CancellationToken cancellationToken) throws RuntimeException {
        ExecutorService executor = Executors.newSingleThreadExecutor();

        Future<T> future = executor.submit(() -> {
            try {
                return task.call();
            } catch (IOException | RuntimeException e) {
                // IOException and runtime failures are wrapped here, and get() then surfaces this
                // wrapper inside an ExecutionException, which is wrapped once more below.
                throw new RuntimeException("Error while running task", e);
            }
        });

        if (cancellationToken != null) {
            cancellationToken.onCanceledRequested(() -> future.cancel(true));
        }

        try {
            return future.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException("Error while running task", e);
        } finally {
            // Shutdown in finally releases the executor's thread once no more work is queued,
            // whether the wait succeeded or failed.
            executor.shutdown();
        }
    }
}
