package br.com.meldaria.ws.estatisticaservico;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.ws.BrokerServer;
import br.com.meldaria.ws.HttpServiceBroker;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.message.Message;
import com.meldaria.util.message.MessageBroadcaster;
import com.meldaria.util.message.MessageReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class MonitoringTest {
	private final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
	// the broadcaster holds receivers weakly
	private final MessageReceiver executed = msg -> seen.add(msg.getId() + ":" + ((ServiceContext) msg.getData()).getServiceName());
	private final MessageReceiver sysmon = msg -> ((Message.Result) msg.getSender()).send("op");
	private final MessageReceiver called = msg -> {
		HttpServiceBroker.ExcecucaoServicoInfo info = (HttpServiceBroker.ExcecucaoServicoInfo) msg.getData();
		seen.add("called:" + info.getServiceName() + ":" + info.getOperationInfo());
	};

	@Test
	void serviceMessagesReachReceiversAndTheBlackListIsLeftOut() throws Exception {
		MessageBroadcaster mb = MessageBroadcaster.getSingleton();
		mb.addReceiver("service", "service.executado", executed);
		mb.addReceiver("sysmon", "request.operation.info", sysmon);
		mb.addReceiver(HttpServiceBroker.MSGBROADCASTER_DOMAIN, HttpServiceBroker.MSGBROADCASTER_ID, called);
		BrokerServer.xml("/mge", "serviceName=example.echo", "<a/>");
		BrokerServer.xml("/mge", "serviceName=HttpServiceBroker.getDate", "");
		for (int i = 0; i < 50 && seen.size() < 2; i++) {
			Thread.sleep(20);
		}
		Thread.sleep(100);
		assertEquals("[service.executado:example.echo, called:example.echo:op]", seen.toString());
		assertTrue(EstatisticaServicoBlackList.containSevice("XConversation.waitSignal"));
	}
}
