package com.meldaria.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ResourceLockTest {

	private static <T> T inOtherThread(java.util.function.Supplier<T> s) throws Exception {
		return CompletableFuture.supplyAsync(s).get(5, TimeUnit.SECONDS);
	}

	@Test
	void lockIsExclusiveAcrossThreadsAndReentrantInOne() throws Exception {
		ResourceLock.LockHandle outer = ResourceLock.getLock("res-1");
		ResourceLock.LockHandle inner = ResourceLock.getLock("res-1", 10);
		assertFalse(inner.isNew());
		ResourceLock.release(inner);
		assertTrue(ResourceLock.isLocked("res-1"));
		assertNull(inOtherThread(() -> ResourceLock.getLock("res-1", false)));
		assertNull(inOtherThread(() -> ResourceLock.getLock("res-1", 50L)));
		Object mutex = new Object();
		ResourceLock.LockHandle onObject = ResourceLock.getLockOnObjectReference(mutex, 10);
		assertThrows(Exception.class, () -> inOtherThread(() -> ResourceLock.getLockOnObjectReference(mutex, 20)));
		ResourceLock.release(onObject);
		ResourceLock.release(outer);
		assertFalse(ResourceLock.isLocked("res-1"));
		ResourceLock.LockHandle other = inOtherThread(() -> ResourceLock.getLock("res-1", false));
		assertNotNull(other);
		assertTrue(ResourceLock.isLocked("res-1"));
	}

	@Test
	void mutualExclusionWaitsForTheOtherKey() throws Exception {
		MutualExclusion.Handle a = MutualExclusion.registryAndWait("a", "none");
		CompletableFuture<MutualExclusion.Handle> b = CompletableFuture.supplyAsync(() -> {
			try {
				return MutualExclusion.registryAndWait("b", "a");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		Thread.sleep(200);
		assertFalse(b.isDone());
		MutualExclusion.close(a);
		MutualExclusion.close(b.get(5, TimeUnit.SECONDS));
		assertThrows(IllegalStateException.class, () -> MutualExclusion.close(a));
	}
}
