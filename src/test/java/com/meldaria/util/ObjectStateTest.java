package com.meldaria.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ObjectStateTest {

	static class Form implements ObjectStateManager.RecoverableState {
		int count = 1;
		String name = "a";
		List<String> items = new ArrayList<String>(Arrays.asList("x"));
		Inner inner = new Inner();
		transient String cache = "c";
		transient Map<String, Object> state;

		public void save(Map<String, Object> state) {
			this.state = state;
		}

		public Map<String, Object> getState() {
			return state;
		}
	}

	static class Inner implements ObjectStateManager.RecoverableState {
		String value = "in";
		transient Map<String, Object> state;

		public void save(Map<String, Object> state) {
			this.state = state;
		}

		public Map<String, Object> getState() {
			return state;
		}
	}

	@Test
	void stateIsSavedAndRestoredDeeply() {
		Form f = new Form();
		ObjectStateManager.saveState(f);
		f.count = 2;
		f.name = "b";
		f.items.add("y");
		f.inner.value = "changed";
		f.cache = "d";
		ObjectStateManager.restore(f);
		assertEquals(1, f.count);
		assertEquals("a", f.name);
		assertEquals(Arrays.asList("x"), f.items);
		assertEquals("in", f.inner.value);
		assertEquals("d", f.cache);
	}

	@Test
	void objectsTravelAsBase64Text() throws Exception {
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("k", new ArrayList<Integer>(Arrays.asList(1, 2)));
		String text = ObjectSerializer.serializeObject(m);
		String wrapped = text.replaceAll("(.{76})", "$1\n");
		assertEquals(m, ObjectSerializer.deSerializeObject(wrapped));
		assertEquals(m, ObjectSerializer.deSerializeObject(text, getClass().getClassLoader()));
		Object copy = ObjectSerializer.cloneObject(m);
		assertEquals(m, copy);
		assertNotSame(m.get("k"), ((Map<?, ?>) copy).get("k"));
		assertNull(ObjectSerializer.deSerializeObject(""));
	}
}
