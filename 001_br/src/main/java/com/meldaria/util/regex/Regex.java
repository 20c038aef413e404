/*
 * Compiles a pattern with either java.util.regex or re2j and hands out matchers whose slow calls
 * pass through one shared watchdog. compile picks the engine, translates flags for re2j and keeps
 * exactly one compiled pattern, and matcher wraps that engine's matcher together with the static
 * monitor. Each monitored call registers under its thread for as long as it runs. A daemon thread
 * started at class load scans those entries, reports a call once with its stack past the dump
 * limit, and drops the entry past the run limit.
 */
package com.meldaria.util.regex;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Regex {
	public static final String KEYPROP_REGEX_IMPL = "meldaria.regex.implementacao";
	public static final String IMPL_JAVA = "java.util.regex";
	public static final String IMPL_RE2J = "com.google.re2j";
	private static RegexMonitorRunnable regexMonitor = new RegexMonitorRunnable();
	
	private String regex;
	private String impl;
	private int flags;
	private Pattern pRe2j;
	private java.util.regex.Pattern pJava;
	
	static{
		// Daemon, so the watchdog never keeps the JVM alive; it starts once, when the class
		// initializes.
		Thread t = new Thread(regexMonitor, "Monitor Regex");
		t.setDaemon(true);
		t.start();
	}
	
	private Regex(){
		
	}
	
	public interface MonitoredCall{
		public Object doIt();
	}
	
	public interface RegexMonitor{
		public Object monitore(String regex, CharSequence input, String impl, MonitoredCall call);
	}
	
	public static Regex compile(String regex, int flags, String implementacao){
		// Priority: explicit argument, then the meldaria.regex.implementacao system property, then
		// java.util.regex.
		if(implementacao == null){
			implementacao = System.getProperty(KEYPROP_REGEX_IMPL);
		}
		
		if(implementacao == null){
			implementacao = IMPL_JAVA;
		}
		
		Regex r = new Regex();
		r.regex = regex;
		
		// Flags are read as java.util.regex bits and translated for re2j, so for example
		// CASE_INSENSITIVE|COMMENTS keeps only case-insensitivity there.
		r.flags = IMPL_RE2J.equals(implementacao) ? convertToRe2jFlags(flags) : flags;
		
		r.impl = implementacao;
		// Any name other than IMPL_RE2J, including an unknown one, compiles with java.util.regex;
		// matcher applies the same test, so it reads the pattern set here.
		if(IMPL_RE2J.equals(r.impl)){
			r.pRe2j = Pattern.compile(r.regex, r.flags);
		}else{
			r.pJava = java.util.regex.Pattern.compile(r.regex, r.flags);
		}
		return r;
	}
	
	public static Regex compile(String regex, int flags){
		return Regex.compile(regex, flags, null);
	}
	
	public static Regex compile(String regex){
		return Regex.compile(regex, 0, null);
	}
	
	public RegexMatcher matcher(CharSequence input){
		RegexMatcher m = null;
		if(IMPL_RE2J.equals(this.impl)){
			Matcher mRe2j = this.pRe2j.matcher(input);
			m =  new RegexMatcherRe2j(input, mRe2j, regexMonitor, IMPL_RE2J);
		}else{
			java.util.regex.Matcher mJava = this.pJava.matcher(input);
			m = new RegexMatcherJava(input, mJava, regexMonitor, IMPL_JAVA);
		}
		return m;
	}
	
	static class RegexMonitorRunnable implements RegexMonitor, Runnable{
		/**
		 * Millisecond thresholds read once at class load, with defaults of 3000 before a report
		 * and 120000 before the entry is dropped; a non-numeric property value makes class
		 * initialization fail.
		 */
		private static final long LIMITE = Long.parseLong(System.getProperty("skw.regex.dumplimit", "3000"));
		private static final long RUN_LIMITE = Long.parseLong(System.getProperty("skw.regex.runlimit", "120000"));
		/**
		 * Keyed by thread name and id, one entry per thread; a HashMap, so every read and write
		 * below happens under lock.
		 */
		private Map<String, RegexOperation> operations = new HashMap<String, RegexOperation>();
		private Lock lock = new ReentrantLock();
		private Condition conditionLock = lock.newCondition();
		
		
		public Object monitore(String regex, CharSequence input, String impl, MonitoredCall call){
			Thread t = Thread.currentThread();
			String key = t.getName()+":"+t.getId();
			RegexOperation rop = new RegexOperation(regex, input, t, impl);
			// The signal wakes the watchdog if it is waiting, so a new entry is seen before the
			// wait times out.
			lock.lock(); try{ regexMonitor.operations.put(key, rop); conditionLock.signal(); }finally{ lock.unlock(); }
			try{
				return call.doIt();
			}finally{
				// Clearing active first keeps a snapshot the watchdog already copied from
				// reporting this finished call.
				lock.lock(); try{rop.active.set(false); regexMonitor.operations.remove(key); conditionLock.signal(); }finally{ lock.unlock(); }
			}
		}

		@Override
		public void run() {
			try{
				while(!Thread.currentThread().isInterrupted()){
					Collection<RegexOperation> localCopy = null;
					lock.lock();
					try{
						do{
							// Each await lasts at most LIMITE ms or until a signal; while nothing
							// is registered the loop just waits again.
							conditionLock.await(LIMITE, TimeUnit.MILLISECONDS);
						}while(regexMonitor.operations.isEmpty());
						// Scanning a copy lets reports print without holding the lock, so calls
						// that register or finish are not blocked meanwhile.
						localCopy = new ArrayList<RegexOperation>( regexMonitor.operations.values());
					}finally{
						lock.unlock();
					}
					if(localCopy != null){
						long now = System.currentTimeMillis();
						for(RegexOperation op : localCopy){
							// With defaults, a call running for 3500 ms gets one report, and
							// dumped stops repeats; past 120000 ms it is reported as finalized and
							// its entry removed.
							if((now - op.start) > LIMITE){
								if(!op.dumped && op.active.get()){
									System.out.println("****************************************************");
									System.out.println("Regex limite overhead: "+op.owner.getName());
									System.out.println("Pattern:  "+op.regex); 
									System.out.println("Input:  [" + op.input.toString() +"]"); 
									System.out.println("Implementation:  [" + op.impl +"]"); 
									System.out.println("\n");
									for(StackTraceElement stackTrace : op.owner.getStackTrace()){
										System.out.println("\t"+stackTrace.toString());
									}
									System.out.println("****************************************************");
									op.dumped = true;
								}
								
								// Checked only inside the LIMITE branch. Removing the entry only
								// ends the reporting; nothing here halts the owner thread.
								if((now - op.start) > RUN_LIMITE){
									if(op.active.get()){
										System.out.println("****************************************************");
										System.out.println("Regex thread finalized: "+op.owner.getName());
										System.out.println("Pattern:  "+op.regex); 
										System.out.println("Input:  [" + op.input.toString() +"]"); 
										System.out.println("Implementation:  [" + op.impl +"]");
										System.out.println("****************************************************");
									}
									lock.lock();
									try{
										String key = op.owner.getName()+":"+op.owner.getId();
										regexMonitor.operations.remove(key);
										conditionLock.signal();
									}finally{
										lock.unlock();
									}
								}
							}
						}
					}
					Thread.yield();
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				System.out.println(Thread.currentThread().getName() + " finalized!");
			}
		}

	}
	
	private static class RegexOperation{
		private long start;
		private Thread owner;
		private boolean dumped;
		private String regex;
		private CharSequence input;
		private String impl;
		/**
		 * Set false by the calling thread when its call ends and read by the watchdog thread,
		 * hence atomic.
		 */
		private AtomicBoolean active = new AtomicBoolean(true);
		public RegexOperation(String regex, CharSequence input, Thread t, String impl){
			this.regex = regex;
			this.input = input;
			this.owner = t;
			this.start = System.currentTimeMillis();
			this.impl = impl;
		}
	}
	
	/**Converte flags de java.util.regex para as flags equivalentes do re2j*/
	private static int convertToRe2jFlags(final int flag){
		// Only three flags carry over and the rest are dropped; for example, Java
		// CASE_INSENSITIVE|DOTALL (2|32) yields re2j CASE_INSENSITIVE|DOTALL.
		int realValue = 0;
		if((flag & java.util.regex.Pattern.CASE_INSENSITIVE)!=0){ realValue |= Pattern.CASE_INSENSITIVE; }
		if((flag & java.util.regex.Pattern.MULTILINE)!=0){ realValue |= Pattern.MULTILINE; }
		if((flag & java.util.regex.Pattern.DOTALL)!=0){ realValue |= Pattern.DOTALL; }
		return realValue;
	}
}
