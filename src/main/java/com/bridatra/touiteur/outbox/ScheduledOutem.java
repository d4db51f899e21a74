/*
 * Adapts an Outem to RunnableScheduledFuture: delay, ordering and cancelled state come from the
 * wrapped scheduled task, while run executes the outem itself. Completion follows the outem's
 * finished flag, both get methods return the outem at once without waiting, cancel always returns
 * false, and the task always reports itself as not periodic.
 */
package com.bridatra.touiteur.outbox;

import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ScheduledOutem<V> implements RunnableScheduledFuture<V> {

	final RunnableScheduledFuture task;

	final Outem outem;

	public ScheduledOutem(Runnable runnable, RunnableScheduledFuture task) {
		this.task = task;
		// The runnable must be an Outem, otherwise this cast throws ClassCastException.
		this.outem = (Outem)runnable;
	}

	@Override
	public boolean isPeriodic() {
		return false;
	}

	@Override
	public long getDelay(TimeUnit unit) {
		return task.getDelay(unit);
	}

	@Override
	public int compareTo(Delayed another) {
		return task.compareTo(another);
	}

	@Override
	public void run() {
		outem.run();
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		// Returns false and does not cancel the wrapped task.
		return false;
	}

	@Override
	public boolean isCancelled() {
		return task.isCancelled();
	}

	@Override
	public boolean isDone() {
		return outem.isFinished();
	}

	@Override
	public V get() throws InterruptedException, ExecutionException {
		return (V)outem;
	}

	@Override
	public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
			TimeoutException {
		return (V)outem;
	}

	public Outem getOutem() {
		return outem;
	}

}
