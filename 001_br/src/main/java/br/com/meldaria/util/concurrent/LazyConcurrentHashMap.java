/*
 * Maps each key to a lazily built value, built at most once per stored entry even when threads
 * race on the same key. getOrCreate wraps a fresh LazyReference, keeps whichever reference
 * putIfAbsent leaves in the map, and builds the value on its first get, using the given Creator or
 * else the no-argument constructor of the class passed to build.
 */
package br.com.meldaria.util.concurrent;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class LazyConcurrentHashMap<K, V> {
	private ConcurrentMap<K, LazyReference<V>> m = new ConcurrentHashMap<>();
	private Class<V> cType;
	
	public static <K, V> LazyConcurrentHashMap<K, V> build(Class<V> cType) {
		return new LazyConcurrentHashMap<>(cType);
	}
	
	private LazyConcurrentHashMap(Class<V> cType) {
		this.cType = cType;
	}
	
	public V getOrCreate(final K key) {
		return getOrCreate(key, null);
	}
	
	public V getOrCreate(final K key, final Creator<V> creator) {
		LazyReference<V> inst = new LazyReference<V>(cType) {
			@Override
			protected V create() throws Exception {
				return (creator == null)? LazyConcurrentHashMap.this.create() : creator.create();
			}
		};
		// A thread that loses the race drops its own reference, so its creator never runs; main
		// shows this by printing the same item for both "x" lookups.
		LazyReference<V> oldInst = m.putIfAbsent(key, inst);
		if (oldInst != null)
			inst = oldInst;
		return inst.get();
	}
	
	public boolean containsKey(K key) {
		return m.containsKey(key);
	}
	
	public V remove(K key) {
		LazyReference<V> inst = m.remove(key);
		
		return (inst == null)? null : inst.get();
	}
	
	public void clear() {
		m.clear();
	}
	
	public boolean isEmpty() {
		return m.isEmpty();
	}
	
	public int size() {
		return m.size();
	}
	
	protected V create() throws Exception {
		return cType.newInstance();
	}
	
	public interface Creator<V> {
		public V create() throws Exception;
	}
	
	public static void main(String[] args) {
		LazyConcurrentHashMap<String, MyItem> m = build(MyItem.class);
		
		System.out.println(m.getOrCreate("x"));
		System.out.println(m.getOrCreate("y"));
		System.out.println(m.getOrCreate("x"));
	}
	
	public static class MyItem {
		private static int i = 0;
		private int x = ++i;
		
		public MyItem() {
			System.out.println("construtor: " + i);
		}
		
		@Override
		public String toString() {
			return "MyItem: " + x;
		}
	}
	
}
