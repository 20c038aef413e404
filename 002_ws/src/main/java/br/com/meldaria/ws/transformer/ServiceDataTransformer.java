/*
 * Contract for turning a named resource's request and response payloads into another form, keyed
 * by getType.
 */
package br.com.meldaria.ws.transformer;

public interface ServiceDataTransformer {
    
    public abstract Object transformRequest(String resourceName, Object toConvert) throws Exception;
    
    public abstract Object transformResponse(String resourceName, Object toConvert) throws Exception;
    
    public abstract String getType();
    
}
