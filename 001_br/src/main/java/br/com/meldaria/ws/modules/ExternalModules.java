/*
 * Keeps a static, process-wide registry of extension descriptors keyed by context.
 * registryExtension reads each classpath resource named META-INF/<ctx>-extension.xml and stores
 * its root element, the getters look entries up by context or by the text of an appkey child, and
 * unregistryExtension drops them. isExternalModule does not consult the registry: a context is
 * external only by its absence from the fixed SNK_CTX list.
 */
package br.com.meldaria.ws.modules;

import com.meldaria.util.ClasspathUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class ExternalModules {
	
	/**
	 * Contexts treated as internal; each has a leading slash, which isExternalModule adds to its
	 * argument before the lookup.
	 */
	public static final List<String> SNK_CTX = Arrays.asList(
			"/armazem",
			"/mgebeneficio",
			"/checkout",
			"/mgecom",
			"/mgecontab",
			"/mge",
			"/mgecot",
			"/mgectbz",
			"/mgefgv",
			"/mgefin",
			"/mgegi",
			"/mgeimobilizado",
			"/mgeinvent",
			"/mgeliv",
			"/mgepes",
			"/mgepesq",
			"/mgeprod",
			"/mgeos",
			"/mgewms",
			"/workflow",
			"/msdweb",
			"/msd",
			"/msdwap"
	);

	/**
	 * Registered entries stay until unregistryExtension is called.
	 */
	private static HashMap<String, Element> extensions = new HashMap<String, Element>();


	@SuppressWarnings("unchecked")
	public static void registryExtension(String ctx)throws IOException, JDOMException, URISyntaxException{

		if(ctx==null) return;

		String descriptorName = String.format("META-INF/%s-extension.xml", ctx);
		List<InputStream> resourceInputStream = ClasspathUtils.getResourceInputStream(descriptorName);
		for (InputStream inputStream : resourceInputStream) {
			log(String.format("Lendo descritor de '%s'", descriptorName));
			SAXBuilder saxBuilder = new SAXBuilder();

			Document descriptor = saxBuilder.build(inputStream);

			// Every stream found is parsed, and each one overwrites the last under the same key,
			// so the last resource read wins.
			extensions.put(ctx, descriptor.getRootElement());
		}
	}


	/**
	 * Verifica o contexto informado é de um modulo externo.
	 */
	public static boolean isExternalModule(String context) {
		/*
		 * Mantem o "/" no formato SNK_CTX
		 */
		if(context!=null && !context.startsWith("/")) {
			context = "/"+context;
		}

		// A null context is never in the list, so it counts as external; "mgefin" becomes
		// "/mgefin", is found, and gives false.
		return SNK_CTX.contains(context)  == false;
	}


	/**
	 * Recupera a appkey cadastrada no modulo.
	 */
	public static String getAppkey(String context) {
		String appKey = null;

		if(context == null) return appKey;

		// The key must equal the ctx string passed to registryExtension; no slash is added here as
		// isExternalModule does.
		Element element = extensions.get(context);
		if (element != null) {
			appKey = getAppKey(element);
		}

		return appKey;
	}

	private static String getAppKey(Element element) {

		if(element.getChild("appkey") == null) {
			// Returning "" rather than null lets getRegisteredExtensionsByAppKey call equals
			// directly, so getAppkey gives "" for a registered descriptor without appkey and null
			// for an unknown context.
			return "";
		}

		return element.getChild("appkey").getValue();
	}


	public static Map<String, Element> getRegisteredExtensions(){
		// Returns a copy, so callers may iterate without affecting the registry.
		Map<String, Element> ext = new HashMap<String, Element>();
		for (Entry<String, Element> extElem : extensions.entrySet()) {
			ext.put(extElem.getKey(), extElem.getValue());
		}
		return ext;
	}


	public static Element getRegisteredExtensionsByAppKey(String appKey) {
		for (Entry<String, Element> extElem : extensions.entrySet()) {
			// The first match in HashMap order is returned, which is unspecified when two
			// descriptors share an appkey; a null appKey never matches.
			if(getAppKey(extElem.getValue()).equals(appKey)) {
				return extElem.getValue();
			}
		}
		return null;
	}

	public static Element getRegisteredExtensionsByContext(String context) {
		for (Entry<String, Element> extElem : extensions.entrySet()) {
			if(extElem.getKey().equals(context)) {
				return extElem.getValue();
			}
		}
		return null;
	}

	public static void unregistryExtension(String ctx) {
		extensions.remove(ctx);
	}

	private static void log(String l){
		System.out.println("[BootModuleServlet-CORE] "+l);
	}

}
