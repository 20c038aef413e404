/*
 * Callback a handler invokes to produce the response for a request routed to it.
 */
package br.com.meldaria.http;

public interface HttpListener {
	void processRequest(HttpRequest request, HttpResponse response) throws Exception;
}
