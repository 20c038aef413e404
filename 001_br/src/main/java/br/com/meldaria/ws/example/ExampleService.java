package br.com.meldaria.ws.example;

import br.com.meldaria.ws.ServiceContext;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Example service provider, registered as "example" in WEB-INF/service-providers.xml: call it with
 * serviceName=example.echo.
 */
public class ExampleService {

	/**
	 * Answers with a copy of the request body's attributes and content, in XML or, through the
	 * JSON conversion, in JSON.
	 */
	public void echo(ServiceContext ctx) {
		Element requestBody = ctx.getRequestBody();
		if (requestBody == null) {
			throw new IllegalArgumentException("requestBody não informado.");
		}
		Element body = ctx.getBodyElement();
		for (Object att : requestBody.getAttributes()) {
			body.setAttribute(((Attribute) att).getName(), ((Attribute) att).getValue());
		}
		body.setContent(((Element) requestBody.clone()).removeContent());
	}
}
