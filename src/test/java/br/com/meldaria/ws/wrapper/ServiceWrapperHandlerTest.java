package br.com.meldaria.ws.wrapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import br.com.meldaria.ws.BrokerServer;
import br.com.meldaria.ws.TestListener;

import java.util.Arrays;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

class ServiceWrapperHandlerTest {

	/** Marks the body with its name, then goes on only when "pass" is true. */
	private static IServiceWrapperProvider wrapper(final String name, final boolean pass) {
		return new IServiceWrapperProvider() {
			public ServiceWrapper createServiceWrapper() {
				return new ServiceWrapper() {
					public void handle() throws java.lang.reflect.InvocationTargetException, IllegalAccessException {
						ctx.getBodyElement().addContent(new Element(name));
						if (pass) {
							next();
						}
					}
				};
			}
		};
	}

	@Test
	void wrappersRunNewestFirstAroundTheService() throws Exception {
		IServiceWrapperProvider outer = wrapper("outer", true);
		IServiceWrapperProvider inner = wrapper("inner", true);
		IServiceWrapperProvider stop = wrapper("stop", false);
		ServiceWrapperHandler.registerWrapperService("test.counter", inner);
		ServiceWrapperHandler.registerWrapperService("test.counter", outer);
		try {
			Element body = BrokerServer.xml("/test", "serviceName=test.counter", "").body();
			assertEquals("outer", ((Element) body.getChildren().get(0)).getName());
			assertEquals("inner", ((Element) body.getChildren().get(1)).getName());
			assertEquals(2, body.getChildren().size());
			ServiceWrapperHandler.registerWrapperService("test.counter", stop);
			body = BrokerServer.xml("/test", "serviceName=test.counter", "").body();
			assertNull(body.getAttributeValue("count"));
			ServiceWrapperHandler.unregisterWrapperService("test.counter", stop);
			ServiceWrapperHandler.unregisterWrapperService("test.counter", inner);
			body = BrokerServer.xml("/test", "serviceName=test.counter", "").body();
			assertEquals("outer", ((Element) body.getChildren().get(0)).getName());
			assertEquals(1, body.getChildren().size());
		} finally {
			ServiceWrapperHandler.removeAllWrapperService();
		}
	}

	@Test
	void globalAndProviderListenersRunAroundTheCallAndCleanOnFailure() throws Exception {
		TestListener.events.clear();
		BrokerServer.xml("/test", "serviceName=listened.counter", "");
		assertEquals(Arrays.asList("before:listened.counter", "before:listened.counter", "after:listened.counter", "after:listened.counter",
				"clean:listened.counter", "clean:listened.counter"), TestListener.events);
		TestListener.events.clear();
		BrokerServer.xml("/test", "serviceName=test.cancel", "");
		assertEquals(Arrays.asList("before:test.cancel", "clean:test.cancel"), TestListener.events);
	}
}
