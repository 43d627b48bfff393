/*
 * A named pool of a fixed number of worker threads with an unbounded FIFO queue: with one thread,
 * tasks run one at a time in submit order. Every create call gives a new pool; destroy shuts it
 * down (queued tasks still run), and tasks handed in after that are logged and dropped.
 */
package com.lge.lib.util;

import com.lge.lib.util.log.Logger;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPool {
	private final String mName;
	private final ThreadPoolExecutor mExecutor;

	private ThreadPool(final String name, int nThreads) {
		mName = name;
		final AtomicInteger count = new AtomicInteger();
		ThreadFactory factory = new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				return new Thread(r, name + "-" + count.incrementAndGet());
			}
		};
		mExecutor = new ThreadPoolExecutor(nThreads, nThreads, 0L, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(), factory);
	}

	public static ThreadPool create(String name, int nThreads) {
		return new ThreadPool(name, nThreads > 0 ? nThreads : 1);
	}

	public void runOnWorkerThread(Runnable task) {
		try {
			mExecutor.execute(task);
		} catch (RejectedExecutionException e) {
			Logger.W("[%s] task dropped, pool is destroyed", mName);
		}
	}

	public void destroy() {
		mExecutor.shutdown();
	}
}
