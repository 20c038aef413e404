package br.com.meldaria.ws;

import static br.com.meldaria.ws.BrokerServer.call;
import static br.com.meldaria.ws.BrokerServer.json;
import static br.com.meldaria.ws.BrokerServer.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.ws.BrokerServer.Reply;

import com.google.gson.JsonObject;

import java.net.URLEncoder;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

class HttpServiceBrokerTest {

	@Test
	void xmlCallToTheExampleProvider() throws Exception {
		Reply r = xml("/mge", "serviceName=example.echo", "<item count=\"2\">caneta</item>");
		assertEquals("1", r.status());
		assertEquals("caneta", r.body().getChild("item").getText());
		assertEquals("2", r.body().getChild("item").getAttributeValue("count"));
		// The body may also come as the form parameter xmlRequestBody.
		r = call("/mge", "serviceName=example.echo", "application/x-www-form-urlencoded",
				"xmlRequestBody=" + URLEncoder.encode("<serviceRequest><requestBody><item>pão</item></requestBody></serviceRequest>", "UTF-8"));
		assertEquals("pão", r.body().getChild("item").getText());
	}

	@Test
	void unknownProviderMethodOrNameAnswerStatusZero() throws Exception {
		Reply r = xml("/mge", "serviceName=nobody.echo", "");
		assertEquals("0", r.status());
		assertEquals("HttpServiceBroker: Nenhum provedor foi encontrado para o serviço 'nobody.echo'.", r.message());
		r = xml("/mge", "serviceName=example.nope", "");
		assertEquals("0", r.status());
		assertTrue(r.message().startsWith("Método nope não encontrado na classe br.com.meldaria.ws.example.ExampleService"), r.message());
		assertEquals("Nome do dominio deve ser informado!", xml("/mge", "serviceName=echo", "").message());
		assertEquals("HttpServiceBroker: O nome do serviço  obrigatório.", xml("/mge", "x=1", "").message());
	}

	@Test
	void descriptorKeysProvidersByDomainOrClassAndSplitsAtTheLastDot() throws Exception {
		assertEquals("1", xml("/test", "serviceName=br.com.meldaria.ws.TestServices.counter", "").status());
		assertEquals("1", xml("/test", "serviceName=only.counter", "").status());
		assertTrue(xml("/test", "serviceName=only.slow", "").message().startsWith("Método slow não encontrado"));
		assertTrue(xml("/test", "serviceName=remote.counter", "").message().startsWith("Tipo de execução desconhecido"));
	}

	@Test
	void jsonCallIsReadAsXmlAndTypedByTheJson2xmlFile() throws Exception {
		Reply r = json("/mge", "serviceName=example.echo", "{\"item\":{\"count\":\"42\",\"price\":\"9.5\",\"active\":\"S\",\"tag\":\"7\",\"$\":\"caneta\"}}");
		JsonObject item = r.json().getAsJsonObject("responseBody").getAsJsonObject("item");
		assertEquals("1", r.status());
		assertEquals("{\"$\":\"caneta\",\"count\":42,\"price\":9.5,\"active\":true,\"tag\":\"7\"}", item.toString());
		// the API gateway asks for JSON with an XML body
		r = call("/mge", "serviceName=example.echo&isApiGateway=true", "text/xml; charset=UTF-8", "<x><requestBody><item count=\"3\"/></requestBody></x>");
		assertEquals(200, r.http);
		assertEquals("{\"item\":{\"count\":3}}", r.json().get("responseBody").toString());
		r = json("/mge", "serviceName=example.echo&preventTransform=true", "{}");
		assertEquals("0", r.status());
		assertEquals("Erro ao processar requisição HTTP. Não é possível transformar um json em XML quando o parâmetro 'preventTransform' está ligado.", r.message());
	}

	@Test
	void builtInServices() throws Exception {
		xml("/mge", "serviceName=HttpServiceBroker.getDate", ""); // gets the session cookie
		Element cookie = xml("/mge", "serviceName=HttpServiceBroker.getSessionId", "").xml().getChild("sessionCookie");
		assertEquals("JSESSIONID", cookie.getAttributeValue("name"));
		String date = xml("/mge", "serviceName=HttpServiceBroker.getDate", "").xml().getChild("date").getAttributeValue("value");
		assertEquals(new java.text.SimpleDateFormat("dd/MM/yyyy").format(new java.util.Date()), date);
		String list = call("/mge", "serviceName=HttpServiceBroker.listAllServices", null, null).text;
		assertTrue(list.contains("{\"serviceName\":\"mge@example.echo\"}"), list);
		assertTrue(list.contains("{\"serviceName\":\"test@listened.conversation\"}"), list);
	}

