/*
 * Answers whether a "Class.method" service name is excluded, using a static map from class name to
 * method names that load() fills from the XML resource estatistica-servico-lista-negra.xml beside
 * this class. Before load() runs the map is empty and every lookup returns false.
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
    private static Map<String,Set<String>> blackList = new HashMap<String, Set<String>>();
    
    /**
     * Splits at the last dot, so "a.b.Svc.run" gives class "a.b.Svc" and method "run"; null, a
     * name with no dot, or one whose only dot is at position 0 returns false.
     */
    public static boolean containSevice(String service){
        boolean ignore = false;
        if (service != null) {
            int index = service.lastIndexOf(".");
            if (index > 0){
                String methodName = service.substring(index + 1);
                String className = service.substring(0, index);
                Set<String> methods = blackList.get(className);
                if (methods == null){
                    ignore = false;
                } else if (methods.isEmpty()){
                    ignore = true; // Ignora todos os métodos
                } else {
                    ignore = methods.contains(methodName);
                }
            }
        }
        return ignore;
    }
    
    public static void load(){
        InputStream in = null;
        try {
            in = EstatisticaServicoBlackList.class.getResourceAsStream("estatistica-servico-lista-negra.xml");
            Element servRootElem = new SAXBuilder().build(in).getRootElement();
            List<Element> servicesList = servRootElem.getChildren("service");
            for (Element servElem : servicesList) {
                String servName = servElem.getAttributeValue("name");
                // Blank method texts are dropped, so a service whose method elements are all blank
                // gets an empty set and is excluded as a whole.
                Set<String> sevMethods = new HashSet<String>();
                List<Element> methodsElemList = servElem.getChildren("method");
                for (Element methElem : methodsElemList) {
                    String methName = StringUtils.getEmptyAsNull(methElem.getText());
                    if (methName != null){
                        sevMethods.add(methName);
                    }
                }
                // A repeated service name replaces the earlier set instead of merging; if an
                // exception stops the loop, entries put so far stay.
                blackList.put(servName, sevMethods);
            }
        } catch (Exception e) {
            System.out.println("ERRO: Não foi possível carregar a lista de métodos ignorados pela estatísticas");
            e.printStackTrace();
        } finally {
            if (in != null){
                try {
                    in.close();
                } catch (Exception e) {}
            }
        }
    }
}
