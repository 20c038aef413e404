package com.meldaria.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ObjectStateTest {

	static class Form implements ObjectStateManager.RecoverableState {
		static final long serialVersionUID = 1L;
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

	static class Token implements Serializable {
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

		// A class of another loader is resolved through the loader given.
		URLClassLoader other = new URLClassLoader(new URL[] { Token.class.getProtectionDomain().getCodeSource().getLocation() }, null);
		Constructor<?> token = other.loadClass(Token.class.getName()).getDeclaredConstructor();
		token.setAccessible(true);
		String otherText = ObjectSerializer.serializeObject(token.newInstance());
		assertSame(other, ObjectSerializer.deSerializeObject(otherText, other).getClass().getClassLoader());
	}
}
