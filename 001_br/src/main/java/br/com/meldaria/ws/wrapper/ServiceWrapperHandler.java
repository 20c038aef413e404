/*
 * Keeps a linked chain of wrapper nodes for each service name and routes a service call through
 * the chain. Registration prepends, so the most recently registered wrapper runs first. handle
 * sends the call to the chain head or, when no chain exists, invokes the method directly. The map
 * is a plain static HashMap shared by all callers.
 */
package br.com.meldaria.ws.wrapper;

import br.com.meldaria.ws.ServiceContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ServiceWrapperHandler {

	private static Map<String, Node> wrappersByServiceName = new HashMap<String, Node>();

	private ServiceWrapperHandler() {
	}

	public static Map<String, Node> getMicroModulosWrappers() {
		return wrappersByServiceName;
	}

	public static void registerWrapperService(String serviceName,
			IServiceWrapperProvider wrapper) {
		try {
			Node head = wrappersByServiceName.get(serviceName);
			Node current = new Node(wrapper);

			if (head == null) {
				head = current;
			} else {
				// Prepending means that registering A and then B for one service yields the chain
				// B -> A.
				current.setNext(head);
				head = current;
			}

			wrappersByServiceName.put(serviceName, head);
		} catch (Exception e) {
			System.out.println("Wrapper não pode ser instanciado");
			e.printStackTrace();
		}

	}

	public static void unregisterWrapperService(String serviceName,
			IServiceWrapperProvider serviceWrapper) {
		Node head = wrappersByServiceName.get(serviceName);
		if (head == null) {
			return;
		}
		// Only the first node whose handler equals the provider is removed. Removing the sole node
		// drops the map entry, and removing the head promotes its successor.
		if (head.getHandler().equals(serviceWrapper)) {
			if (head.getNext() == null) {
				wrappersByServiceName.remove(serviceName);
			} else {
				wrappersByServiceName.put(serviceName, head.getNext());
			}
		} else {
			// find the node preceding the one that holds the wrapper
			Node previosNode = head;
			while (previosNode != null && previosNode.getNext() != null
					&& !previosNode.getNext().getHandler()
							.equals(serviceWrapper)) {
				previosNode = previosNode.getNext();
			}

			// With no match the walk stops at the tail, whose next is null, so setNext(null)
			// leaves the chain unchanged. Example: for C -> B -> A, removing A stops the walk at B
			// and sets B's next to A's next, which is null.
			Node nodeToRemove = previosNode.getNext() != null
					? previosNode.getNext()
					: previosNode;
			previosNode.setNext(nodeToRemove.getNext());
		}

	}

	public static void removeAllWrapperService() {
		wrappersByServiceName.clear();
	}

	public static void handle(String seviceName, Object instanceInvocator,
			Method method, ServiceContext ctx)
			throws InvocationTargetException, IllegalAccessException,
			InterruptedException {
		Node head = wrappersByServiceName.get(seviceName);

		if(head == null){
			method.invoke(instanceInvocator, ctx);
		}else{
			head.handle(instanceInvocator, method, ctx);
		}
	}
}
