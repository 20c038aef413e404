package com.meldaria.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.concurrent.Callable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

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

	public static class Jndi implements InitialContextFactory {
		public Context getInitialContext(Hashtable<?, ?> env) {
			return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] { Context.class },
					(p, m, a) -> "lookup".equals(m.getName()) ? new StringBuilder((String) a[0]) : null);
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
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Jndi.class.getName());
		Object home = ServiceLocator.getHome("ejb/Facade", CharSequence.class);
		assertEquals("ejb/Facade", home.toString());
		assertSame(home, ServiceLocator.getHome("ejb/Facade", CharSequence.class));
		assertTrue(ServiceLocator.getNames().contains("ejb/Facade -> java.lang.StringBuilder"));
		assertTrue(ServiceLocator.removeName("ejb/Facade"));
	}
}
