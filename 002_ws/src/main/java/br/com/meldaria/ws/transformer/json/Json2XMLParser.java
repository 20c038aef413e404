/*
 * Converts between JDOM elements and Gson objects in both directions. Element to JSON puts text
 * under "$", attributes as properties and children under their names, using an optional Types
 * table, keyed by paths such as "root/child@attr" or "root/child.$", to pick number, boolean or
 * array output. JSON to element reverses this: primitives become attributes or text, objects and
 * object arrays become child elements. Types is built from a text resource of "path:TYPE" lines
 * before conversion and is only read afterwards.
 */
package br.com.meldaria.ws.transformer.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.jdom.Attribute;
import org.jdom.Element;

public class Json2XMLParser {

    public static final String XML_CONTENT_KEY = "$";

    /**
     * ARRAY only forces a single child into an array; the other values choose how a text or
     * attribute value is written.
     */
    public enum JsonType {
        STRING, INTEGER, DECIMAL, ARRAY, BOOLEAN
    }

    /**
     * Exact paths live in a map and "$$"-marked patterns in an ordered list of {regex, type}
     * pairs.
     */
    public static class Types {

        public String initialPath;

        Map<String, JsonType> mapTypes = new HashMap<String, Json2XMLParser.JsonType>();

        ArrayList<Object[]> regexTypes = new ArrayList<Object[]>();

        public Types() {
        }

        public Types(String initialPath) {
            this.initialPath = initialPath;
        }

        /**
         * A "$$" prefix marks a regex; either kind is prefixed with initialPath plus "/". With
         * initialPath "responseBody", "cliente@id" is stored as "responseBody/cliente@id", which
         * matches attribute id of child cliente under a root named responseBody.
         */
        public void registerType(String path, JsonType type) {
            boolean isRegex = path.startsWith("$$");
            if (isRegex) {
                path = path.substring(2);
            }
            String fullPath = StringUtils.isEmpty(initialPath) ? path : getInitialPath().concat(path);
            if (isRegex) {
                regexTypes.add(new Object[] {fullPath, type});
            } else {
                mapTypes.put(fullPath, type);
            }
        }

        public String getInitialPath() {
            if (StringUtils.isEmpty(initialPath)) {
                return "";
            } else {
                return initialPath + "/";
            }
        }

        /**
         * An exact match wins; otherwise patterns are tried in registration order and the first
         * that matches the whole path is returned, else null.
         */
        public JsonType getType(String path) {
            JsonType type = mapTypes.get(path);
            if (type == null) {
                for (Object[] obj : regexTypes) {
                    String regex = (String) obj[0];
                    if (path.matches(regex)) {
                        return (JsonType) obj[1];
                    }
                }
            }
            return type;
        }

        public static Types buildFromResource(InputStream in) throws Exception {
            return buildFromResource(null, in);
        }

        /**
         * Each non-blank line is split on ":" and its second part must be an exact JsonType name,
         * or valueOf throws; text after a second colon is ignored. A line without ":" aborts with
         * IllegalStateException. Closing the reader also closes the given stream.
         */
        public static Types buildFromResource(String initialPath, InputStream in) throws Exception {
            Types types = new Types(initialPath);
            BufferedReader buffReader = null;
            try {
                buffReader = new BufferedReader(new InputStreamReader(in));
                String line = null;
                while ((line = buffReader.readLine()) != null) {
                    if (StringUtils.isNotEmpty(line)) {
                        if (line.contains(":")) {
                            String[] values = line.split(":");
                            String path = values[0];
                            JsonType type = JsonType.valueOf(values[1]);
                            types.registerType(path, type);
                        } else {
                            throw new IllegalStateException("Linha deve conter o formato 'path:jsontype'");
                        }

                    }
                }
            } finally {
                if (buffReader != null) {
                    buffReader.close();
                }
            }
            return types;
        }

    }

    /**
     * Prints a sample element, its JSON form, and the element rebuilt from that JSON.
     */
    public static void main(String[] args) throws Exception {
        Element elem = XMLUtils.buildDocumentFromString(
                "<teste a='1' b='2'><filho fa='1' fb='2'>Filho1</filho><filho fa='3' fb='4'>Filho2<neto na='1' nb='2'>Neto1</neto></filho></teste>")
                .getRootElement();
        System.out.println(XMLUtils.elementToString(elem));
        JsonObject jsObject = Json2XMLParser.elementToJson(elem);
        System.out.println(jsObject);
        System.out.println(XMLUtils.elementToString(Json2XMLParser.jsonToElement("teste", jsObject)));
    }

    /**
     * The root element's name starts every path, so config paths must begin with it.
     */
    public static JsonObject elementToJson(Element elem) {
        return elementToJson(elem, elem.getName(), null);
    }

    public static JsonObject elementToJson(Element elem, Types types) {
        return elementToJson(elem, elem.getName(), types);
    }

