/*
 * Converts between JDOM elements and Gson objects in both directions. elementToJson walks an
 * element recursively, putting text under "$", attributes as properties and children grouped by
 * name, and builds a path for each value so an optional Types table can pick the JSON type to emit
 * and whether a single child must still be an array. jsonToElement goes back without Types:
 * primitives become attributes or text, objects and arrays become child elements. main runs a
 * round trip on a sample document and prints each stage.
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

	public static final String XML_CONTENT_KEY = "$"; //Seria a representação interna "element".XX.XX

	public static void main(String[] args) throws Exception {
		Element elem = XMLUtils.buildDocumentFromString("" 
						+"<teste a='1' b='2'>"
						+	"<filho fa='1' fb='2'>Filho1</filho>"
						+	"<filho fa='3' fb='4'>Filho2"
						+		"<neto na='1' nb='2'>Neto1"
						+		"</neto>"
						+	"</filho>"
						+"</teste>").getRootElement();
		
		System.out.println(XMLUtils.elementToString(elem));

		JsonObject jsObject = elementToJson(elem);
		System.out.println(jsObject);
		System.out.println(XMLUtils.elementToString(jsonToElement("teste", jsObject)));
	}

	/**
	 * The path starts at the element's own name; without Types every value is emitted as a string.
	 */
	public static JsonObject elementToJson(Element elem){
		return elementToJson(elem, elem.getName(), null);
	}

	public static JsonObject elementToJson(Element elem, Types types){
		return elementToJson(elem, elem.getName(), types);
	}

	@SuppressWarnings("unchecked")
	private static JsonObject elementToJson(Element elem, String currentPath, Types types){
		JsonObject jsonObj = new JsonObject();

		if (StringUtils.isNotEmpty(elem.getText())) {

			setTypedProperty(jsonObj, XML_CONTENT_KEY, elem.getText(), currentPath + ".$", types);

		}

		// Attributes get the same typing as text, and an empty attribute value adds no property.
		for (Attribute att: (List<Attribute>)elem.getAttributes()) {
			setTypedProperty(jsonObj, att.getName(), att.getValue(), currentPath + "@" + att.getName(), types);
		}

		if (!elem.getChildren().isEmpty()) {
			// Children are grouped by name first, so non-adjacent siblings with one name merge
			// into a single array; the keys are then added in HashMap order, not document order.
			Map<String, JsonArray> mapChildsByName = new HashMap<String, JsonArray>();
			for (Element childElem: (List<Element>)elem.getChildren()) {
				JsonArray jsonChilds = mapChildsByName.get(childElem.getName());
				if (jsonChilds == null) {
					jsonChilds = new JsonArray();
					mapChildsByName.put(childElem.getName(), jsonChilds);
				}
				jsonChilds.add(elementToJson(childElem, currentPath + "/" + childElem.getName(), types));
			}

			for (Entry<String, JsonArray> entry : mapChildsByName.entrySet()) {
				// Two or more children always give an array; a lone child becomes an array only if
				// Types maps its path to ARRAY, so a single "teste/filho" stays an object unless
				// typed.
				boolean isArray = entry.getValue().size() > 1;
				String path = currentPath + "/" + entry.getKey();

				if (!isArray && types != null) {
					isArray = types.getType(path) == JsonType.ARRAY;
				}

				if (isArray) {
					jsonObj.add(entry.getKey(), entry.getValue());
				} else {
					JsonElement jsonElement = entry.getValue().get(0);
					// A child with the same name as an attribute already added absorbs the
					// attribute's value: if its JSON text has "$" anywhere the value goes in under
					// the attribute name, otherwise as its "$" text. For <a x='1'><x>t</x></a>,
					// the child becomes {"$":"t","x":"1"}.
					if((jsonObj.get(entry.getKey()) != null) && (jsonElement != null)) {
						String strValue = jsonObj.get(entry.getKey()).getAsString();
						JsonObject objJson = jsonElement.getAsJsonObject();
						boolean hasCaracterDolar = objJson != null ? objJson.toString().indexOf("$") > -1 : false;
						if(hasCaracterDolar) {
							objJson.addProperty(entry.getKey(), strValue);
							jsonElement = objJson;
						}else {
							setTypedProperty(jsonElement.getAsJsonObject(), Json2XMLParser.XML_CONTENT_KEY, strValue, currentPath + ".$", types);
						}
					}
					// add replaces any property with this key, so the attribute merged above is
					// not kept on the parent as well.
					jsonObj.add(entry.getKey(), jsonElement);
				}
			}
		}
		return jsonObj;
	}

	/**
	 * Converte um JsonObject em Element: a chave "$" vira o texto do elemento,
	 * valores primitivos viram atributos e objetos/arrays viram elementos filhos.
	 */
	public static Element jsonToElement(String elementName, JsonObject json) {
		Element elem = new Element(elementName);
		Iterator<Entry<String, JsonElement>> it = json.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, JsonElement> e = it.next();
			// JSON nulls yield neither an attribute nor a child.
			if(e.getValue() instanceof JsonNull) {
				continue;
			}else if(e.getValue() instanceof JsonPrimitive) {
				String key = e.getKey();
				// A key that StringUtils.isNumeric accepts is not a valid XML attribute name, so
				// it gets an underscore: "10" becomes "_10".
				if(StringUtils.isNumeric(key)) {
					key = "_" + key;
					System.out.println("[Json2XMLParser] " + "Chave " + key + " com valor inv\u00c3\u00a1lido para atributo XML, ser\u00c3\u00a1 adicionado _ como trativa ao nome do atributo.");
				}
				if(XML_CONTENT_KEY.equals(e.getKey())) {
					elem.setText(e.getValue().getAsString());
				}else {
					elem.setAttribute(key, e.getValue().getAsString());
				}
			}else if(e.getValue() instanceof JsonArray) {
				JsonArray jsonArray = e.getValue().getAsJsonArray();
				// Only the first item decides: a primitive there gives one wrapper element with an
				// <element> child per item, so {"ids":[1,2]} becomes
				// <ids><element>1</element><element>2</element></ids>.
				if(jsonArray.size() > 0 
						&& jsonArray.get(0) instanceof  JsonPrimitive) {
					Element childElem = new Element(e.getKey());
					for (JsonElement item : jsonArray) {
						childElem.addContent(new Element("element").setText(item.getAsString()));	
					}
					elem.addContent(childElem);
				}else {
					for (JsonElement item : jsonArray) {
						// Each item must then be an object and becomes a sibling element named by
						// the key; any other item fails on the cast.
						elem.addContent(jsonToElement(e.getKey(), (JsonObject) item));	
					}	
				}
			}else if(e.getValue() instanceof JsonObject) {
				elem.addContent(jsonToElement(e.getKey(), (JsonObject) e.getValue()));
			}else {
				throw new IllegalStateException("Convers\u00c3\u00a3o do tipo n\u00c3\u00a3o implementada: " + json.getClass());
			}
		}
		return elem;
	}

	/**
	 * ARRAY only controls wrapping of a lone child; as a value type it falls to the plain string
	 * case in setTypedProperty.
	 */
	public enum JsonType{
		STRING,
		INTEGER,
		DECIMAL,
		ARRAY,
		BOOLEAN;
	}

	/**
	 * Maps paths to JsonType, checking exact paths first and then patterns in registration order.
	 */
	public static class Types {

		public String initialPath;

		Map<String, JsonType> mapTypes = new HashMap<String, JsonType>();

		ArrayList<Object[]> regexTypes = new ArrayList<Object[]>();

		public Types() {}

		public Types(String initialPath) {
			this.initialPath = initialPath;
		}

		public void registerType(String path, JsonType type) {
			// A leading "$$" marks the rest as a regular expression matched against the whole path
			// by String.matches; the initial path is prepended as literal text to the pattern.
			boolean isRegex = path.startsWith("$$");
			if(isRegex) {
				path = path.substring(2);
			}
			String fullPath = StringUtils.isEmpty(this.initialPath) ? path : getInitialPath().concat(path);
			if(isRegex) {
				regexTypes.add(new Object[] {fullPath, type});
			}else {
				mapTypes.put(fullPath, type);
			}
		}
		
		public String getInitialPath() {
			if(StringUtils.isEmpty(this.initialPath)) {
				return "";
			} else {
				return this.initialPath + "/";
			}
		}



		public JsonType getType(String path) {
			// An exact entry wins over patterns; null means no type is known, which
			// setTypedProperty treats as STRING.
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

		public static Types buildFromResource(String initialPath, InputStream in) throws Exception {
			Types types = new Types(initialPath);
			BufferedReader buffReader = null;
			try {
				// The reader uses the platform default charset.
				buffReader = new BufferedReader(new InputStreamReader(in));
				String line = null;
				while ((line = buffReader.readLine()) != null) {
					if (StringUtils.isNotEmpty(line)) {
						// Only the first two colon-separated pieces are used; the type name must
						// match a constant exactly, spaces included, or valueOf throws, and a line
						// ending at the colon fails on values[1].
						if (line.contains(":")) {
							String values[] = line.split(":");
							String path = values[0];
							JsonType type = JsonType.valueOf(values[1]);
							types.registerType(path, type);
						} else {
							throw new IllegalStateException("Linha deve conter o formato 'path:jsontype'");
						}
					}
				}
			} finally {
				// Closing the reader also closes the caller's stream.
				if (buffReader != null) {
					buffReader.close();
				}
			}
			return types;
		}

	}

	/**
	 * Empty values write no property at all. INTEGER and DECIMAL pass through
	 * BigDecimalUtil.valueOf and getValueOrZero before intValue or doubleValue, so "12.7" typed
	 * INTEGER becomes 12; ARRAY and STRING store the raw string.
	 */
	private static void setTypedProperty(JsonObject jsonObj, String propertyName, String value, String path, Types types) {
		if (StringUtils.isEmpty(value)){
			return;
		}

		JsonType jsonType = null;
		if (types != null) {
			jsonType = types.getType(path);
		}
		if(jsonType == null) {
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

	private static boolean asBoolean(String value) {
		// Only "S" or "true", ignoring case and outer spaces, give true; "N", "1" or anything else
		// give false.
		return value != null && (value.trim().equalsIgnoreCase("S")||value.trim().equalsIgnoreCase("true"));
	}
}
