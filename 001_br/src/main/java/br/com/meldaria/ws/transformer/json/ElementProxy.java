/*
 * Presents a Gson JsonObject through the JDOM Element API so code written against Element can read
 * JSON input. The "$" property serves as text and value, any property can be read as an attribute,
 * and object or array-of-object properties become child proxies built on each call with the
 * property key as their name. Nothing is copied into the Element superclass, so only the
 * overridden methods reflect the JSON.
 */
package br.com.meldaria.ws.transformer.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

import org.jdom.Attribute;
import org.jdom.Element;

public class ElementProxy extends Element {

	private static final long serialVersionUID = 1L;
	
	private static final String CONTENT_PROPERTY = "$";
	
	private JsonObject jObject;
	
	/**
	 * Held here because the superclass is built with no name, so getName must answer from this
	 * field.
	 */
	private String name;


	public ElementProxy(String name, JsonObject o) {
		this.name = name;
		this.jObject = o;
	}

	@Override
	public String getName() {
		return this.name;
	}
	
	@Override
	public String getText() {
		JsonElement jsonElem = jObject.get(CONTENT_PROPERTY);
		if(jsonElem != null){
			return jsonElem.getAsString();
		}
		return null;
	}

	@Override
	public String getValue() {
		return getText();
	}

	@Override
	public Attribute getAttribute(String name) {
		String attValue = getAttributeValue(name);
		Attribute att = null;
		if(attValue != null){
			// A new Attribute is made on each call and is not linked back, so changing it leaves
			// the JSON untouched.
			att = new Attribute(name, attValue);
		}
		return att;
	}

	@Override
	public String getAttributeValue(String name) {
		// Any key is looked up, including "$", so getAttributeValue("$") returns the same string
		// as getText.
		JsonElement elem = jObject.get(name);
		if(elem != null){
			return elem.getAsString();
		}
		return null;
	}

	@Override
	public List getChildren() {
		List<ElementProxy> l = new ArrayList<ElementProxy>();
		
		// Primitive and null properties are never children; they are reached only through
		// getAttributeValue.
		Iterator<Entry<String, JsonElement>> it = jObject.entrySet().iterator();
		while(it.hasNext()){
			Entry<String, JsonElement> e = it.next();
			JsonElement child = e.getValue();

			// Each object array item becomes a separate child with the key's name; other items are
			// skipped.
			if(child.isJsonArray()){
				JsonArray ja = child.getAsJsonArray();
				Iterator iterator = ja.iterator();
				while(iterator.hasNext()){
					JsonElement je = (JsonElement)iterator.next();  
					if(je.isJsonObject()){
						l.add(new ElementProxy(e.getKey(), je.getAsJsonObject()));
					}
				}
			}else if(child.isJsonObject()){
				l.add(new ElementProxy(e.getKey(), child.getAsJsonObject()));
			}
		}
		
		return l;
	}

	@Override
	public List getChildren(String name) {
		List<ElementProxy> l = new ArrayList<ElementProxy>();
		
		Iterator<Entry<String, JsonElement>> it = jObject.entrySet().iterator();
		while(it.hasNext()){
			Entry<String, JsonElement> e = it.next();
			JsonElement child = e.getValue();

			// Array values give one child per item; a single object under the name gives one
			// child.
			if(child.isJsonArray() && e.getKey().equals(name)){
				JsonArray ja = child.getAsJsonArray();
				Iterator iterator = ja.iterator();
				while(iterator.hasNext()){
					JsonElement je = (JsonElement)iterator.next();  
					if(je.isJsonObject()){
						l.add(new ElementProxy(e.getKey(), je.getAsJsonObject()));
					}
				}
			}else if(child.isJsonObject() && e.getKey().equals(name)){
				l.add(new ElementProxy(e.getKey(), child.getAsJsonObject()));
			}
		}
		
		return l;
	}

	@Override
	public Element getChild(String name) {
		JsonElement elem = jObject.get(name);
		if(elem != null && elem.isJsonArray()){
			// For an array the first object item is returned, or null when it holds none;
			// {"a":[1,{"x":"y"}]} gives the proxy for {"x":"y"}.
			List children = getChildren(name);
			return children.isEmpty() ? null : (Element)children.get(0);
		}
		// A primitive or JSON null under the name yields no child.
		if(elem == null || !elem.isJsonObject()){
			return null;
		}
		
		// Only an object reaches here, so the null check below does not fail.
		JsonObject json = elem.getAsJsonObject();
		if(json == null){
			throw new RuntimeException("Objeto json inválido.");
		}
		return new ElementProxy(name, json);
	}
	
	@Override
	public String toString() {
		// Gives the wrapped JSON text, not XML.
		return jObject.toString();
	}
}
