/*
 * Runs service calls so that at most one call per non-blank ID executes at a time. One mutex
 * guards both the in-flight ID set and the result cache. The caller's doCall runs outside the
 * lock, between a check-in block that may wait or reuse a cached result and a check-out block that
 * publishes the outcome and wakes waiters. Results are kept for ten minutes after the call ends
 * and are purged lazily at the start of each serialized call.
 */
package br.com.meldaria.ws;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ServiceCallSerialization {
    private Object mutex = new Object();
    private Map<String, CallResult> results = new HashMap();
    private Set<String> callsOnExecution = new HashSet();

    private static final long DEZ_MINUTOS = 1000 * 60 * 10;

    public CallResult call(String callID, Caller caller, boolean waitForConcurrentCall) throws Exception {
        // A null or blank ID skips all bookkeeping: the call runs directly, with no cache, no
        // waiting and no wrapping of errors.
        if (callID == null || callID.trim().length() <= 0) {
            CallResult cr = new CallResult();
            cr.resultDoc = caller.doCall();
            return cr;
        }
        return serializeAndCall(callID, caller, waitForConcurrentCall);
    }

    private CallResult serializeAndCall(String callID, Caller caller, boolean waitForConcurrentCall)
            throws InterruptedException, Exception {
        synchronized (mutex) {
            try {
                cleanResultCache();
                CallResult cr = null;
                if (callsOnExecution.contains(callID)) {
                    // With waiting off, a second call for an ID that is already running fails at
                    // once.
                    if (!waitForConcurrentCall) throw new IllegalConcurrentCallsExeption();

                    // Waits at most ten minutes (600000 ms) for the running call to publish its
                    // result or to finish.
                    long waitUntil = System.currentTimeMillis() + DEZ_MINUTOS;
                    // The loop also ends when the running call finishes without caching, as
                    // happens when it was started with waiting off; this caller then finds no
                    // result and runs the call itself.
                    while (!results.containsKey(callID) && callsOnExecution.contains(callID)) {
                        if (System.currentTimeMillis() > waitUntil)
                                throw new IllegalStateException("ServiceCallSerialization.serializeAndCall timeout: "
                                        + callID);
                        mutex.wait(1000);
                    }
                }


                // A cached failure is rethrown, with its message only, to every later call with
                // the same ID until the entry expires.
                cr = results.get(callID);
                if (cr != null) {
                    if (cr.error) throw new IllegalStateException(cr.errorMessage);
                    return cr;
                }

                callsOnExecution.add(callID);
            } finally {
                mutex.notifyAll();
            }
        }

        CallResult cr = new CallResult();
        Throwable error = null;
        try {
            cr.resultDoc = caller.doCall();
        } catch (Throwable e) {
            error = e;
            cr.error = true;
            cr.errorMessage = e.getMessage();
        }
        cr.dateToExpire = System.currentTimeMillis() + DEZ_MINUTOS;

        synchronized (mutex) {
            callsOnExecution.remove(callID);
            // Only calls made with waiting on cache their outcome, so that callers waiting on the
            // same ID can pick it up.
            if (waitForConcurrentCall) results.put(callID, cr);
            mutex.notifyAll();
        }
        if (error != null) {
            IllegalStateException e = new IllegalStateException(error.getMessage());
            e.initCause(error);
            throw e;
        }
        return cr;
    }

    private void cleanResultCache() throws Exception {
        long now = System.currentTimeMillis();
        Iterator ite = results.entrySet().iterator();
        while (ite.hasNext()) {
            CallResult cr = ((Map.Entry<String, CallResult>) ite.next()).getValue();
            if (now >= cr.dateToExpire) ite.remove();
        }
    }

    public static interface Caller {
        ServiceResult doCall() throws Exception;
    }

    public static class IllegalConcurrentCallsExeption extends IllegalStateException {
    }

    public class CallResult {
        private long dateToExpire;

        private ServiceResult resultDoc;

        private boolean error;

        private String errorMessage;

        public ServiceResult getResultDocument() {
            return resultDoc;
        }
    }
}
