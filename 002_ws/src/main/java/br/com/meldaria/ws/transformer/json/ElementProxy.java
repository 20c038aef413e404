/*
 * Shows a Gson JsonObject through the JDOM Element API so code written for XML elements can read
 * JSON. The "$" property serves as text, any property can be read as an attribute, and object
 * values, or object items of arrays, become child proxies named after their key. Children are
 * built anew on each call, and Element methods not overridden here, such as getAttributes, still
 * see the empty state of the superclass.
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
    
    /**
     * Same key that Json2XMLParser uses for element text, so JSON produced there reads back as
     * text here.
     */
    private static final String CONTENT_PROPERTY = "$";
    
    private JsonObject jObject;
    
    private String name;
    
    /**
     * The name is held in this class and returned by getName instead of being passed to the
     * Element constructor.
     */
    public ElementProxy(String name, JsonObject o) {
        this.name = name;
        this.jObject = o;
    }
    
    @Override
    public String getName() {
        return name;
    }
    
    @Override
    public String getText() {
        JsonElement jsonElem = jObject.get(CONTENT_PROPERTY);
        if (jsonElem != null) {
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
        if (attValue != null) {
            att = new Attribute(name, attValue);
        }
        return att;
    }
    
    @Override
    public String getAttributeValue(String name) {
        // Any property key counts, including "$" and keys of nested values, since the lookup is a
        // plain get on the object.
        JsonElement elem = jObject.get(name);
        if (elem != null) {
            return elem.getAsString();
        }
        return null;
    }
    
    @Override
    public List getChildren() {
        List<ElementProxy> l = new ArrayList<ElementProxy>();
        Iterator<Entry<String, JsonElement>> entryIterator = jObject.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Entry<String, JsonElement> e = entryIterator.next();
            JsonElement child = e.getValue();
            // Each object array item becomes a separate child with the array's key; other array
            // items and primitive properties are skipped.
            if (child.isJsonArray()) {
                JsonArray ja = child.getAsJsonArray();
                Iterator iterator = ja.iterator();
                while (iterator.hasNext()) {
                    JsonElement je = (JsonElement) iterator.next();
                    if (je.isJsonObject()) {
                        l.add(new ElementProxy(e.getKey(), je.getAsJsonObject()));
                    }
                }
            } else if (child.isJsonObject()) {
                l.add(new ElementProxy(e.getKey(), child.getAsJsonObject()));
            }
        }
        return l;
    }
    
    @Override
    public List getChildren(String name) {
        List<ElementProxy> l = new ArrayList<ElementProxy>();
        Iterator<Entry<String, JsonElement>> entryIterator = jObject.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Entry<String, JsonElement> e = entryIterator.next();
            JsonElement child = e.getValue();
            // Array values give one child per object item; a single object under the name gives
            // one child.
            if (child.isJsonArray() && e.getKey().equals(name)) {
                JsonArray ja = child.getAsJsonArray();
                Iterator iterator = ja.iterator();
                while (iterator.hasNext()) {
                    JsonElement je = (JsonElement) iterator.next();
                    if (je.isJsonObject()) {
                        l.add(new ElementProxy(e.getKey(), je.getAsJsonObject()));
                    }
                }
            } else if (child.isJsonObject() && e.getKey().equals(name)) {
                l.add(new ElementProxy(e.getKey(), child.getAsJsonObject()));
            }
        }
        return l;
    }
    
    @Override
    public Element getChild(String name) {
        // An array yields its first object item; a missing key, a primitive, or an array without
        // objects yields null.
        JsonElement elem = jObject.get(name);
        if (elem != null && elem.isJsonArray()) {
            List children = getChildren(name);
            return children.isEmpty() ? null : (Element) children.get(0);
        }
        if (elem == null || !elem.isJsonObject()) {
            return null;
        } else {
            // Only an object reaches here, and getAsJsonObject does not return null for it, so
            // the null branch below is not reached.
            JsonObject json = elem.getAsJsonObject();
            if (json == null) {
                throw new RuntimeException("Objeto json inválido.");
            } else {
                return new ElementProxy(name, json);
            }
        }
    }
    
    @Override
    public String toString() {
        // Gives the wrapped JSON text, not an XML rendering.
        return jObject.toString();
    }
}
