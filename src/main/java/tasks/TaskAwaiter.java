/*
 * Blocks on a Future for at most the given time. It returns the result on success, throws
 * TimeoutException if the task is unfinished, and throws ExecutionException wrapping the task's
 * failure.
 */
package tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class TaskAwaiter {
    private TaskAwaiter() {
    }

    public static <T> T await(Future<T> task, long timeout, TimeUnit unit)
            throws ExecutionException, InterruptedException, TimeoutException {
        return task.get(timeout, unit);
    }
}
