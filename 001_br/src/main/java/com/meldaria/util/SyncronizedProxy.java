/*
 * Wraps an object behind a dynamic proxy for one interface, so every call made through the proxy
 * runs while holding the target's monitor. After each call, whether it succeeds or fails,
 * notifyAll wakes the threads waiting on that monitor. Exceptions thrown by the target are
 * rethrown as they are, unwrapped from InvocationTargetException.
 */
package com.meldaria.util;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class SyncronizedProxy implements Serializable {

	public static Object build(Class delegateInterface, Object targetInstance) {
		InvocationHandlerImpl invocationHandlerImpl = new InvocationHandlerImpl(targetInstance);
		return Proxy.newProxyInstance(delegateInterface.getClassLoader(), new Class[] { delegateInterface }, invocationHandlerImpl);
	}
	
	private static class InvocationHandlerImpl implements InvocationHandler, Serializable {
		private Object targetInstance;

		public InvocationHandlerImpl(Object targetInstance) {
			super();
			this.targetInstance = targetInstance;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			return invokeSyncronized(method, this.targetInstance, args);
		}
		
		private Object invokeSyncronized(Method method, Object target, Object[] params) throws Throwable {
			// Locking the target rather than the handler means code that synchronizes on the
			// target directly is also excluded while a proxied call runs.
			synchronized (this.targetInstance) {
				try {
					return method.invoke(target, params);
				} catch (Exception e) {
					if (e instanceof InvocationTargetException) {
						throw e.getCause();
					}
					throw e;
				} finally {
					// Allowed only because the monitor is still held inside the synchronized
					// block.
					this.targetInstance.notifyAll();
				}
			}
		}
	}

}
