/*
 * Tracks call count and total time of key generation per table and exposes them through a JMX
 * MBean registered on the platform MBean server when the class loads. regKeyGenCall adds to a
 * per-table pair of atomic counters created on first use, and it broadcasts each call as a message
 * when a receiver is listening. listKeyGenStats renders the counters sorted by total time, and
 * resetKeyGenStats drops them all.
 */
package br.com.meldaria.jape.core;

import br.com.meldaria.util.concurrent.LazyReference;

import com.meldaria.util.message.Message;
import com.meldaria.util.message.MessageBroadcaster;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

public class DatabaseStats extends StandardMBean implements DatabaseStatsMBean {
	private ConcurrentMap<String, LazyReference<KeyGenStats>> mKeyGenStats = new ConcurrentHashMap<String, LazyReference<KeyGenStats>>();
	
	private DatabaseStats() {
		super(DatabaseStatsMBean.class, false);
	}
	
	public void regKeyGenCall(final String tableName, long time) {
		LazyReference<KeyGenStats> inst = new LazyReference<KeyGenStats>(KeyGenStats.class) {
			@Override
			protected KeyGenStats create() throws Exception {
				KeyGenStats kgs = new KeyGenStats();
				kgs.tableName = tableName;
				return kgs;
			}
		};
		// putIfAbsent makes concurrent first calls for one table share a single stored wrapper.
		// The wrapper built by a losing call is discarded, and only the stored one's get() is
		// used.
		LazyReference<KeyGenStats> oldInst = mKeyGenStats.putIfAbsent(tableName, inst);
		if (oldInst!=null) {
			inst = oldInst;
		}
		KeyGenStats ks = inst.get();
		// The atomic counters let concurrent callers update the same table's stats without
		// locking.
		ks.calls.incrementAndGet();
		ks.totalTime.addAndGet(time);
		//o resto é delegado para os listeners, se houver
		if (MessageBroadcaster.getSingleton().hasReceivers("jape", "jdbc.statistics.keygen")) {
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("table", tableName);
			m.put("time", time);
			Message msg = new Message("jape", "jdbc.statistics.keygen", m, this);
			MessageBroadcaster.getSingleton().sendMessage(msg);
		}
	}
	
	private static DatabaseStats singleton;
	static {
		try {
			// A registration failure is only logged. The singleton is still assigned as long as
			// the constructor itself succeeded.
			singleton = new DatabaseStats();
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		    ObjectName oName = new ObjectName("DatabaseStats:type=General");
		    mbs.registerMBean(singleton, oName);
		}
		catch (Exception e) {
			e.printStackTrace();
			System.out.println("DatabaseStats failed mbean registry");
		}
	}
	
	public static DatabaseStats get() {
		return singleton;
	}
	
	private static class KeyGenStats {
		private AtomicLong calls = new AtomicLong(0);
		private AtomicLong totalTime = new AtomicLong(0);
		private String tableName;
	}

	@Override
	public String listKeyGenStats(String table) {
		// Sorts a snapshot of the current values, so entries added meanwhile do not affect this
		// listing.
		List<LazyReference<KeyGenStats>> l = new ArrayList<LazyReference<KeyGenStats>>(mKeyGenStats.values());
		Collections.sort(l, new Comparator<LazyReference<KeyGenStats>>() {
			@Override
			public int compare(LazyReference<KeyGenStats> o1, LazyReference<KeyGenStats> o2) {
				// o2 minus o1 orders entries by total time, largest first.
				return (int)(o2.get().totalTime.longValue()-o1.get().totalTime.longValue());
			}
		});
		StringBuffer buf = new StringBuffer();
		buf.append("TableName | calls | avg_time (ms)\n");
		for (LazyReference<KeyGenStats> ks : l) {
			// The average uses integer division, e.g. a total of 250 ms over 3 calls prints 83.
			buf.append(ks.get().tableName).append(" | ").append(ks.get().calls).append(" | ").append((ks.get().totalTime.longValue() / ks.get().calls.longValue())).append(" (ms)\n");
		}
		return buf.toString();
	}
	
	@Override
	public void resetKeyGenStats() {
		synchronized (mKeyGenStats) {
			mKeyGenStats.clear();
		}
	}

}
