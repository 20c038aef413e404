/*
 * Keeps the classes and methods whose service calls are left out of statistics in a static map
 * filled from an XML resource, and answers whether a given dotted service name is in that map. The
 * map starts empty, so containSevice returns false for every name until load has run. Each call to
 * load adds or replaces entries without clearing earlier ones.
 */
package br.com.meldaria.ws.estatisticaservico;

import com.meldaria.util.StringUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class EstatisticaServicoBlackList {
	/**
	 * Keys are class names. An empty set means every method of that class is listed.
	 */
	private static Map<String, Set<String>> blackList = new HashMap<String, Set<String>>();
	
	public static boolean containSevice(String service) {
		boolean ignore = false;
		
		if(service != null) {
			// The text after the last dot is the method and the rest is the class, so "a.b.C.run"
			// gives class "a.b.C" and method "run". A name with no dot, or whose only dot is its
			// first character, gives index <= 0 and is never ignored.
			int index = service.lastIndexOf(".");
			
			if(index > 0) {
				String methodName = service.substring(index + 1);
				String className = service.substring(0, index);
				Set<String> methods = blackList.get(className);
				
				if(methods == null) {
					ignore = false;
				}else if(methods.isEmpty()) { //Ignora todos os metodos da classe
					ignore = true;
				}else {
					ignore = methods.contains(methodName); //Ignora apenas os metodos listados da classe
				}
			}
		}
		
		return ignore;
	}
	
	public static void load() {
		InputStream in = null;
		
		try {
			in = EstatisticaServicoBlackList.class.getResourceAsStream("estatistica-servico-lista-negra.xml");
			Element servRootElem = new SAXBuilder().build(in).getRootElement();
			List<Element> servicesList = servRootElem.getChildren("service");
			
			for (Element servElem : servicesList) {
				String servName = servElem.getAttributeValue("name");
				Set<String> sevMethods = new HashSet<String>();
				List<Element> methodsElemList = servElem.getChildren("method");

				for (Element methElem : methodsElemList) {
					// Values for which getEmptyAsNull returns null are skipped. If none remain,
					// the set stays empty, and containSevice reads that as every method of the
					// class.
					String methName = StringUtils.getEmptyAsNull(methElem.getText());
					
					if (methName != null) {
						sevMethods.add(methName);
					}
				}

				// A repeated service name replaces the earlier set.
				blackList.put(servName, sevMethods);
			}
		} catch (Exception e) {
			System.out.println("ERRO: Não foi possível carregar a lista de métodos ignorados pela estatísticas");
			e.printStackTrace();
		}finally {
			if(in != null) {
				try {in.close();} catch (Exception e) {}
			}
		}
	}
}