	@Test
	void authentication() throws Exception {
		Reply r = xml("/noauth", "serviceName=secure.echo", "");
		assertEquals("0", r.status());
		assertTrue(r.message().startsWith("O serviço 'secure.echo' requer autenticação, mas não existe um autenticador configurado"));
		r = xml("/test", "serviceName=secure.echo", "<a/>");
		assertEquals("3", r.status());
		assertEquals("Não autorizado.", r.message());
		assertEquals("1", xml("/test", "serviceName=secure.echo", "<a/>", "user", "ana").status());
		assertEquals("4", xml("/test", "serviceName=secure.echo", "<a/>", "user", "ana", "expression", "deny").status());
		r = xml("/test", "serviceName=secure.echo&vss=1&resourceID=tela", "<a/>", "user", "ana");
		assertTrue(r.message().startsWith("A sessão com o serviço de autenticao da licença expirou"), r.message());
	}

	@Test
	void retries() throws Exception {
		assertEquals("1", xml("/test", "serviceName=test.retry", "").status());
		assertEquals(0, TestServices.attempts.get() % 2);
		assertEquals("1", xml("/test", "serviceName=test.autoRetry", "").status());
		assertEquals(0, TestServices.attempts.get() % 2);
	}

	@Test
	void errorsAndCancels() throws Exception {
		Reply r = xml("/test", "serviceName=test.business", "");
		assertEquals("0", r.status());
		assertEquals("Regra violada", r.message());
		assertEquals("5", xml("/test", "serviceName=test.business&re=2", "").status());
		Element ts = xml("/test", "serviceName=test.traced&re=2", "").xml().getChild("tsError");
		assertEquals("TS-1", ts.getAttributeValue("tsErrorCode"));
		assertEquals("ERROR", ts.getAttributeValue("tsErrorLevel"));
		JsonObject handled = json("/test", "serviceName=test.handled", "{}").json();
		assertNull(handled.get("statusMessage"));
		JsonObject db = new com.google.gson.JsonParser().parse(handled.get("frameworkDB").getAsString()).getAsJsonObject();
		assertEquals("-20210", db.get("codigo").getAsString());
		assertEquals("estoque insuficiente", db.get("mensagemErro").getAsString());
		assertEquals("4", xml("/test", "serviceName=test.cancel", "").status());
	}

	@Test
	void clientEventsMustBeRegisteredByTheRequest() throws Exception {
		Reply r = xml("/test", "serviceName=test.clientEvent", "");
		assertEquals("0", r.status());
		assertTrue(r.message().endsWith("ClientEvents não registrados nesta aplicação:\nconfirm.me"), r.message());
		r = xml("/test", "serviceName=test.clientEvent", "<clientEventList><clientEvent>confirm.me</clientEvent></clientEventList>");
		assertEquals("1", r.status());
		assertEquals("confirm.me", r.xml().getChild("clientEvents").getChild("clientEvent").getAttributeValue("id"));
	}

	@Test
	void gzipForLargeAnswersOnly() throws Exception {
		StringBuilder big = new StringBuilder();
		for (int i = 0; i < 300; i++) {
			big.append("<item n=\"").append(i).append("\"/>");
		}
		Reply r = call("/mge", "serviceName=example.echo", "text/xml; charset=UTF-8", "<x><requestBody>" + big + "</requestBody></x>", "Accept-Encoding", "gzip");
		assertEquals("gzip", r.encoding);
		assertTrue(r.raw.length < r.data.length);
		assertEquals(300, r.body().getChildren("item").size());
		r = call("/mge", "serviceName=HttpServiceBroker.getDate", null, null, "Accept-Encoding", "gzip");
		assertNull(r.encoding);
		assertEquals("1", r.status());
		assertNotEquals(null, r.xml().getChild("date"));
	}
}
