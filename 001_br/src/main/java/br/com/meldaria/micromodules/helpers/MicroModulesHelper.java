package br.com.meldaria.micromodules.helpers;

import br.com.meldaria.extensions.actionbutton.ActionConfig;
import br.com.meldaria.extensions.actionbutton.ParamsActionConfig;
import br.com.meldaria.extensions.actionbutton.PromptParamActionConfig;

import java.util.Map;
import java.util.TreeMap;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class MicroModulesHelper {

	/**
	 * Writes an action button's configuration as XML text: an element named rootElemName whose
	 * attributes are the config's fields, in name order, with a "params" child holding one "param"
	 * element per prompt parameter. Null values are left out.
	 */
	public static String buildActionConfigXML(ActionConfig cfg, String rootElemName) throws Exception {
		Element root = new Element(rootElemName);
		setAttributes(root, cfg.getFields());
		Element params = new Element("params");
		for (ParamsActionConfig param : cfg.getParams()) {
			Element paramElem = new Element("param");
			setAttributes(paramElem, ((PromptParamActionConfig) param).getFields());
			params.addContent(paramElem);
		}
		root.addContent(params);
		return new XMLOutputter().outputString(root);
	}

	private static void setAttributes(Element elem, Map<String, Object> fields) {
		for (Map.Entry<String, Object> field : new TreeMap<String, Object>(fields).entrySet()) {
			if (field.getValue() != null)
				elem.setAttribute(field.getKey(), field.getValue().toString());
		}
	}
}
