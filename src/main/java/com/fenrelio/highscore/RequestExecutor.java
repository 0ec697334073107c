/*
 * Single-worker executor that counts work for HighScoreService. execute raises pendingRequests
 * before queueing a task and afterExecute lowers it when the task ends, both under the service's
 * lock, which readers of the counter also take.
 */
package com.fenrelio.highscore;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the service's requests one at a time, keeping its pendingRequests at the number queued or
 * running. The thread ends after a minute without requests.
 */
public final class RequestExecutor extends ThreadPoolExecutor {

	private final HighScoreService service;

	public RequestExecutor(HighScoreService service) {
		// Core size 0 with an unbounded queue: one worker starts when work arrives, later tasks
		// wait in the queue, and the maximum of 1 is never exceeded.
		super(0, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		this.service = service;
	}

	@Override
	public void execute(Runnable request) {
		synchronized (service) {
			// Counted before queueing, so a task is never seen running while the counter has not
			// yet included it.
			service.pendingRequests++;
		}
		super.execute(request);
	}

	@Override
	protected void afterExecute(Runnable request, Throwable t) {
		synchronized (service) {
			// afterExecute also runs when the task throws, so failed requests are taken off the
			// count too.
			service.pendingRequests--;
		}
	}
}
