/*
 * Shuts an executor down and blocks until it terminates, returning at once for the common
 * ForkJoinPool or an executor that has already terminated.
 */
package com.cyrotor.secretary.network;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public final class ApiClient$$ExternalSyntheticAutoCloseableForwarder1 {
    public static void shutdownAndAwait(ExecutorService executorService) {
        if (executorService == ForkJoinPool.commonPool()) {
            return;
        }
        boolean terminated = executorService.isTerminated();
        if (!terminated) {
            executorService.shutdown();
            boolean interrupted = false;
            // Waits in one-day slices until termination; the first interrupt escalates to
            // shutdownNow, later ones just loop again, so the method never returns before
            // termination.
            while (!terminated) {
                try {
                    terminated = executorService.awaitTermination(1L, TimeUnit.DAYS);
                } catch (InterruptedException e) {
                    if (!interrupted) {
                        executorService.shutdownNow();
                        interrupted = true;
                    }
                }
            }
            // Restore the interrupt flag swallowed while waiting
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
