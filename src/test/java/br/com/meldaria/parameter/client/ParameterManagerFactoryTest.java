package br.com.meldaria.parameter.client;

import static org.junit.jupiter.api.Assertions.*;

import br.com.meldaria.parameter.xml.ParameterElement;

import com.meldaria.util.xml.AbstractXMLElement;
import com.meldaria.util.xml.SimpleSAXParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.xml.sax.Attributes;

class ParameterManagerFactoryTest {

	/** Values of the in-memory data source, by "entity/id/pos". */
	static final Map<String, Object> VALUES = new HashMap<>();
	static int loads;

	/** A caller's manager: definitions from a <parameter-group>, values from the data source. */
	public static class XmlParameterManager implements ParameterManager {
		private GroupElement group;
		private final ParameterDataSource dataSource = (entity, id, pos) -> VALUES.get(entity + "/" + id + "/" + pos);

		public void loadConfiguration(InputStream stream, String param) throws ParameterEngineException {
			SimpleSAXParser parser = new SimpleSAXParser();
			parser.registryXMLElementClass("parameter-group", GroupElement.class);
			parser.registryXMLElementClass("parameter", ParameterElement.class);
			try {
				parser.parse(stream);
			} catch (Exception e) {
				throw new ParameterEngineException(e);
			}
			group = (GroupElement) parser.getRoot();
			loads++;
		}

		public void loadConfiguration(InputStream stream) throws ParameterEngineException {
			loadConfiguration(stream, null);
		}

		public Object getParameter(String name, int pos) throws ParameterEngineException {
			ParameterElement p = (ParameterElement) group.getChildByName("parameter", name);
			if (p == null)
				throw new ParameterEngineException("unknown parameter " + name);
			return dataSource.getParameter(group.getIdentifier(), p.getId(), pos);
		}

		public Object getParameter(String name) throws ParameterEngineException {
			return getParameter(name, 0);
		}

		public Collection getParameterDescriptors() throws ParameterEngineException {
			Collection<ParameterDescriptor> result = new ArrayList<>();
			for (Object p : group.getChildByName("parameter"))
				result.add(new ParameterDescriptor((ParameterElement) p, getParameter(((ParameterElement) p).getName())));
			return result;
		}

		public Collection getParameterDescriptors(String accessLevel) throws ParameterEngineException {
			return getParameterDescriptors();
		}

		public Collection getParameters() {
			return group.getChildByName("parameter");
		}

		public void clearCache() {
		}

		public String getGroupName() {
			return group.getIdentifier();
		}
	}

	public static class GroupElement extends AbstractXMLElement {
		private String name;

		public String getIdentifier() {
			return name;
		}

		public void handleElement(Attributes atts, AbstractXMLElement parent) {
			name = atts.getValue("name");
		}
	}

	static InputStream group(String xml) {
		return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
	}

	@BeforeEach
	void reset() {
		ParameterManagerFactory.stop();
		VALUES.clear();
		loads = 0;
	}

	@Test
	void engineLoadsListedGroupsOnceThenCallersAddTheirs() throws Exception {
		VALUES.put("FIN/10/0", "1,2;3");
		ParameterManagerFactory factory = ParameterManagerFactory.getInstance();
		assertSame(factory, ParameterManagerFactory.getInstance());
		assertEquals(1, loads);
		assertEquals("1,2;3", factory.getParameterManager("FIN").getParameter("CONTAS"));

		factory.addParameterManager(group("<parameter-group name='VEN'><parameter name='TABELA' id='7' type='integer'/></parameter-group>"),
				XmlParameterManager.class);
		VALUES.put("VEN/7/0", 100);
		assertEquals(100, factory.getParameterManager("VEN").getParameter("TABELA"));
		assertThrows(ParameterEngineException.class, () -> factory.getParameterManager("NONE"));
	}

	@Test
	void lookupByPositionAndGroupReplacement() throws Exception {
		ParameterManagerFactory factory = ParameterManagerFactory.getInstanceWithoutInitialization();
		factory.addParameterManager(group("<parameter-group name='G'><parameter name='P' id='3' type='List'/>"
				+ "<parameter name='Q' id='4' type='money'/></parameter-group>"), XmlParameterManager.class);
		VALUES.put("G/3/0", "first");
		VALUES.put("G/3/2", "third");
		ParameterManager manager = factory.getParameterManager("G");
		assertEquals("first", manager.getParameter("P"));
		assertEquals("third", manager.getParameter("P", 2));
		assertNull(manager.getParameter("P", 1));

		Map<String, Integer> types = new HashMap<>();
		for (Object d : manager.getParameterDescriptors()) {
			ParameterElement e = ((ParameterDescriptor) d).getParameterElement();
			types.put(e.getName(), e.getType());
		}
		assertEquals(ParameterType.LIST, (int) types.get("P"));
		assertEquals(ParameterType.UNKNOWN, (int) types.get("Q"));

		factory.addParameterManager(group("<parameter-group name='G'><parameter name='P' id='5'/></parameter-group>"), XmlParameterManager.class);
		VALUES.put("G/5/0", "replaced");
		assertEquals("replaced", factory.getParameterManager("G").getParameter("P"));

		assertThrows(Exception.class, () -> factory.addParameterManager(
				group("<parameter-group name='H'><parameter name='P' id='x'/></parameter-group>"), XmlParameterManager.class));
		assertThrows(Exception.class, () -> factory.addParameterManager(
				group("<parameter-group name='H'><parameter name='P' id='1'/><parameter name='P' id='2'/></parameter-group>"), XmlParameterManager.class));
	}
}
