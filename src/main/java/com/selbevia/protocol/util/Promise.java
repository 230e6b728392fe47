/*
 * A single-assignment Future whose state is guarded by one lock object. Every completion path
 * (complete, completeExceptionally, cancel) goes through finish, which records the outcome once,
 * wakes threads blocked in get and then runs the queued callbacks on the completing thread.
 * whenComplete registers work through onDone, which either queues it or runs it at once if the
 * promise is already done. thenApply, thenAccept, thenCompose and allOf are all built on
 * whenComplete, each completing a new promise.
 */
package com.selbevia.protocol.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * A minimal promise built on top of the platform {@link Future}.
 *
 * @param <T> the completion type
 */
public final class Promise<T> implements Future<T> {
    /** Returns a promise that is already completed with {@code value}. */
    public static <T> Promise<T> completedFuture(T value) {
        Promise<T> promise = new Promise<>();
        promise.complete(value);
        return promise;
    }

    /** Runs {@code body} on {@code executor}, completing the returned promise when it finishes. */
    public static Promise<Void> runAsync(Runnable body, Executor executor) {
        Promise<Void> promise = new Promise<>();
        // The body runs on the executor's thread, and that thread completes the promise, so
        // callbacks registered before completion run there too; any Throwable from the body
        // becomes the failure.
        executor.execute(() -> {
            try {
                body.run();
                promise.complete(null);
            } catch (Throwable e) {
                promise.completeExceptionally(e);
            }
        });
        return promise;
    }

    /** Completes once every promise completes, failing fast on the first failure. */
    public static Promise<Void> allOf(Promise<?>... promises) {
        Promise<Void> all = new Promise<>();
        // With no inputs the counter would never reach zero, so the result completes at once.
        if (promises.length == 0) {
            all.complete(null);
            return all;
        }
        // With three inputs the successes count 3→2→1→0, and only the one reaching zero completes
        // the result. A failure completes it straight away, and later completions then return
        // false because finish ignores a second outcome.
        AtomicInteger remaining = new AtomicInteger(promises.length);
        for (Promise<?> promise : promises) {
            promise.whenComplete((value, failure) -> {
                if (failure != null) {
                    all.completeExceptionally(failure);
                } else if (remaining.decrementAndGet() == 0) {
                    all.complete(null);
                }
            });
        }
        return all;
    }

    private final Object lock = new Object();
    /**
     * Set to null once the promise is done; onDone checks done under the same lock before adding,
     * so nothing is ever added to a null list.
     */
    private List<Runnable> callbacks = new ArrayList<>();
    private boolean done;
    private boolean cancelled;
    private T value;
    private Throwable error;

    /** Completes successfully with {@code value}. Returns false if already complete. */
    public boolean complete(T resultValue) {
        return finish(resultValue, null, false);
    }

    /**
     * Completes with a failure. A {@link Failure} is unwrapped, so callers always see the original
     * cause rather than the wrapper.
     */
    public boolean completeExceptionally(Throwable failure) {
        // A Failure with a null cause is stored as it is.
        Throwable cause = failure instanceof Failure && failure.getCause() != null
                ? failure.getCause()
                : failure;
        return finish(null, cause, false);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // mayInterruptIfRunning is not used. The stored CancellationException is passed to
        // whenComplete callbacks as the error, so chained promises fail with it.
        return finish(null, new CancellationException(), true);
    }

    private boolean finish(T resultValue, Throwable failure, boolean wasCancelled) {
        List<Runnable> pending;
        synchronized (lock) {
            if (done) {
                return false;
            }
            done = true;
            cancelled = wasCancelled;
            value = resultValue;
            error = failure;
            // The list is taken under the lock but run after the lock is released, so a slow
            // callback does not hold up threads calling get or isDone.
            pending = callbacks;
            callbacks = null;
            lock.notifyAll();
        }
        for (Runnable callback : pending) {
            callback.run();
        }
        return true;
    }

    @Override
    public boolean isCancelled() {
        synchronized (lock) {
            return cancelled;
        }
    }

