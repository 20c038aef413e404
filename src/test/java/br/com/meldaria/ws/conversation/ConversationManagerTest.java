package br.com.meldaria.ws.conversation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import br.com.meldaria.ws.BrokerServer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

class ConversationManagerTest {

	private static Element conversation(String service, String body) throws Exception {
		return BrokerServer.xml("/test", "serviceName=XConversation." + service + "&conversation-id=c1", body).xml().getChild("responseBody").getChild(service.equals("getStateData") ? "state-result" : "signal-result");
	}

	@Test
	void clientAndServiceExchangeSignalsAndState() throws Exception {
		BrokerServer.xml("/test", "serviceName=HttpServiceBroker.getDate", "");
		ExecutorService pool = Executors.newSingleThreadExecutor();
		Future<Element> service = pool.submit(() -> BrokerServer.xml("/test", "serviceName=test.conversation&conversation-id=c1", "").xml());
		Element state = conversation("getStateData", "<state><last-update-timestamp>0</last-update-timestamp><wait-timeout>5000</wait-timeout></state>");
		assertEquals("waiting", state.getChild("data").getChildText("step"));
		Element sent = conversation("sendSignal", "<send><signal>go</signal><data><value type=\"N\">3,5</value></data></send>");
		assertEquals("true", sent.getChildText("delivered"));
		Element received = conversation("waitSignal", "<wait><signal>other,done</signal><timeout>5000</timeout></wait>");
		assertEquals("done", received.getChildText("name"));
		assertEquals("3.5", received.getChild("data").getChildText("answer"));
		// Untyped data is kept as text.
		assertEquals("true", conversation("sendSignal", "<send><signal>note</signal><data><note>fim</note></data></send>").getChildText("delivered"));
		conversation("sendSignal", "<send><signal>bye</signal></send>");
		assertEquals("3.5", service.get().getChild("responseBody").getAttributeValue("value"));
		pool.shutdown();
		Element late = conversation("sendSignal", "<send><signal>go</signal></send>");
		assertEquals("1", late.getChildText("status")); // terminated
		assertEquals("false", late.getChildText("delivered"));
	}

	@Test
	void signalsAreTakenOnceInTheGivenOrderAndWaitsTimeOut() {
		ConversationHandler hnd = new ConversationHandler();
		hnd.sendClientSignal(new ConversationSignal("b"));
		hnd.sendClientSignal(new ConversationSignal("a"));
		assertEquals("a", hnd.aceptSignalFromService("a,b", 10).getName());
		assertEquals("b", hnd.aceptSignalFromService("a,b", 10).getName());
		assertNull(hnd.aceptSignalFromService("a,b", 10));
		assertNull(hnd.aceptSignalFromClient("x", 10));
		hnd.terminate(1);
		hnd.sendClientSignal(new ConversationSignal("a"));
		assertNull(hnd.aceptSignalFromService("a", 0));
	}
}
