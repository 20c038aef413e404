package br.com.meldaria.ws.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.meldaria.ws.BrokerServer;
import br.com.meldaria.ws.BrokerServer.Reply;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.security.KeyPairGenerator;
import java.util.Date;

import org.junit.jupiter.api.Test;

class GatewayHelperTest {

	private static Reply gatewayCall(String... token) throws Exception {
		String[] headers = token.length == 0 ? new String[] { "external", "gateway" } : new String[] { "external", "gateway", "token", token[0] };
		return BrokerServer.xml("/test", "serviceName=test.counter", "", headers);
	}

	@Test
	void gatewayCallsNeedATokenSignedByTheGateway() throws Exception {
		assertEquals("1", gatewayCall(GatewayTokenSigner.sign("cliente", 60)).status());
		assertEquals("O Token Informado está expirado.", gatewayCall(GatewayTokenSigner.sign("cliente", -60)).message());
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		String forged = Jwts.builder().setSubject("cliente").setExpiration(new Date(System.currentTimeMillis() + 60000))
				.signWith(gen.generateKeyPair().getPrivate(), SignatureAlgorithm.RS256).compact();
		Reply r = gatewayCall(forged);
		assertEquals("0", r.status());
		assertEquals("O Token Informado não foi gerado pelo Gateway.", r.message());
		assertEquals("O Header 'token' deve conter um Bearer Token gerado pelo Autenticador em chamadas externas ao Meldaria.", gatewayCall().message());
		// internal calls and external apps are not asked for a token
		assertEquals("1", BrokerServer.xml("/test", "serviceName=test.counter", "", "external", "app").status());
	}

	@Test
	void eachCallIsStampedWithItsAppkey() throws Exception {
		assertEquals("chave.parceiro", BrokerServer.xml("/test", "serviceName=test.stamp", "", "appkey", "chave.parceiro").body().getAttributeValue("appkey"));
		// /test is no core module and registered no extension
		assertEquals("stamper.extensao.app", BrokerServer.xml("/test", "serviceName=test.stamp", "").body().getAttributeValue("appkey"));
	}
}
