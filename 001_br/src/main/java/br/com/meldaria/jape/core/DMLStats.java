/*
 * Collects per-table statistics on SQL write statements and stored-procedure calls, and
 * periodically appends them to per-user log files. Callers queue each executed statement through
 * registryDMLActivity. A daemon Processor thread takes items off the queue, classifies each by
 * regex as insert, update, delete or call, and adds its count, elapsed time and modified rows to a
 * shared map keyed by user, table, type and time window. A second daemon thread waits on that map,
 * swaps out its contents, writes one CSV line per key and reports modified tables to
 * InMemoryDataSet. Both threads start when the class is loaded.
 */
package br.com.meldaria.jape.core;

import br.com.meldaria.jape.util.InMemoryDataSet;

import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DMLStats {
	
	/**
	 * The FROM keyword is optional here, so both "DELETE FROM t" and "DELETE t" capture t as group
	 * 1.
	 */
	private static Pattern DELETE_REGEX = Pattern.compile("DELETE\\s+(?:FROM\\s+)*(\\b\\w+\\b)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
	private static Pattern INSERT_REGEX = Pattern.compile("INSERT\\s+INTO\\s+(\\b\\w+\\b)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
	private static Pattern UPDATE_REGEX = Pattern.compile("UPDATE\\s+(\\b\\w+\\b)\\s+SET", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
	/**
	 * Matches JDBC escape syntax such as "{call pkg.proc(?)}", where group 1 is the procedure name
	 * with at most one dotted qualifier, here "pkg.proc".
	 */
	private static Pattern STP_CALL_REGEX = Pattern.compile("\\{\\s*call\\s+((\\b\\w+\\b)(\\.\\b\\w+\\b){0,1}).*\\}", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
	
	private static final BlockingQueue<DMLActivity> queue = new LinkedBlockingQueue<DMLStats.DMLActivity>();
	/**
	 * Width of each aggregation bucket in milliseconds; it can be overridden through the system
	 * property.
	 */
	private static final long TIME_WINDOW = Long.parseLong(System.getProperty("jape.dml.stats.timewindow", "600000")); //10 min
	private static final long STATS_FLUSH_INTERVAL = Long.parseLong(System.getProperty("jape.dml.stats.flush.interval", "60000"));
	/**
	 * Guarded by synchronizing on the map itself, which is also the monitor the Processor uses to
	 * wake the writer.
	 */
	private static final Map<StatsKey, Stats> mStats = new HashMap<DMLStats.StatsKey, Stats>();
	
	private static File dumpBaseFolder;
	/**
	 * Set by the Processor each time it takes an item; it stays 0 until the first item is taken.
	 */
	private static AtomicLong lastProcessTime = new AtomicLong(0);
	
	private static class DMLActivity {
		private String dbUser;
		private String dml;
		private long elapsedTime;
		private long time;
		private long modifiedRecords;
	}
	
	static {
		// The folder is the server log dir if set, otherwise the user's home, otherwise an empty
		// parent path.
		String path = StringUtils.getEmptyAsNull(System.getProperty("jboss.server.log.dir"));
		if (path==null) {
			path = StringUtils.getEmptyAsNull(System.getProperty("user.home"));
		}
		if (path==null) {
			path = "";
		}
		dumpBaseFolder = new File(path, "dml_stats");
		if (!dumpBaseFolder.exists()) {
			dumpBaseFolder.mkdirs();
		}
		Thread t = new Thread(new Processor(), "DMLStats.Processor");
		t.setDaemon(true);
		t.start();
		t = new Thread(new StatsWritter(), "DMLStats.Writter");
		t.setDaemon(true);
		t.start();
	}
	
	/**
	 * Registra a chamada
	 * @param dbUser
	 * @param dml
	 * @param elapsedTime
	 * @param time
	 * @param result
	 */
	public static void registryDMLActivity(String dbUser, String dml, long elapsedTime, long time, Object result) {
		long lastTime = lastProcessTime.get();
		// When the processor has taken nothing for 10 s and items are still waiting, new activity
		// is dropped so the queue does not keep growing while the processor is stalled.
		if (lastTime>0 && !queue.isEmpty() && System.currentTimeMillis() >= lastTime + 10000) { //se o processador estiver fora de serviço há mais de 10s.
			return;
		}
		DMLActivity act = new DMLActivity();
		act.dbUser = dbUser;
		act.dml = dml;
		act.elapsedTime = elapsedTime;
		act.time = time;
		// A Number is taken as the row count. An int[] is treated as a batch result and only
		// positive entries are summed, e.g. {3, -2, 1} gives 4.
		if (result!=null) {
			if (result instanceof Number) {
				act.modifiedRecords = ((Number)result).longValue();
			}
			else if (result instanceof int[]) {
				int[] v = (int[])result;
				for (int i : v) {
					if (i>0) {
						act.modifiedRecords+=i;
					}
				}
			}
		}
		queue.add(act);
	}
	
	private static class Processor implements Runnable {
		@Override
		public void run() {
			try {
				while (!Thread.currentThread().isInterrupted()) {
					// take() blocks until an item arrives. Interrupting the thread makes it throw,
					// which ends the loop through the catch below.
					DMLActivity act = queue.take();
					lastProcessTime.set(System.currentTimeMillis());
					if (act!=null) {
						process(act);
					}
					Thread.yield();
				}
			}
			catch (Exception e) {
				System.out.println("DMLStats terminated");
			}
		}
		/**
		 * Processa a chamada e registra na memória
		 * @param act
		 */
		private void process(DMLActivity act) {
			//loga INSERT, UPDATE, DELETE e chamadas de procedure
			Matcher m = UPDATE_REGEX.matcher(act.dml);
			// Floors the timestamp to the start of its window, e.g. 1234567 with 600000 gives
			// 1200000.
			long timeWindow = act.time/TIME_WINDOW * TIME_WINDOW;
			int type = -1;
			String table = null;
			// UPDATE is checked first, then INSERT, DELETE and call, and the first match wins. The
			// type codes are 0 insert, 1 update, 2 delete, 3 call.
			if (m.find()) {
				table = m.group(1).toUpperCase();
				type = 1;
			}
			else if ((m = INSERT_REGEX.matcher(act.dml)).find()) {
				table = m.group(1).toUpperCase();
				type = 0;
			}
			else if ((m = DELETE_REGEX.matcher(act.dml)).find()) {
				table = m.group(1).toUpperCase();
				type = 2;
			}
			else if ((m = STP_CALL_REGEX.matcher(act.dml)).find()) {
				table = m.group(1).toUpperCase();
				type = 3;
			}
			// Statements that match none of the patterns, such as SELECTs, are not recorded.
			if (type>-1) {
				StatsKey key = StatsKey.build(act.dbUser, table, type, timeWindow);
				synchronized (mStats) {
					Stats s;
					if ((s = mStats.get(key))==null) {
						mStats.put(key, s = new Stats());
					}
					s.qty++;
					s.totalTime+=act.elapsedTime;
					s.records+=act.modifiedRecords;
					mStats.notifyAll();
				}
			}
		}
	}
	
	private static class StatsWritter implements Runnable {
		@Override
		public void run() {
			try {
				while (!Thread.currentThread().isInterrupted()) {
					Collection<Map.Entry<StatsKey, Stats>> items = null;
					synchronized (mStats) {
						// The loop re-checks emptiness after each wakeup, so spurious or early
						// notifications just wait again.
						while (mStats.isEmpty()) {
							mStats.wait();
						}
						// Entries are copied and the map is cleared under the lock. Later activity
						// therefore starts fresh Stats objects, and the file writes happen outside
						// the lock.
						items = new ArrayList<Map.Entry<StatsKey,Stats>>(mStats.entrySet());
						mStats.clear();
					}
					if (items!=null) {
						// The file date is the date of writing, not the date of the window, so one
						// key can appear in several lines across passes.
						String sDate = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
						Map<String, RandomAccessFile> dumpFileByDBUserName = new HashMap<String, RandomAccessFile>();
						for (Map.Entry<StatsKey, Stats> item : items) {
							try {
								StatsKey key = item.getKey();
								// There is one file per database user per day, and its handle is
								// reused for all entries in this pass.
								String fKey = key.dbUser+"_dmlstats_"+sDate+".log";
								RandomAccessFile raf = dumpFileByDBUserName.get(fKey);
								if (raf==null) {
									raf = prepareFileToWrite(fKey);
									dumpFileByDBUserName.put(fKey, raf);
								}
								Stats stats = item.getValue();
								StringBuffer buf = new StringBuffer();
								// CSV columns are table, window start, type, count, total elapsed
								// time and records.
								buf
									.append(key.tableName).append(',')
									.append(key.timeWindow).append(',')
									.append(key.type).append(',')
									.append(stats.qty).append(',')
									.append(stats.totalTime).append(',')
									.append(stats.records).append('\n');
								// "0-1-2" contains the digits 0, 1 and 2, so inserts, updates and
								// deletes trigger the notification and procedure calls (type 3) do
								// not.
								if ("0-1-2".indexOf(String.valueOf(key.type))>-1) {
									//notifica a alteração para o gerenciador de dados cacheados
									InMemoryDataSet.tableWasModified(key.tableName);
								}
								// writeBytes keeps only the low byte of each char.
								raf.writeBytes(buf.toString());
							}
							catch (Exception e) {
							}
							finally {
								Thread.yield();
							}
						}
						for (RandomAccessFile raf : dumpFileByDBUserName.values()) {
							try {
								raf.close();
							}
							catch (Exception e) { }
						}
					}
					// Sleeping between passes lets activity accumulate so each pass writes larger
					// batches.
					Thread.sleep(STATS_FLUSH_INTERVAL);
				}
			}
			catch (Exception e) {
				System.out.println("DML StatsWritter terminated");
				e.printStackTrace();
			}
		}
		private RandomAccessFile prepareFileToWrite(String fName) throws Exception {
			File f = new File(dumpBaseFolder, fName);
			if (!f.exists()) {
				f.createNewFile();
			}
			RandomAccessFile raf = new RandomAccessFile(f, "rw");
	        // Seeking to the end makes each pass append after the earlier lines.
	        raf.seek( raf.length() );
	        return raf;
		}
	}
	
	private static class Stats {
		long qty =  0;
		long records = 0;
		long totalTime =  0;
	}
	
	private static class StatsKey {
		private String dbUser;
		private String tableName;
		private int type;
		private long timeWindow;
		private String key;
		
		public static StatsKey build(String dbUser, String tableName, int type, long timeWindow) {
			StatsKey r = new StatsKey();
			r.dbUser = dbUser;
			r.tableName = tableName;
			r.type = type;
			r.timeWindow = timeWindow;
			// This combined string alone drives hashCode and equals, so two keys are equal when
			// all four fields render the same.
			r.key = dbUser+":"+tableName+":"+type+":"+timeWindow;
			return r;
		}
		
		@Override
		public int hashCode() {
			return this.key.hashCode();
		}
		
		@Override
		public boolean equals(Object other) {
			return ((StatsKey)other).key.equals(this.key);
		}
	}
}
