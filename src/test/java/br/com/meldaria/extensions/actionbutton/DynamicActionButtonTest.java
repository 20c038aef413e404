package br.com.meldaria.extensions.actionbutton;

import static org.junit.jupiter.api.Assertions.*;

import br.com.meldaria.extensions.actionbutton.enums.RefreshTypeActionConfigEnum;
import br.com.meldaria.extensions.actionbutton.enums.TransactionTypeActionConfigEnum;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;

class DynamicActionButtonTest {

	static Element config(DynamicActionButton button) throws Exception {
		return new SAXBuilder().build(new StringReader(new String(button.getConfig()))).getRootElement();
	}

	@Test
	void javaCallButtonCarriesItsConfigAndPrompts() throws Exception {
		Map<String, String> options = new LinkedHashMap<>();
		options.put("A", "All");
		options.put("O", null);
		JavaCallActionConfig javaCall = new JavaCallActionConfig.Builder("Pedido", "com.acme.CloseOrder")
				.withTextParameter("Note", "NOTE")
				.withDecimalParameter("Rate", "RATE", "2", true, true)
				.withOptionsParameter("Scope", "SCOPE", options, false, false)
				.withSearchParameter("Partner", "PARTNER", "Parceiro")
				.build();
		DynamicActionButton button = new DynamicActionButton.Builder()
				.toRotinaJava("Close order", "Pedido", javaCall, "com.acme.CloseOrderAction").build();
		assertEquals("RJ", button.getTipo());
		assertEquals("N", button.getControlaAcesso());
		assertEquals("com.acme.CloseOrderAction", button.getClassName());

		Element root = config(button);
		assertEquals("javaCall", root.getName());
		assertEquals("Pedido", root.getAttributeValue("entityName"));
		assertEquals("com.acme.CloseOrder", root.getAttributeValue("className"));
		assertEquals("false", root.getAttributeValue("txManual"));
		assertEquals("SEL", root.getAttributeValue("refreshType"));
		assertEquals("-1", root.getAttributeValue("codModulo"));
		List<?> params = root.getChild("params").getChildren("param");
		assertEquals(4, params.size());
		Element note = (Element) params.get(0), rate = (Element) params.get(1);
		assertEquals("NOTE", note.getAttributeValue("name"));
		assertEquals("S", note.getAttributeValue("paramType"));
		assertEquals("false", note.getAttributeValue("required"));
		assertEquals("D", rate.getAttributeValue("paramType"));
		assertEquals("2", rate.getAttributeValue("precision"));
		assertEquals("true", rate.getAttributeValue("saveLast"));
		assertEquals("A=All\\nO=", ((Element) params.get(2)).getAttributeValue("options"));
		assertEquals("Parceiro", ((Element) params.get(3)).getAttributeValue("entityName"));
	}

	@Test
	void scriptAndDbCallButtonsCarryTheirConfigXml() throws Exception {
		ScriptActionConfig script = new ScriptActionConfig();
		script.setActionID("42");
		Element root = config(new DynamicActionButton.Builder().withConfig(script).withTipo("SC").build());
		assertEquals("script", root.getName());
		assertEquals("42", root.getAttributeValue("actionID"));
		assertNull(root.getAttribute("masterEntityName"));
		assertTrue(root.getChild("params").getChildren().isEmpty());

		DBCallActionConfig dbCall = new DBCallActionConfig("STP_CLOSE", "Pedido", RefreshTypeActionConfigEnum.TODA_GRADE,
				TransactionTypeActionConfigEnum.MANUAL);
		root = config(new DynamicActionButton.Builder().withConfig(dbCall).build());
		assertEquals("dbCall", root.getName());
		assertEquals("STP_CLOSE", root.getAttributeValue("name"));
		assertEquals("Pedido", root.getAttributeValue("rootEntity"));
		assertEquals(TransactionTypeActionConfigEnum.MANUAL.getValor(), root.getAttributeValue("txManual"));
		assertEquals(RefreshTypeActionConfigEnum.TODA_GRADE.getValor(), root.getAttributeValue("refreshType"));
	}
}
