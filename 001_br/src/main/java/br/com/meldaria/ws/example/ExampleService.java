package br.com.meldaria.ws.example;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.JapeWrapperImpl;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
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

	/**
	 * Lists the rows of the example entity Produto (table PRODUTO), read through jape, as
	 * &lt;produto CODPROD=".." DESCRPROD=".." .../&gt; elements in key order.
	 */
	public void listProdutos(ServiceContext ctx) throws Exception {
		Element body = ctx.getBodyElement();
		for (DynamicVO vo : new JapeWrapperImpl("Produto").findAndOrderBy("1 = 1", "CODPROD")) {
			body.addContent(toElement(vo));
		}
	}

	/**
	 * Saves the request body's &lt;produto&gt; (its attributes are the fields): updates the row of
	 * its CODPROD when there is one, else creates it (CODPROD left out: the next number). Answers
	 * with the row as stored.
	 */
	public void saveProduto(ServiceContext ctx) throws Exception {
		Element produto = ctx.getRequestBody() == null ? null : ctx.getRequestBody().getChild("produto");
		if (produto == null) {
			throw new IllegalArgumentException("produto não informado.");
		}
		JapeWrapper wrapper = new JapeWrapperImpl("Produto");
		String codprod = produto.getAttributeValue("CODPROD");
		DynamicVO found = codprod == null ? null : wrapper.findByPK(codprod);
		FluidUpdateVO update = found == null ? null : wrapper.prepareToUpdate(found);
		FluidCreateVO create = found == null ? wrapper.create() : null;
		for (Object att : produto.getAttributes()) {
			String name = ((Attribute) att).getName();
			String value = ((Attribute) att).getValue();
			if (update != null) {
				if (!"CODPROD".equals(name)) update.set(name, value);
			} else {
				create.set(name, value);
			}
		}
		if (update != null) {
			update.update();
		}
		DynamicVO saved = update != null ? wrapper.findByPK(codprod) : create.save();
		ctx.getBodyElement().addContent(toElement(saved));
	}

	private static Element toElement(DynamicVO vo) {
		Element e = new Element("produto");
		for (String field : new String[] { "CODPROD", "DESCRPROD", "VLRVENDA", "DTALTER" }) {
			if (vo.getProperty(field) != null) {
				e.setAttribute(field, vo.getProperty(field).toString());
			}
		}
		return e;
	}
}
