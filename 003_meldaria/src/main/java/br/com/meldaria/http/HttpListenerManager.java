/*
 * Contract for mapping a request target to the HttpListener that serves it.
 */
package br.com.meldaria.http;

public interface HttpListenerManager {
	HttpListener getListener(String targetResource);
}
