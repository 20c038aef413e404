/*
 * Implements all three listener hooks as empty methods, so a subclass overrides only the hooks it
 * needs.
 */
package br.com.meldaria.ws;

public class ServiceInvocationListenerAdapter implements ServiceInvocationListener {

    public void afterExecute(ServiceContext ctx) throws Exception {        
    }

    public void beforeExecute(ServiceContext ctx) throws Exception {        
    }

    public void clean(ServiceContext ctx) throws Exception {        
    }
}
