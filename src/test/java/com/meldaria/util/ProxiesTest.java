package com.meldaria.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.Serializable;
import java.util.concurrent.Callable;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.jupiter.api.Test;

class ProxiesTest {

	public static class Bean implements Callable<String> {
		static int fetched;

		public String call() {
			return "ok";
		}

		public Handle getHandle() {
			return new Handle();
		}
	}

	public static class Handle implements Serializable {
		public Object getEJBObject() {
			Bean.fetched++;
			return new Bean();
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void proxiesCallTheTargetAndRethrowItsOwnErrors() throws Exception {
		Callable<String> remote = (Callable<String>) RemoteEJBProxy.build(Callable.class, new Bean());
		assertEquals("ok", remote.call());
		Callable<String> restored = (Callable<String>) ObjectSerializer.cloneObject(remote);
		assertEquals("ok", restored.call());
		assertEquals(1, Bean.fetched);
		Runnable failing = (Runnable) SyncronizedProxy.build(Runnable.class, (Runnable) () -> {
			throw new StackOverflowError("deep");
		});
		assertEquals("deep", assertThrows(StackOverflowError.class, failing::run).getMessage());
	}

	@Test
	void homesAreLookedUpOnceAndCached() throws Exception {
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.MemoryContextFactory");
		System.setProperty("org.osjava.sj.jndi.shared", "true");
		new InitialContext().bind("ejb/Facade", new StringBuilder("ejb/Facade"));
		Object home = ServiceLocator.getHome("ejb/Facade", CharSequence.class);
		assertEquals("ejb/Facade", home.toString());
		new InitialContext().rebind("ejb/Facade", new StringBuilder("ejb/Facade")); // another object, if looked up again
		assertSame(home, ServiceLocator.getHome("ejb/Facade", CharSequence.class));
		assertTrue(ServiceLocator.getNames().contains("ejb/Facade -> java.lang.StringBuilder"));
		assertTrue(ServiceLocator.removeName("ejb/Facade"));
	}
}
