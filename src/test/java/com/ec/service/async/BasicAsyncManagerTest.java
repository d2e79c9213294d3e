/*
 * Checks that BasicAsyncManager runs each submitted Runnable exactly once when jobs outnumber the
 * pool, and that surplus pool threads end once work stops. runBatch submits jobs that each count
 * their own runs and release a latch. The second test blocks ten jobs on a shared latch to hold
 * ten threads busy, then watches their thread group shrink.
 */
package com.ec.service.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class BasicAsyncManagerTest {

	private static void runBatch(BasicAsyncManager manager, int jobs) throws Exception {
		final CountDownLatch done = new CountDownLatch(jobs);
		final ConcurrentHashMap<Integer, AtomicInteger> runs = new ConcurrentHashMap<Integer, AtomicInteger>();
		for (int i = 0; i < jobs; i++) {
			final int job = i;
			runs.put(job, new AtomicInteger());
			manager.asyncRequest(new Runnable() {
				public void run() {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
					}
					runs.get(job).incrementAndGet();
					done.countDown();
				}
			});
		}
		assertTrue(done.await(20, TimeUnit.SECONDS));
		// Gives any job that ran twice time to bump its counter again before every count is
		// checked to be exactly 1.
		Thread.sleep(100);
		for (AtomicInteger count : runs.values())
			assertEquals(1, count.get());
	}

	@Test
	public void queuesWhatThePoolCannotTakeAndRunsEveryJobOnce() throws Exception {
		BasicAsyncManager manager = new BasicAsyncManager();
		manager.setPoolSize(2);
		runBatch(manager, 10);
		// the queue thread ended with the first batch; a second one needs a queue again
		runBatch(manager, 6);
	}

	@Test
	public void aThreadThePoolDropsEnds() throws Exception {
		BasicAsyncManager manager = new BasicAsyncManager();
		manager.setPoolSize(10);
		final CountDownLatch started = new CountDownLatch(10);
		final CountDownLatch release = new CountDownLatch(1);
		// A one-element array lets the anonymous Runnable hand its thread group back, since a
		// captured local must be final.
		final ThreadGroup[] group = new ThreadGroup[1];
		for (int i = 0; i < 10; i++) {
			manager.asyncRequest(new Runnable() {
				public void run() {
					group[0] = Thread.currentThread().getThreadGroup();
					started.countDown();
					try {
						release.await();
					} catch (InterruptedException e) {
					}
				}
			});
		}
		assertTrue(started.await(20, TimeUnit.SECONDS));
		release.countDown();
		// the pool keeps 8 idle threads and drops the other two
		for (int i = 0; i < 50 && group[0].activeCount() > 8; i++)
			Thread.sleep(100);
		// The loop above polls at most 50 times at 100 ms, so threads have about five seconds to
		// end before this check.
		assertEquals(8, group[0].activeCount());
	}
}