    @Override
    public boolean isDone() {
        synchronized (lock) {
            return done;
        }
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        synchronized (lock) {
            // The loop re-checks done because wait can return without notifyAll having been
            // called.
            while (!done) {
                lock.wait();
            }
            return result();
        }
    }

    @Override
    public T get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        // The deadline is fixed once, so each wakeup waits only for what is left: with a 2 s
        // timeout and a wakeup at 1.5 s, the next wait is 0.5 s.
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        synchronized (lock) {
            while (!done) {
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) {
                    throw new TimeoutException();
                }
                TimeUnit.NANOSECONDS.timedWait(lock, remaining);
            }
            return result();
        }
    }

    private T result() throws ExecutionException {
        if (cancelled) {
            // The cast holds because only cancel sets cancelled, and it always stores a
            // CancellationException.
            throw (CancellationException) error;
        }
        if (error != null) {
            throw new ExecutionException(error);
        }
        return value;
    }

    /**
     * Runs {@code action} once the promise completes, then chains the outcome onto the returned
     * promise. If {@code action} throws, the returned promise fails with the original error, or with
     * the thrown exception when the promise had succeeded.
     */
    public Promise<T> whenComplete(BiConsumer<? super T, ? super Throwable> action) {
        Promise<T> chained = new Promise<>();
        onDone(() -> {
            T completedValue;
            Throwable completedError;
            // The fields are read under the lock so that the thread running this callback sees the
            // values finish wrote.
            synchronized (lock) {
                completedValue = value;
                completedError = error;
            }
            try {
                action.accept(completedValue, completedError);
            } catch (Throwable sideEffectError) {
                // When the promise had failed, its original error wins over the exception the
                // action threw.
                chained.completeExceptionally(completedError != null ? completedError : sideEffectError);
                return;
            }
            if (completedError != null) {
                chained.completeExceptionally(completedError);
            } else {
                chained.complete(completedValue);
            }
        });
        return chained;
    }

    /** Maps the success value; failures propagate untouched. */
    public <U> Promise<U> thenApply(Function<? super T, ? extends U> mapper) {
        Promise<U> chained = new Promise<>();
        // The promise that whenComplete returns is discarded, and the outcome is routed into its
        // own chained promise.
        whenComplete((completedValue, completedError) -> {
            if (completedError != null) {
                chained.completeExceptionally(completedError);
                return;
            }
            try {
                chained.complete(mapper.apply(completedValue));
            } catch (Throwable mapperError) {
                chained.completeExceptionally(mapperError);
            }
        });
        return chained;
    }

    /** Consumes the success value; failures propagate untouched. */
    public Promise<Void> thenAccept(Consumer<? super T> action) {
        // Reuses thenApply and maps every success to null.
        return thenApply(completedValue -> {
            action.accept(completedValue);
            return null;
        });
    }

    /** Chains another promise; failures propagate untouched. */
    public <U> Promise<U> thenCompose(Function<? super T, ? extends Promise<U>> mapper) {
        Promise<U> chained = new Promise<>();
        whenComplete((completedValue, completedError) -> {
            if (completedError != null) {
                chained.completeExceptionally(completedError);
                return;
            }
            try {
                // If the mapper returns null, the resulting NullPointerException is caught below
                // and fails chained.
                mapper.apply(completedValue).whenComplete((innerValue, innerError) -> {
                    if (innerError != null) {
                        chained.completeExceptionally(innerError);
                    } else {
                        chained.complete(innerValue);
                    }
                });
            } catch (Throwable mapperError) {
                chained.completeExceptionally(mapperError);
            }
        });
        return chained;
    }

    private void onDone(Runnable callback) {
        synchronized (lock) {
            // This check runs under the lock so it cannot race with finish swapping the list out.
            // Once done is set, the callback runs immediately on the caller's thread.
            if (!done) {
                callbacks.add(callback);
                return;
            }
        }
        callback.run();
    }

    /** Wraps a failure; {@link #completeExceptionally} unwraps it to its cause. */
    public static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public Failure(Throwable cause) {
            super(cause);
        }
    }
}
