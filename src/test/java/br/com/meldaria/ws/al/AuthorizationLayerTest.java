package br.com.meldaria.ws.al;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.meldaria.ws.BrokerServer;
import br.com.meldaria.ws.BrokerServer.Reply;

import org.junit.jupiter.api.Test;

/** WEB-INF/resources/authorization-meta.xml and data-domains.xml of src/test/resources/webapp. */
class AuthorizationLayerTest {

	@Test
	void externalCallsToRefusedResourcesFail() throws Exception {
		// unlisted method of a module with a group: the group's resources
		Reply r = BrokerServer.xml("/test", "serviceName=secure.echo", "<a/>", "user", "ana", "external", "app");
		assertEquals("0", r.status());
		assertEquals("Não autorizado", r.message());
		// a listed service of a data domain: the domain's resources
		assertEquals("Não autorizado", BrokerServer.xml("/test", "serviceName=example.echo", "<a/>", "external", "app").message());
		// internal calls and modules not in the metadata are not checked
		assertEquals("1", BrokerServer.xml("/test", "serviceName=secure.echo", "<a/>", "user", "ana").status());
		assertEquals("1", BrokerServer.xml("/test", "serviceName=test.counter", "", "external", "app").status());
	}
}
