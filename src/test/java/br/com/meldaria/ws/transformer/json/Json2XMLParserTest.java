package br.com.meldaria.ws.transformer.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

class Json2XMLParserTest {

	private static JsonObject json(String text) {
		return new JsonParser().parse(text).getAsJsonObject();
	}

	@Test
	void jsonToXml() throws Exception {
		Element e = Json2XMLParser.jsonToElement("requestBody", json(
				"{\"a\":\"1\",\"1\":\"x\",\"n\":null,\"$\":\"txt\",\"tags\":[\"p\",\"q\"],\"item\":[{\"k\":\"1\"},{\"k\":\"2\"}],\"obj\":{\"$\":\"in\"}}"));
		assertEquals("<requestBody a=\"1\" _1=\"x\">txt<tags><element>p</element><element>q</element></tags>"
				+ "<item k=\"1\" /><item k=\"2\" /><obj>in</obj></requestBody>", XMLUtils.elementToString(e).trim());
	}

	@Test
	void xmlToJsonGroupsSiblingsAndTypesValues() throws Exception {
		Element e = XMLUtils.buildDocumentFromString("<responseBody><i n=\"2.9\" d=\"x\" b=\"N\">t</i><r x=\"1\"/><r x=\"2\"/><one v=\"1\"/><lst v=\"1\"/></responseBody>").getRootElement();
		Json2XMLParser.Types types = Json2XMLParser.Types.buildFromResource("responseBody",
				new ByteArrayInputStream("i@n:INTEGER\ni@d:DECIMAL\ni@b:BOOLEAN\nlst:ARRAY\n$$r@.*:INTEGER\n".getBytes()));
		assertEquals("{\"i\":{\"$\":\"t\",\"n\":2,\"d\":0.0,\"b\":false},\"lst\":[{\"v\":\"1\"}],\"one\":{\"v\":\"1\"},\"r\":[{\"x\":1},{\"x\":2}]}",
				sorted(Json2XMLParser.elementToJson(e, types)));
		assertThrows(IllegalStateException.class, () -> Json2XMLParser.Types.buildFromResource(new ByteArrayInputStream("semtipo".getBytes())));
	}

	/** children come out of a hash map: compare them in name order */
	private static String sorted(JsonObject o) {
		JsonObject s = new JsonObject();
		new java.util.TreeMap<>(o.entrySet().stream().collect(java.util.stream.Collectors.toMap(x -> x.getKey(), x -> x.getValue())))
				.forEach(s::add);
		return s.toString();
	}
}
