package br.com.meldaria.ws.wrapper;

import br.com.meldaria.ws.ServiceContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * One link of a service's wrapper chain: its provider and the link that follows it.
 */
public class Node {

	private IServiceWrapperProvider handler;
	private Node next;

	public Node(IServiceWrapperProvider handler) {
		this.handler = handler;
	}

	public IServiceWrapperProvider getHandler() {
		return handler;
	}

	public Node getNext() {
		return next;
	}

	public void setNext(Node next) {
		this.next = next;
	}

	/**
	 * Runs a fresh wrapper of this link; it reaches the following link (or the service method)
	 * through next().
	 */
	public void handle(Object instanceInvocator, Method method, ServiceContext ctx)
			throws InvocationTargetException, IllegalAccessException {
		handler.createServiceWrapper().execute(instanceInvocator, method, ctx, next);
	}
}
