/*
 * Base for interceptors around a reflective service call. execute stores the target object,
 * method, context and following node, then runs the subclass's handle. The subclass continues the
 * chain by calling next(). The fields are overwritten on every execute, so next() uses whatever
 * the latest execute stored.
 */
package br.com.meldaria.ws.wrapper;

import br.com.meldaria.ws.ServiceContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class ServiceWrapper implements IServiceWrapper {

	private Object instanceInvocator = null;
	private Method method;
	protected ServiceContext ctx;
	private Node next;

	public final void execute(Object instanceInvocator, Method method,
			ServiceContext ctx, Node next)
			throws InvocationTargetException, IllegalAccessException {
		this.instanceInvocator = instanceInvocator;
		this.method = method;
		this.ctx = ctx;
		this.next = next;
		handle();
	}

	public abstract void handle() throws InvocationTargetException,
			IllegalAccessException;

	@Override
	public final void next() throws IllegalAccessException,
			IllegalArgumentException, InvocationTargetException {
		// At the end of the chain the target method is invoked with ctx as its only argument. A
		// handle that never calls next() skips that invocation entirely.
		if (next == null) {
			method.invoke(instanceInvocator, ctx);
		} else {
			next.handle(instanceInvocator, method, ctx);
		}
	}
}
