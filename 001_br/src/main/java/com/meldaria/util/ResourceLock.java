/*
 * Provides named locks keyed by resource id strings, with an optional cluster-wide lock layered on
 * top. Every getLock and getDistributedLock overload funnels into the four-argument getLock. That
 * method picks one of two modes fixed at class load: a striped mode that keeps one ReentrantLock
 * per id in a concurrent map, or a non-striped mode that records held ids in a synchronized map
 * and waits on its monitor. Callers pass the returned LockHandle to release when done. In striped
 * mode two daemon threads prune idle entries and interrupt threads the JVM reports as deadlocked.
 */
package com.meldaria.util;

import br.com.meldaria.cluster.ClusterException;
import br.com.meldaria.cluster.ClusterFactory;
import br.com.meldaria.cluster.ClusterLockResult;
import br.com.meldaria.util.concurrent.LazyReference;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class ResourceLock implements Serializable {
    /**
     * Set once in the static block from skw.use.striped.locks, defaulting to true, and consulted
     * on every call to choose the mode.
     */
    public static final boolean USE_STRIPED_LOCKS;
    /**
     * Non-striped mode: maps each held resource id to the LockHandle that took it. The map is also
     * the monitor that guards it and that waiters block on, and every removal calls notifyAll.
     */
    private static final Map lockedRes = new HashMap();
    /**
     * Striped mode: one LockEntry per resource id, wrapped in a LazyReference so putIfAbsent can
     * race with a cheap placeholder; the losing wrapper is dropped before get is ever called on
     * it.
     */
    private static final ConcurrentMap<String, LazyReference<LockEntry>> locks = new ConcurrentHashMap(64, 0.75F, 128);
    /**
     * Milliseconds an unlocked striped entry may go untouched before the cleaner removes it; the
     * default is 300000.
     */
    private static final long STALE_LOCK_MAX_AGE = Long.parseLong(System.getProperty("skw.stale.lock.max.age", "300000"));
    private static final long DEAD_LOCK_SCANNING_INTERVAL;
    /**
     * Half of STALE_LOCK_MAX_AGE. With the default the cleaner wakes every 150000 ms, so an idle
     * entry is removed roughly 300000 to 450000 ms after its last touch.
     */
    private static final long STALE_LOCK_CLEANER_INTERVAL;

    public static LockHandle getLock(String resourceId) {
        return getLock(resourceId, 0L, true, false);
    }

    /**
     * Builds the resource id from System.identityHashCode, so two distinct objects with equal
     * identity hashes share one lock. Unlike the other entry points it does not return null on
     * timeout but throws IllegalStateException. A timeout of 0 waits without limit.
     */
    public static LockHandle getLockOnObjectReference(Object o, long timeout) {
        if (o == null) {
            throw new NullPointerException("Null mutex on getLockOnObjectReference()");
        } else {
            LockHandle hnd = getLock("__objeticid:" + System.identityHashCode(o), timeout);
            if (hnd == null) {
                throw new IllegalStateException("Could not lock object in " + timeout + " ms.");
            } else {
                return hnd;
            }
        }
    }

    public static LockHandle getLock(String resourceId, boolean waitFor) {
        return getLock(resourceId, 0L, waitFor, false);
    }

    public static LockHandle getLock(String resourceId, long timeout) {
        return getLock(resourceId, timeout, true, false);
    }

    public static LockHandle getLock(String resourceId, long timeout, boolean waitFor) {
        return getLock(resourceId, timeout, waitFor, false);
    }

    /**
     * With waitFor false a single attempt is made. With waitFor true, a timeout of 0 or less waits
     * indefinitely, and a positive timeout in milliseconds returns null once it expires.
     * useDistributedLock is passed only to the striped path.
     */
    public static LockHandle getLock(String resourceId, long timeout, boolean waitFor, boolean useDistributedLock) {
        return USE_STRIPED_LOCKS ? getStripedLock(resourceId, timeout, waitFor, useDistributedLock) : getNonStripedLock(resourceId, timeout, waitFor);
    }

    /**
     * The lookup, the wait loop and the insert all run while holding the lockedRes monitor, so
     * testing an id and claiming it is one atomic step. Each wake re-tests the key against a
     * deadline fixed before the loop: for example, timeout 500 taken at t=1000 gives up on the
     * first wake after t=1500. InterruptedException from wait is rethrown as IllegalStateException
     * with the cause attached.
     */
    private static LockHandle getNonStripedLock(String resourceId, long timeout, boolean waitFor) {
        try {
            LockHandle lk = null;
            synchronized(lockedRes) {
                lk = (LockHandle)lockedRes.get(resourceId);
                // Re-entry by the holding thread gets a handle with isNew false, whose release is
                // a no-op, so the outer holder's map entry stays in place.
                if (lk != null && lk.owner != null && lk.owner.getId() == Thread.currentThread().getId()) {
                    lk = new LockHandle(resourceId);
                    lk.isNew = false;
                    return lk;
                }

                long doUntil = System.currentTimeMillis() + timeout;

                while(lockedRes.containsKey(resourceId)) {
                    if (!waitFor || timeout > 0L && System.currentTimeMillis() > doUntil) {
                        return null;
                    }

                    lockedRes.wait(timeout);
                }

                lk = new LockHandle(resourceId);
                lockedRes.put(resourceId, lk);
                return lk;
            }
        } catch (Exception e) {
            IllegalStateException error = new IllegalStateException(e.getMessage());
            error.initCause(e);
            throw error;
        }
    }

    public static LockHandle getDistributedLock(final String resourceId, long timeout, boolean waitFor) {
        return getLock(resourceId, timeout, waitFor, true);
    }

    public static LockHandle getDistributedLock(final String resourceId, long timeout) {
        return getLock(resourceId, timeout, true, true);
    }

    public static LockHandle getDistributedLock(final String resourceId, boolean waitFor) {
        return getLock(resourceId, 0L, waitFor, true);
    }

    public static LockHandle getDistributedLock(final String resourceId) {
        return getLock(resourceId, 0L, true, true);
    }

    /**
     * Each pass of the loop finds or creates the entry for the id, marks it touched, then locks
     * its ReentrantLock. The outer catch wraps any failure, including InterruptedException from
     * lockInterruptibly, in RuntimeException.
     */
    private static LockHandle getStripedLock(final String resourceId, long timeout, boolean waitFor, boolean useDistributedLock) {
        try {
            while(true) {
                LazyReference<LockEntry> entryRef = new LazyReference<LockEntry>(LockEntry.class) {
                    protected LockEntry create() throws Exception {
                        LockEntry le = new LockEntry();
                        le.lockKey = resourceId;
                        return le;
                    }
                };
                // putIfAbsent returns the wrapper another thread already stored; switching to it
                // keeps every caller for this id on the same entry and lock.
                LazyReference<LockEntry> existingRef = locks.putIfAbsent(resourceId, entryRef);
                if (existingRef != null) {
                    entryRef = existingRef;
                }

                LockEntry le = entryRef.get();
                // The lock is not acquired again here, so its hold count is unchanged. The handle
                // gets isNew false so its release neither unlocks nor touches the cluster lock.
                if (le.lockRef.isHeldByCurrentThread()) {
                    LockHandle lh = new LockHandle(resourceId, le.lockRef);
                    lh.isNew = false;
                    return lh;
                }

                // An invalidated entry was removed by the cleaner; retry with a fresh one
                synchronized(le) {
                    // This touch and the cleaner's re-check run under the same entry monitor.
                    // Either the touch lands first and the cleaner sees a fresh time, or the
                    // cleaner invalidates first. In that case this thread backs off 10 ms and
                    // loops to a new wrapper.
                    if (le.valid) {
                        le.lastTouchTime.set(System.currentTimeMillis());
                    } else {
                        Thread.sleep(10L);
                        continue;
                    }
                }

                // Non-waiting path: one tryLock. When a cluster is configured, the cluster lock is
                // requested with a 10 ms timeout whatever useDistributedLock says. If that fails,
                // the local lock is unlocked and null is returned.
                if (!waitFor) {
                    if (le.lockRef.tryLock()) {
                        try {
                            if (ClusterFactory.isClusterConfigured()) {
                                tryDistributedLock(resourceId, 10L);
                            }

                            return new LockHandle(resourceId, le.lockRef);
                        } catch (Exception e) {
                            e.printStackTrace();
                            le.lockRef.unlock();
                            return null;
                        }
                    }

                    return null;
                }

                // A timeout of 0 or less blocks until the lock is acquired but can be interrupted,
                // for example by the deadlock scanner. An expired positive timeout returns null,
                // after printing the current owner's stack when an owner is known.
                if (timeout <= 0L) {
                    le.lockRef.lockInterruptibly();
                } else if (!le.lockRef.tryLock(timeout, TimeUnit.MILLISECONDS)) {
                    SnkReentrantLock rl;
                    if (!(le.lockRef instanceof SnkReentrantLock)) {
                        return null;
                    }

                    rl = (SnkReentrantLock)le.lockRef;
                    Thread tOwner = rl.getThreadOwner();
                    if (tOwner != null) {
                        StackTraceElement[] ste = tOwner.getStackTrace();
                        StringBuffer stackBuf = new StringBuffer();

                        for(int i = 0; i < ste.length; ++i) {
                            stackBuf.append("\n").append(ste[i].toString());
                        }

                        System.out.println("****lock timeout " + resourceId);
                        System.out.println(tOwner.getName() + " id: " + tOwner.getId() + " state: " + tOwner.getState());
                        System.out.println(stackBuf.toString());
                        System.out.println("****");
                        return null;
                    }

                    return null;
                }

                LockHandle lh = new LockHandle(resourceId, le.lockRef);

                // Waiting path with the local lock already held: the cluster lock uses the same
                // timeout. On failure, release(false) drops only the local lock and null is
                // returned.
                try {
                    if (useDistributedLock && ClusterFactory.isClusterConfigured()) {
                        tryDistributedLock(resourceId, timeout);
                    }

                    return lh;
                } catch (Exception e) {
                    lh.release(false);
                    return null;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only CLUSTER_LOCK_FAILED counts as failure and becomes ClusterException; any other result is
     * treated as acquired.
     */
    private static void tryDistributedLock(String resourceId, long timeout) throws ClusterException {
        ClusterLockResult lockResult = ClusterFactory.getClientLock().lock(resourceId, timeout);
        if (lockResult == ClusterLockResult.CLUSTER_LOCK_FAILED) {
            throw new ClusterException("Não foi possível obter o lock distribuído para o resourceId: " + resourceId);
        }
    }

    /**
     * Non-striped mode only. Returns a new map whose keys are the ids held at copy time, with null
     * values. The notifyAll wakes waiters, which simply re-check their ids.
     */
    public static Map getLockedResourceskeys() {
        if (USE_STRIPED_LOCKS) {
            throw new RuntimeException("Operação não suportada para StripedLocks");
        } else {
            Map res = new HashMap();
            Map iterateMap = new HashMap();
            synchronized(lockedRes) {
                iterateMap.putAll(lockedRes);
                lockedRes.notifyAll();
            }

            Iterator iterator = iterateMap.keySet().iterator();

            while(iterator.hasNext()) {
                String key = (String)iterator.next();
                res.put(key, null);
            }

            return res;
        }
    }

    /**
     * In striped mode this is true only if the entry exists, is still valid and its lock is held
     * by some thread; it does not refresh lastTouchTime. In non-striped mode it is true if the id
     * is in lockedRes.
     */
    public static boolean isLocked(String resourceName) {
        if (USE_STRIPED_LOCKS) {
            LazyReference<LockEntry> lockLr = locks.get(resourceName);
            LockEntry le = null;
            return lockLr != null && (le = lockLr.get()).valid && le.lockRef.isLocked();
        } else {
            synchronized(lockedRes) {
                boolean containsKey;
                try {
                    containsKey = lockedRes.containsKey(resourceName);
                } finally {
                    lockedRes.notifyAll();
                }

                return containsKey;
            }
        }
    }

    /**
     * Non-striped mode only: returns the handle recorded for the id, or null when the id is not
     * held.
     */
    public static LockHandle getCurretLockHandle(String resourceName) {
        if (USE_STRIPED_LOCKS) {
            throw new RuntimeException("Operação não suportada para StripedLocks");
        } else {
            synchronized(lockedRes) {
                return (LockHandle)lockedRes.get(resourceName);
            }
        }
    }

    /**
     * Null-tolerant shortcut for LockHandle.release(), which also releases the cluster lock when
     * one is configured.
     */
    public static void release(LockHandle lk) {
        if (lk != null) {
            lk.release();
        }

    }

    static {
        // Static initialisers run in textual order, so STALE_LOCK_MAX_AGE is already parsed when
        // the cleaner interval is derived from it.
        DEAD_LOCK_SCANNING_INTERVAL = Long.parseLong(System.getProperty("skw.deadlock.scanning.interval", "10000"));
        STALE_LOCK_CLEANER_INTERVAL = STALE_LOCK_MAX_AGE / 2L;
        USE_STRIPED_LOCKS = Boolean.valueOf(System.getProperty("skw.use.striped.locks", "true"));
        if (USE_STRIPED_LOCKS) {
            // Both threads are daemons and so do not keep the JVM alive. They start only in
            // striped mode, the only mode that fills locks.
            Thread t = new Thread(new StaleLockCleaner(), "StaleLockCleaner task");
            t.setDaemon(true);
            t.start();
            Thread t2 = new Thread(new StripedLockDeadlockScanner(), "StripedLockDeadlockScanner task");
            t2.setDaemon(true);
            t2.start();
        }

    }

    /**
     * Each round snapshots the wrappers and removes entries that have been idle longer than
     * STALE_LOCK_MAX_AGE and are unlocked. The first test is an unsynchronized filter; it is
     * repeated under the entry monitor before valid is cleared and the key removed. Any exception,
     * including an interrupt during sleep, ends the thread.
     */
    public static class StaleLockCleaner implements Runnable {
        public void run() {
            try {
                while(!Thread.currentThread().isInterrupted()) {
                    Thread.sleep(ResourceLock.STALE_LOCK_CLEANER_INTERVAL);
                    // Iterating a copy lets other threads add and remove entries during the sweep.
                    Collection<LazyReference<LockEntry>> localCopy = new ArrayList(ResourceLock.locks.values());
                    long now = System.currentTimeMillis();
                    Iterator<LazyReference<LockEntry>> iterator = localCopy.iterator();

                    while(iterator.hasNext()) {
                        LazyReference<LockEntry> lle = iterator.next();
                        LockEntry le = lle.get();
                        if (le.lastTouchTime.get() + ResourceLock.STALE_LOCK_MAX_AGE < now && !le.lockRef.isLocked()) {
                            synchronized(le) {
                                if (le.lastTouchTime.get() + ResourceLock.STALE_LOCK_MAX_AGE < now && !le.lockRef.isLocked()) {
                                    le.valid = false;
                                    ResourceLock.locks.remove(le.lockKey);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Every DEAD_LOCK_SCANNING_INTERVAL ms, default 10000, it asks ThreadMXBean for threads
     * deadlocked on monitors or ownable synchronizers such as ReentrantLock. Each such thread
     * found in the root group's enumeration is interrupted. Errors in one pass are printed and the
     * loop continues.
     */
    public static class StripedLockDeadlockScanner implements Runnable {
        public void run() {
            try {
                ThreadGroup tGroup = Thread.currentThread().getThreadGroup();

                // Walk up to the root thread group
                ThreadGroup tGroupToUse;
                // Climbs parents until getParent returns null, leaving tGroupToUse at the root so
                // the recursive enumerate covers all groups.
                for(tGroupToUse = tGroup; (tGroup = tGroup.getParent()) != null; tGroupToUse = tGroup) {
                }

                ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

                while(!Thread.currentThread().isInterrupted()) {
                    try {
                        Thread.sleep(ResourceLock.DEAD_LOCK_SCANNING_INTERVAL);
                        long[] ids = threadMXBean.findDeadlockedThreads();
                        if (ids != null && ids.length > 0) {
                            System.out.println("[StripedLockDeadlockScanner] Deadlock encontrado. Enviando o sinal de interrupção para " + ids.length + " Threads...");
                            // Padded to 120% because activeCount is only an estimate and enumerate
                            // drops threads beyond the array length.
                            Thread[] threads = new Thread[(int)(tGroupToUse.activeCount() * 1.2D)];
                            tGroupToUse.enumerate(threads);
                            int interruptedThreads = 0;

                            for(long id : ids) {
                                for(Thread t : threads) {
                                    if (t.getId() == id) {
                                        t.interrupt();
                                        ++interruptedThreads;
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Per-id state in striped mode. lastTouchTime and valid are written under the entry's monitor
     * by both getStripedLock and the cleaner. Once valid is false, the entry is gone from the map
     * and callers move to a new one.
     */
    private static class LockEntry {
        AtomicLong lastTouchTime;
        ReentrantLock lockRef;
        boolean valid;
        private String lockKey;

        private LockEntry() {
            this.lastTouchTime = new AtomicLong(System.currentTimeMillis());
            this.lockRef = new SnkReentrantLock();
            this.valid = true;
        }
    }

    /**
     * Exposes ReentrantLock's protected getOwner so a timed-out waiter can report which thread
     * holds the lock.
     */
    private static class SnkReentrantLock extends ReentrantLock {
        private SnkReentrantLock() {
        }

        public Thread getThreadOwner() {
            return this.getOwner();
        }
    }

    /**
     * Proof of acquisition handed to callers. isNew false marks a re-entrant handle whose release
     * does nothing.
     */
    public static class LockHandle implements Serializable {
        String resourceId;
        String callerStackTrace;
        Exception exceptionOnCallerContext;
        Map<String, Object> properties;
        ReentrantLock stripedLock;
        boolean isNew = true;
        /**
         * Set to the creating thread; non-striped re-entry detection compares its id with the
         * caller's.
         */
        Thread owner;

        LockHandle(String resourceId) {
            this(resourceId, null);
        }

        public boolean isNew() {
            return this.isNew;
        }

        public Thread getOwner() {
            return this.owner;
        }

        /**
         * Applies to striped handles, the only ones that carry a lock.
         */
        public boolean isHoldByThisThread() {
            return this.stripedLock.isHeldByCurrentThread();
        }

        LockHandle(String resourceId, ReentrantLock stripedLock) {
            this.resourceId = resourceId;
            this.stripedLock = stripedLock;
            // Never thrown; it records the acquiring stack, which is rendered to text only when
            // toString is first called.
            this.exceptionOnCallerContext = new Exception();
            this.owner = Thread.currentThread();
        }

        public void release() {
            this.release(true);
        }

        /**
         * A striped handle unlocks its ReentrantLock, which must happen on the thread that
         * acquired it. It then releases the cluster lock if one is configured and requested. A
         * non-striped handle removes its id and wakes all waiters.
         */
        public void release(boolean isReleaseFromCluster) {
            if (this.stripedLock != null && this.isNew) {
                this.stripedLock.unlock();
                if (ClusterFactory.isClusterConfigured() && isReleaseFromCluster) {
                    ClusterFactory.getClientLock().release(this.resourceId);
                }
            } else if (this.isNew) {
                synchronized(ResourceLock.lockedRes) {
                    ResourceLock.lockedRes.remove(this.resourceId);
                    ResourceLock.lockedRes.notifyAll();
                }
            }

        }

        public String toString() {
            // Caches the rendered stack so later calls reuse it.
            if (this.callerStackTrace == null) {
                ByteArrayOutputStream bout = new ByteArrayOutputStream(512);
                PrintStream ps = new PrintStream(bout);
                this.exceptionOnCallerContext.printStackTrace(ps);
                ps.flush();
                this.callerStackTrace = bout.toString();
            }

            StringBuffer buf = new StringBuffer();
            buf.append("ResourceLock id = ").append(this.resourceId).append("\nCalling Stack:\n").append(this.callerStackTrace);
            return buf.toString();
        }

        /**
         * The map is created on the first put; until then getProperty returns null.
         */
        public void putProperty(String name, Object value) {
            if (this.properties == null) {
                this.properties = new HashMap();
            }

            this.properties.put(name, value);
        }

        public Object getProperty(String name) {
            return this.properties == null ? null : this.properties.get(name);
        }
    }
}
