/*
 * Collects the names of tables reported as modified and posts them as one cluster event every ten
 * seconds from a single daemon thread. putTable records a name only when a cluster is configured.
 * The loop takes a snapshot of the shared synchronized map and empties it, then sends the names
 * joined by semicolons as the argument of an inMemoryDataSet event. The thread starts when the
 * class loads; endTask interrupts it, and startTask can start a new one.
 */
package br.com.meldaria.jape.util;

import br.com.meldaria.cluster.ClusterFactory;
import br.com.meldaria.cluster.Event;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class ClusterLastModificationManager {

	public static class LastModInfo {
		long lastSync;
		long lastModification;

		public LastModInfo() {
			lastModification = System.currentTimeMillis();
			lastSync = System.currentTimeMillis();
		}
	}

	private final static Map<String, LastModInfo> LASTMOD_BY_TABLENAME = Collections
			.synchronizedMap(new HashMap<String, ClusterLastModificationManager.LastModInfo>());
	private static ClusterLastModificationManager instance = new ClusterLastModificationManager();

	private static class LastModifiedTask implements Runnable {

		private static final long TIME_TO_SLEEP = 10000L;

		@Override
		public void run() {
			try {
				while (!Thread.currentThread().isInterrupted()) {
					Thread.sleep(TIME_TO_SLEEP);

					// An empty map skips the post, so nothing is sent for an interval with no
					// reports.
					if (LASTMOD_BY_TABLENAME.isEmpty())
						continue;

					// Copying and then clearing means each post covers the names reported since
					// the previous round; a table reported again later is sent again in a later
					// round.
					Map<String, LastModInfo> workCopy = new HashMap<String, LastModInfo>(LASTMOD_BY_TABLENAME);
					LASTMOD_BY_TABLENAME.clear();

					Iterator<Entry<String, LastModInfo>> it = workCopy.entrySet().iterator();
					StringBuilder buff = new StringBuilder();
					while (it.hasNext()) {
						Map.Entry<String, ClusterLastModificationManager.LastModInfo> entry = it.next();
						String tableName = entry.getKey();
						// Puts no separator before the first name, so tables A and B give "A;B";
						// the order follows the HashMap copy, not the order of the reports.
						buff.append(buff.toString().isEmpty() ? tableName : ";".concat(tableName));
					}

					try {
						Event
						.build()
						.setAction("inMemoryDataSet")
						.putParam("method", "tableWasModifiedAsList")
						.putParam("methodArg", buff.toString())
						.post()
						;
					} catch (RuntimeException e) {
						// A failed post is only printed and the loop goes on; its names are not
						// put back in the map.
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				// The interrupt from endTask, or any failure outside the post, ends the loop and the
				// thread for good; only a new startTask restarts it.
				e.printStackTrace();
				return;
			}
		}
	}

	private static LastModifiedTask task;
	private static Thread thread;

	static {
		startTask();
	}

	static
	public void startTask() {
		// A second call while task is set starts no second thread; endTask clears task so that a
		// restart is possible.
		if (task == null) {
			task = new LastModifiedTask();
			thread = new Thread(task, "Cluster Last Modification Manager");
			thread.setDaemon(true);
			thread.start();
		}
	}

	static public void endTask() {
		task = null;
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
	}

	private ClusterLastModificationManager() {
		;
	}

	public static ClusterLastModificationManager getInstance() {
		return instance;
	}

	public static void putTable(String tableName, long lastModified) {
		if (!ClusterFactory.isClusterConfigured())
			return;

		LastModInfo lmi = LASTMOD_BY_TABLENAME.get(tableName);
		// The first report of a table stores a new entry stamped with the current time rather than
		// lastModified; later reports of that table overwrite lastModification.
		if (lmi == null)
			LASTMOD_BY_TABLENAME.put(tableName, new LastModInfo());
		else
			lmi.lastModification = lastModified;
	}
}
