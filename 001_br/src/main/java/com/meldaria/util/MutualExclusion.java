package com.meldaria.util;

import java.util.HashMap;
import java.util.Map;

public class MutualExclusion {
	
	private static Object syncObj = new Object();
	private static Map<String, Integer> queue = new HashMap<String, Integer>();
	
	/**
	 * <p>Registra uma exclusão, colocando a key de exclusão na lista de
	 * chaves controladas após aguardar a liberação de waitForKey.</p>
	 * 
	 * @param registerKey Chave de exclusão a ser registrada.
	 * @param waitForKey Chave de exclusão a qual esperamos que seja liberada
	 * para podermos finalizar a execução e liberar a chamada.
	 * 
	 * @return Um handle ({@link Handle}) que poderá ser utilizado para fechar
	 * o controle de exclusão via {@link #close(Handle)}. 
	 * 
	 */
	public static Handle registryAndWait(String registerKey, String waitForKey) throws Exception {
		Handle handle = new Handle();
		handle.key = registerKey;
		
		synchronized (syncObj) {
			while (queue.containsKey(waitForKey)) {
				syncObj.wait(1000);
			}
			Integer value = queue.get(registerKey);
			if (value == null) {
				value = 0;
			}
			value++;
			queue.put(registerKey, value);
			syncObj.notifyAll();
		}
		
		return handle;
	}
	
	public static void close(Handle handle) {
		if (handle == null) return;
		if (handle.closed) {
			throw new IllegalStateException("MutualExclusion handle already closed.");
		}
		synchronized (syncObj) {
			Integer value = queue.get(handle.key);
			if (value == null) {
				value = 0;
			}
			value--;
			if (value <= 0) {
				queue.remove(handle.key);
			} else {
				queue.put(handle.key, value);
			}			
			syncObj.notifyAll();
		}
		handle.closed = true;
	}

	public static class Handle {
		private String key;
		private boolean closed;
	}
	
}
