/*
 * Runs a list of tasks on an executor and sums their integer results, failing the whole run if any
 * task fails. Task.exec wraps each subclass's doExec and sets the shared thrown flag on any
 * exception. Running tasks poll that flag to stop early. invokeAll waits for every task, checks
 * the futures in order and rethrows the first failure it finds, wrapped in
 * EventLogParallelOperationException; otherwise it adds up the counts.
 */
package com.e1c.g5rt.eventlog.embedded.xodus.internal;

import com.e1c.g5rt.eventlog.clientapi.EventLogParallelOperationException;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.stream.Collectors;

abstract class ParallelWorker {

    /**
     * Shared by all tasks of a run and reset when a run starts, so a failed run does not stop later
     * ones.
     */
    protected final AtomicBoolean thrown = new AtomicBoolean(false);

    /**
     * Blocks until all tasks are done, because ExecutorService.invokeAll returns only after every
     * future has completed.
     */
    protected int invokeAll(ExecutorService pool, List<? extends Task> tasks) {
        thrown.set(false);
        try {
            List<Callable<Integer>> callables = tasks.stream()
                .map(t -> (Callable<Integer>) t::exec)
                .collect(Collectors.toList());

            List<Future<Integer>> results = pool.invokeAll(callables);

            AtomicReference<Throwable> firstError = new AtomicReference<>();

            // Returns true for a failed future; anyMatch stops at the first one, so firstError
            // holds the error of the earliest failed task in list order, not the first to fail in
            // time.
            Predicate<Future<Integer>> anyError = f -> {
                try {
                    f.get();
                    return false;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    firstError.set(e);
                    return true;
                } catch (ExecutionException e) {
                    // Unwraps the exception so that the reported cause is the task's own
                    // exception.
                    firstError.set(e.getCause());
                    return true;
                } catch (Exception e) {
                    firstError.set(e);
                    return true;
                }
            };

            if (results.stream().anyMatch(anyError)) {
                throw new EventLogParallelOperationException(firstError.get());
            }

            // Every future has completed successfully here, so get() neither blocks nor throws;
            // for example, results 3, 0 and 5 sum to 8. The long sum is narrowed to int.
            return (int) results.stream().collect(Collectors.summarizingInt(f -> {
                try {
                    Integer r = f.get();
                    return r == null ? 0 : r;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // should never reach
                    return 0;
                } catch (Exception e) {
                    // should never reach
                    return 0;
                }
            })).getSum();
        } catch (InterruptedException e) {
            // If interrupted while waiting for the tasks, restores the interrupt flag and reports
            // the run as failed.
            Thread.currentThread().interrupt();
            throw new EventLogParallelOperationException(e);
        }
    }

    protected abstract class Task {

        protected abstract int doExec() throws Exception;

        protected final int exec() throws Exception {
            try {
                return doExec();
            } catch (Exception e) {
                // Set before rethrowing so that other running tasks see the flag in their loops.
                thrown.set(true);
                throw e;
            }
        }
    }
}
