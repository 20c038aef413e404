/*
 * Adapts Json2XMLParser to the transformer contract under the type "json2xml": requests arrive as
 * a JsonObject and leave as a JDOM element named requestBody, and responses go from an element
 * back to JSON, typed by a per-resource config file read through the servlet context.
 */
package br.com.meldaria.ws.transformer.json;

import br.com.meldaria.ws.transformer.ServiceDataTransformer;
import br.com.meldaria.ws.transformer.json.Json2XMLParser.Types;

import com.google.gson.JsonObject;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.jdom.Element;

public class Json2XMLDataTransformer implements ServiceDataTransformer {
    
    public static final String TYPE = "json2xml";

    private static final String RESOURCES_PATH = "WEB-INF/resources/json2xml/";

    private static final String FILE_EXTENSION = ".json2xml";

    private Map<String, Types> transformersConfig;

    private ServletContext servletContext;

    public Json2XMLDataTransformer(ServletContext servletContext) {
        this.transformersConfig = new HashMap<String, Types>();
        this.servletContext = servletContext;
    }

    /**
     * Loads WEB-INF/resources/json2xml/<resource>.json2xml once and caches it, caching null too
     * when the file is absent so it is not looked up again. Paths in the file are prefixed
     * "responseBody/".
     */
    private Types getTransformerConfig(String resourceName) throws Exception {
        Types types = null;
        if (transformersConfig.containsKey(resourceName)) {
            types = transformersConfig.get(resourceName);
        } else {
            InputStream in = servletContext
                    .getResourceAsStream(RESOURCES_PATH + resourceName + FILE_EXTENSION);
            if (in != null) {
                types = Types.buildFromResource("responseBody", in);
            }
            transformersConfig.put(resourceName, types);
        }
        return types;
    }

    @Override
    public Object transformRequest(String resourceName, Object toConvert) throws Exception {

        // The resource name plays no part here; the root element is always named requestBody.
        return Json2XMLParser.jsonToElement("requestBody", (JsonObject) toConvert);
    }

    @Override
    public Object transformResponse(String resourceName, Object toConvert) throws Exception {
        // With no config file every value stays a string and only repeated child names become
        // arrays.
        return Json2XMLParser.elementToJson((Element) toConvert, getTransformerConfig(resourceName));
    }

    @Override
    public String getType() {
        return TYPE;
    }

}