    @SuppressWarnings("unchecked")
    private static JsonObject elementToJson(Element elem, String currentPath, Types types) {
        JsonObject jsonObj = new JsonObject();

        if (StringUtils.isNotEmpty(elem.getText())) {
            setTypedProperty(jsonObj, XML_CONTENT_KEY, elem.getText(), currentPath + "." + XML_CONTENT_KEY, types);
        }
        for (Attribute att : (List<Attribute>) elem.getAttributes()) {
            setTypedProperty(jsonObj, att.getName(), att.getValue(), currentPath + "@" + att.getName(), types);
        }
        if (!elem.getChildren().isEmpty()) {
            Map<String, JsonArray> mapChildsByName = new HashMap<String, JsonArray>();
            for (Element childElem : (List<Element>) elem.getChildren()) {
                JsonArray jsonChilds = mapChildsByName.get(childElem.getName());
                if (jsonChilds == null) {
                    jsonChilds = new JsonArray();
                    mapChildsByName.put(childElem.getName(), jsonChilds);
                }
                jsonChilds.add(elementToJson(childElem, currentPath + "/" + childElem.getName(), types));
            }
            Entry<String, JsonArray> entry = null;
            Iterator<Entry<String, JsonArray>> it = mapChildsByName.entrySet().iterator();
            while (it.hasNext()) {
                entry = it.next();
                boolean isArray = entry.getValue().size() > 1;
                String path = currentPath + "/" + entry.getKey();
                // One child is wrapped in an array only when the config types its path as ARRAY.
                if (!isArray && types != null) {
                    isArray = types.getType(path) == JsonType.ARRAY;
                }
                if (isArray) {
                    jsonObj.add(entry.getKey(), entry.getValue());
                } else {
                    jsonObj.add(entry.getKey(), entry.getValue().get(0));
                }
            }
        }

        return jsonObj;
    }

    /**
     * JsonNull entries are skipped; primitives become attributes, except "$", which becomes text.
     * An object becomes one child element and an array of objects one child per item, each named
     * by the key.
     */
    public static Element jsonToElement(String elementName, JsonObject json) {
        Element elem = new Element(elementName);

        Iterator<Entry<String, JsonElement>> entryIt = json.entrySet().iterator();
        while (entryIt.hasNext()) {
            Entry<String, JsonElement> e = entryIt.next();
            if (e.getValue() instanceof JsonNull) {
                continue;
            }
            if (e.getValue() instanceof JsonPrimitive) {
                if (XML_CONTENT_KEY.equals(e.getKey())) {
                    elem.setText(e.getValue().getAsString());
                } else {
                    elem.setAttribute(e.getKey(), e.getValue().getAsString());
                }
            } else if (e.getValue() instanceof JsonArray) {
                JsonArray jsonArray = e.getValue().getAsJsonArray();
                // Se for array primitivo, converte para um nó com o nome do
                // primeiro nível e ítens normais caso contrário.
                if (jsonArray.size() > 0 && jsonArray.get(0) instanceof JsonPrimitive) {
                    Element childElem = new Element(e.getKey());
                    Iterator it = jsonArray.iterator();
                    while (it.hasNext()) {
                        JsonElement jsonObj = (JsonElement) it.next();
                        childElem.addContent(new Element("element").setText(jsonObj.getAsString()));
                    }

                    elem.addContent(childElem);
                } else {
                    Iterator it = jsonArray.iterator();
                    while (it.hasNext()) {
                        JsonElement jsonObj = (JsonElement) it.next();
                        // Items here are cast to JsonObject, so every item of a non-primitive
                        // array must be an object.
                        elem.addContent(jsonToElement(e.getKey(), (JsonObject) jsonObj));
                    }
                }
            } else if (e.getValue() instanceof JsonObject) {
                elem.addContent(jsonToElement(e.getKey(), (JsonObject) e.getValue()));
            } else {
                throw new IllegalStateException("Conversão do tipo não implementada: " + json.getClass());
            }
        }
        return elem;
    }

    /**
     * Null or empty values add no property, and untyped paths stay strings. Numbers go through
     * BigDecimalUtil and are then narrowed, so a value parsed as 12.7 typed INTEGER is written as
     * 12.
     */
    private static void setTypedProperty(JsonObject jsonObj, String propertyName, String value, String path,
            Types types) {
        if (StringUtils.isEmpty(value)) {
            return;
        }
        JsonType jsonType = null;
        if (types != null) {
            jsonType = types.getType(path);
        }
        if (jsonType == null) {
            jsonType = JsonType.STRING;
        }
        switch (jsonType) {
        case INTEGER:
            jsonObj.addProperty(propertyName, BigDecimalUtil.getValueOrZero(BigDecimalUtil.valueOf(value)).intValue());
            break;
        case DECIMAL:
            jsonObj.addProperty(propertyName, BigDecimalUtil.getValueOrZero(BigDecimalUtil.valueOf(value)).doubleValue());
            break;
        case BOOLEAN:
            jsonObj.addProperty(propertyName, asBoolean(value));
            break;
        default:
            jsonObj.addProperty(propertyName, value);
            break;
        }
    }

    /**
     * Trimmed and case-insensitive: " s " and "TRUE" give true; "N", "1" or null give false.
     */
    private static boolean asBoolean(String value) {
        return value != null && (value.trim().equalsIgnoreCase("S") || value.trim().equalsIgnoreCase("true"));
    }

}
