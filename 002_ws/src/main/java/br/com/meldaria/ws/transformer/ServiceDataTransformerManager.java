/*
 * Keeps one ServiceDataTransformer per type string: registerTransformer stores it under its
 * getType value, replacing any earlier one with that type, and getTransformer throws
 * IllegalStateException for a type never registered.
 */
package br.com.meldaria.ws.transformer;

import java.util.HashMap;
import java.util.Map;

public class ServiceDataTransformerManager {
    
    private Map<String, ServiceDataTransformer> transformersByType;

    public ServiceDataTransformerManager() {
        this.transformersByType = new HashMap<String, ServiceDataTransformer>();
    }
    
    public void registerTransformer(ServiceDataTransformer dataTransformer) throws Exception {
        transformersByType.put(dataTransformer.getType(), dataTransformer);
    }
    
    public ServiceDataTransformer getTransformer(String type) throws Exception {
        ServiceDataTransformer transformer = transformersByType.get(type);
        if (transformer == null) {
            throw new IllegalStateException("Transformer requisitado para o tipo '" + type + "' não registrado.");
        }
        return transformer;
    }
}
