/*
 * Converts service bodies between Gson JSON objects and JDOM elements by delegating to
 * Json2XMLParser. Requests pass straight through under a requestBody root. Responses use type
 * settings for each resource, loaded from the web app's resources and cached.
 */
package br.com.meldaria.ws.transformer.json;

import br.com.meldaria.ws.transformer.ServiceDataTransformer;

import com.google.gson.JsonObject;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.jdom.Element;

public class Json2XMLDataTransformer implements ServiceDataTransformer {

	public static final String TYPE = "json2xml";
	private static final String RESOURCES_PATH = "/WEB-INF/resources/json2xml/";
	private static final String FILE_EXTENSION = ".json2xml";
	/**
	 * Holds settings per resource name, including null for resources with no file, so repeat
	 * lookups skip the servlet context.
	 */
	private Map<String, Json2XMLParser.Types> transformersConfig = new HashMap<String, Json2XMLParser.Types>();
	private ServletContext servletContext;

	public Json2XMLDataTransformer(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	private Json2XMLParser.Types getTransformerConfig(String resourceName) throws Exception {
		Json2XMLParser.Types types = null;
		if (transformersConfig.containsKey(resourceName)) {
			types = transformersConfig.get(resourceName);
		} else {
			// For resource "orders" this reads /WEB-INF/resources/json2xml/orders.json2xml.
			InputStream in = servletContext.getResourceAsStream(RESOURCES_PATH + resourceName + FILE_EXTENSION);
			if (in != null) {
				types = Json2XMLParser.Types.buildFromResource("responseBody", in);
			}
			transformersConfig.put(resourceName, types);
		}
		return types;
	}

	@Override
	public Object transformRequest(String resourceName, Object toConvert) throws Exception {
		// A null input becomes an empty JsonObject. Any other type fails the cast with
		// ClassCastException.
		JsonObject convertValue = new JsonObject();
		if (toConvert != null) {
			convertValue = (JsonObject) toConvert;
		}
		return Json2XMLParser.jsonToElement("requestBody", convertValue);
	}

	@Override
	public Object transformResponse(String resourceName, Object toConvert) throws Exception {
		// The settings passed on are null when the resource has no settings file.
		return Json2XMLParser.elementToJson((Element) toConvert, getTransformerConfig(resourceName));
	}

	@Override
	public String getType() {
		return TYPE;
	}

}
