/*
 * Tracks one conversation between the thread running it and HTTP polling requests. It holds a
 * status and exit code, a published map of state data with a change timestamp, and two mailboxes
 * of named signals. The state map and each mailbox are separate monitors: writers put entries and
 * call notifyAll, while readers loop on 200 ms waits until an entry, a newer timestamp, a status
 * change or a timeout ends the wait. State is edited on a StateData copy and published whole by
 * save, and the thread that constructs the handler becomes its owner.
 */
package br.com.meldaria.ws.conversation;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ConversationHandler {

	/**
	 * RUNNING lasts until terminate or forceTerminate sets TERMINATED; REMOVED is set by the
	 * manager when a new conversation replaces this one under the same id.
	 */
	public static interface Status {
		public static final int RUNNING = 0;
		public static final int TERMINATED = 1;
		public static final int REMOVED = 2;
	}

	private AtomicInteger status = new AtomicInteger(Status.RUNNING);
	private long creationTime = System.currentTimeMillis();
	/**
	 * Set only by terminate; it stays 0 otherwise.
	 */
	private long endTime;
	/**
	 * Stays -1 until terminate or setExitStatus sets it.
	 */
	private AtomicInteger exitCode = new AtomicInteger(-1);
	private Map<String, Object> stateData = new HashMap<String, Object>();
	/**
	 * Millisecond time of the last save, or 0 after resetState; waitForStateUpdate compares
	 * against it to detect a change.
	 */
	private long stateDataChangeTimestamp;

	/**
	 * Keyed by signal name, so a second signal with the same name replaces one that has not been
	 * consumed yet.
	 */
	private Map<String, ConversationSignal> clientSignals = new HashMap<String, ConversationSignal>();
	private Map<String, ConversationSignal> serviceSignals = new HashMap<String, ConversationSignal>();

	/**
	 * Captured at construction, so the handler has to be built on the thread that runs the
	 * conversation for sigKill to reach it.
	 */
	private String threadName = Thread.currentThread().getName();
	private Thread ownerThread = Thread.currentThread();
	
	/**
	 * Private working copy of the state; edits stay invisible to readers until save publishes
	 * them.
	 */
	public class StateData {

		Map<String, Object> data = new HashMap<String, Object>();
		/**
		 * Timestamp of the published data at the moment this copy was taken.
		 */
		long currentUpdateTimestamp;

		private StateData() {
		}

		public void set(String name, Object value) {
			data.put(name, value);
		}

		public Object get(String name) {
			return data.get(name);
		}

		/**
		 * Returns the copy's own map, so changes made through it are included in the next save.
		 */
		public Map<String, Object> getAll() {
			return data;
		}

		/**
		 * Replaces the shared map instead of merging, so keys dropped from the copy disappear; the
		 * new timestamp plus notifyAll wakes waitForStateUpdate.
		 */
		public void save() {
			synchronized (stateData) {
				stateData.clear();
				stateData.putAll(data);
				stateDataChangeTimestamp = System.currentTimeMillis();
				stateData.notifyAll();
			}
		}

	}

	/**
	 * Copying under the lock keeps the data and its timestamp a consistent pair.
	 */
	public StateData getStateData() {
		StateData sd;
		synchronized (stateData) {
			sd = new StateData();
			sd.data.putAll(stateData);
			sd.currentUpdateTimestamp = stateDataChangeTimestamp;
		}
		return sd;
	}

	/**
	 * Only TERMINATED throws; a REMOVED handler passes.
	 */
	public void checkTerminated() {
		if (status.get() == Status.TERMINATED) {
			throw new TerminatedException();
		}
	}
	
	String getOwnerThread() {
		return this.threadName;
	}
	
	/**
	 * With the timestamp back at 0, any waiter passing 0 or more blocks until the next save.
	 */
	void resetState() {
		synchronized (stateData) {
			stateData.clear();
			stateDataChangeTimestamp = 0;
		}
	}

	void setExitStatus(int s) {
		this.exitCode.set(s);
	}

	int getStatus() {
		return status.get();
	}

	/**
	 * Unlike terminate, this leaves the exit code and endTime unchanged.
	 */
	void forceTerminate() {
		status.set(Status.TERMINATED);
	}

	public void terminate(int iExitCode) {
		this.exitCode.set(iExitCode);
		this.status.set(Status.TERMINATED);
		this.endTime = System.currentTimeMillis();
	}

	void setStatus(int iStatus) {
		this.status.set(iStatus);
	}

	long getCreationTime() {
		return creationTime;
	}

	long getEndTime() {
		return endTime;
	}

	int getExitCode() {
		return exitCode.get();
	}

	/**
	 * Feeds the mailbox that aceptSignalFromService reads.
	 */
	@SuppressWarnings("unchecked")
	public void sendClientSignal(ConversationSignal sig) {
		synchronized (serviceSignals) {
			serviceSignals.put(sig.getName(), sig);
			serviceSignals.notifyAll();
		}
	}

	/**
	 * Feeds the mailbox that aceptSignalFromClient reads.
	 */
	@SuppressWarnings("unchecked")
	void sendServiceSignal(ConversationSignal sig) {
		synchronized (clientSignals) {
			clientSignals.put(sig.getName(), sig);
			clientSignals.notifyAll();
		}
	}

	/**
	 * signalName may list several names separated by commas; the first one queued, in listed
	 * order, is removed and returned, e.g. "ok, cancel" with only cancel queued returns cancel.
	 * Returns null once status leaves RUNNING or after timeout ms; a timeout of 0 or less waits
	 * without limit, and an interrupt becomes IllegalStateException.
	 */
	ConversationSignal aceptSignalFromService(String signalName, long timeout) {
		try {
			synchronized (serviceSignals) {
				ConversationSignal sig = null;
				long start = System.currentTimeMillis();
				String[] sigNames = signalName.split(",");
				while (sig == null) {
					if (getStatus() != Status.RUNNING) {
						return null;
					}
					for (String sigItem:sigNames) {
						sig = serviceSignals.remove(sigItem.trim());
						if (sig != null) break;
					}
					if (sig == null) {
						if (timeout > 0 && (System.currentTimeMillis() - start) > timeout) {
							return null;
						}
						serviceSignals.wait(200);
					}
				}
				return sig;
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Same matching and timeout rules, but with no status check, so only a timeout ends the wait
	 * early.
	 */
	public ConversationSignal aceptSignalFromClient(String signalName, long timeout) {
		try {
			synchronized (clientSignals) {
				ConversationSignal sig = null;
				long start = System.currentTimeMillis();
				String[] sigNames = signalName.split(",");
				while (sig == null) {
					for (String sigItem:sigNames) {
						sig = clientSignals.remove(sigItem.trim());
						if (sig != null) break;
					}
					if (sig == null) {
						if (timeout > 0 && (System.currentTimeMillis() - start) > timeout) {
							return null;
						}
						clientSignals.wait(200);
					}
				}
				return sig;
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Interrupts the owner thread only while RUNNING; whether it actually stops depends on how
	 * that thread reacts.
	 */
	void sigKill() {
		if (status.get() == Status.RUNNING) {
			ownerThread.interrupt();
		}
	}
	
	/**
	 * True at once if a save is newer than lastUpdateTimestamp; otherwise it polls every 200 ms
	 * until a newer save (true) or timeout ms pass (false), with 0 or less meaning no limit.
	 */
	boolean waitForStateUpdate(long lastUpdateTimestamp, long timeout) {
		try {
			synchronized (stateData) {
				if (stateDataChangeTimestamp > lastUpdateTimestamp) {
					return true;
				}
				long start = System.currentTimeMillis();
				while (stateDataChangeTimestamp <= lastUpdateTimestamp) {
					if (timeout > 0 && (System.currentTimeMillis() - start) > timeout) {
						return false;
					}
					stateData.wait(200);	
				}
				return true;
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
