/*
 * Holds an allow-list of services read from the servicos-genericos.xml resource beside this class
 * and answers whether a "Class.method" name is on it. load must run before containsSevice, which
 * otherwise finds nothing; each service element maps its name attribute to the set of its
 * non-empty method texts.
 */
package br.com.meldaria.ws.servicosgenericos;

import com.meldaria.util.StringUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class ServicosGenericos {

	private static Map<String, Set<String>> listServices = new HashMap<String, Set<String>>();

	
	public static boolean containsSevice(String service) { 
		boolean listed = false;
		
		if(service != null) {

			int index = service.lastIndexOf(".");

			// A name without a dot or with only a leading dot is rejected; "a.b.Svc.run" splits
			// into class "a.b.Svc" and method "run".
			if(index > 0) {

				String methodName = service.substring(index + 1);
				String className = service.substring(0, index);

				Set<String> methods = listServices.get(className);

				if(methods ==  null) {
					listed = false;

				}else if(methods.isEmpty()) {
					// A service listed with no method elements allows every method of that class.
					listed = true;

				} else {
					listed = methods.contains(methodName);
				}
			}	
		}
		
		return listed;
	}


	public static void load() {
		InputStream in = null;
		
		try {
			in = ServicosGenericos.class.getResourceAsStream("servicos-genericos.xml");
			Element servRootElem = new SAXBuilder().build(in).getRootElement();
			
			List<Element> servicesList = servRootElem.getChildren("service");
			
			for (Element servElem : servicesList) {
				
				String servName = servElem.getAttributeValue("name");
				Set<String> sevMethods = new HashSet<String>();
				
				List<Element> methodsElemList = (List<Element>)servElem.getChildren("method");
				for (Element methElem : methodsElemList) {
					String methName = StringUtils.getEmptyAsNull(methElem.getText()); 
					if(methName != null) {
						sevMethods.add(methName);
					}
				}
				
				// A repeated service name replaces the earlier set instead of merging with it.
				listServices.put(servName, sevMethods);
			}
			

		} catch(Exception e){
			// Read or parse failures are only printed; services put before the failure stay in the
			// map.
			e.printStackTrace();
		}finally{
			if(in != null){
				try {
					in.close();
				}catch(Exception x){}
			}
		}
		
	}


}
