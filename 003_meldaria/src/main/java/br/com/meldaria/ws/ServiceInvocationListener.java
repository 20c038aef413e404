/*
 * Three hooks that receive the ServiceContext and may throw any exception.
 */
package br.com.meldaria.ws;

public interface ServiceInvocationListener {
    public void beforeExecute(ServiceContext ctx) throws Exception;
    public void afterExecute(ServiceContext ctx) throws Exception;
    public void clean(ServiceContext ctx) throws Exception;
}
