package br.com.meldaria.ws.conversation;

import java.util.HashMap;
import java.util.Map;

/**
 * A named signal exchanged between a conversation service and its client, with optional data.
 */
public class ConversationSignal {

	private String name;
	private Map<String, Object> data = new HashMap<String, Object>();

	public ConversationSignal(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void putData(String key, Object value) {
		data.put(key, value);
	}

	public Map<String, Object> getAllData() {
		return data;
	}
}
