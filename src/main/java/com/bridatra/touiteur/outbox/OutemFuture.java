package com.bridatra.touiteur.outbox;

import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A {@link RunnableScheduledFuture} that runs an {@link Outem} and returns it as its result
 */
public final class OutemFuture<V> implements RunnableScheduledFuture<V> {
	/**
	 * Scheduling (delay, ordering, cancelled state) comes from the executor's own future; running
	 * and completion come from the Outem.
	 */
	final RunnableScheduledFuture delegate;

	final Outem outem;

	/**
	 * The runnable must be an Outem, otherwise this cast throws ClassCastException.
	 */
	public OutemFuture(Runnable runnable, RunnableScheduledFuture future) {
		delegate = future;
		outem = (Outem) runnable;
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object) */
	@Override
	public final int compareTo(Delayed another) {
		return delegate.compareTo(another);
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.Delayed#getDelay(java.util.concurrent.TimeUnit) */
	@Override
	public final long getDelay(TimeUnit unit) {
		return delegate.getDelay(unit);
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run() */
	@Override
	public final void run() {
		outem.run();
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.Future#cancel(boolean) */
	@Override
	public final boolean cancel(boolean mayInterruptIfRunning) {
		// Cancellation is always refused, so a queued Outem cannot be cancelled through this
		// future.
		return false;
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.Future#isCancelled() */
	@Override
	public final boolean isCancelled() {
		return delegate.isCancelled();
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.Future#isDone() */
	@Override
	public final boolean isDone() {
		// Completion follows the Outem's own finished flag, not the delegate.
		return outem.isFinished();
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.RunnableScheduledFuture#isPeriodic() */
	@Override
	public final boolean isPeriodic() {
		return false;
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.Future#get() */
	@Override
	public final V get() throws InterruptedException, ExecutionException {
		// Never blocks or throws: it returns the Outem itself whether or not it has run, and the
		// timeout is ignored.
		return (V) outem;
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.Future#get(long, java.util.concurrent.TimeUnit) */
	@Override
	public final V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		return (V) outem;
	}

}
