/*
 * Collects the app key marker strings used by the stamping code. Finds the Stamper for the current
 * thread, and builds a JSON error result shaped like a service response.
 */
package br.com.meldaria.ws.gateway;

import br.com.meldaria.ws.JSONServiceResult;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;

import javax.xml.bind.DatatypeConverter;

public class StamperUtil {
	/**
	 * Also the session attribute name that StamperFactory reads, and the key it pushes for
	 * external apps.
	 */
	public static final String EXTERNAL_APP = "stamper.external.app";
	public static final String EXTERNAL_BOTAO_ACAO = "stamper.actionbutton.app";
	public static final String EXTERNAL_EXT = "stamper.extensao.app";
	public static final String DEFAULT_APPKEY = "app.key.meldaria.com.br";
	public static final String PERSONALIZACAO_EVENTO_PROGRAMADO = "stamper.eventoprogramado.app";
	public static final String PERSONALIZACAO_ACAO_AGENDADA = "stamper.acaoagendada.app";
	public static final String PERSONALIZACAO_BARRA_REGRA = "stamper.barramentoregra.app";
	public static final String PERSONALIZACAO_CALLBACK = "stamper.callback.app";
	public static final String PERSONALIZACAO_BOTAO_ACAO = "stamper.botaoacao.app";
	public static final String PERSONALIZACAO_REGRA_NEG_JAVA = "stamper.regranegociojava.app";

	public static String parseBase64(String appkey) throws Exception {
		// Encodes the key's UTF-8 bytes in standard Base64. A null key throws
		// NullPointerException.
		return DatatypeConverter.printBase64Binary(appkey.getBytes("UTF-8"));
	}
	
	public static Stamper getCurrentStamper() {
		// Lookup order is the current ServiceContext's stamper, then the one held by
		// getInheritableThreadLocalStamper. If neither exists, a new empty Stamper is created and
		// stored there, so the next call finds that same instance.
		Stamper s = null;
		ServiceContext currentServiceContext = ServiceContext.getCurrent();
		if (currentServiceContext != null) {
			s = currentServiceContext.getStamper();
		}
		if (s == null) {
			s = ServiceContext.getInheritableThreadLocalStamper().get();
		}
		if (s == null) {
			s = new Stamper();
			ServiceContext.getInheritableThreadLocalStamper().set(s);
		}
		return s;
	}

	public static JSONServiceResult createJsonServiceResultError(String menssage, String serviceName) {

		JsonObject resultJson = new JsonObject();
		ServiceContext ctx = ServiceContext.getCurrent();
		resultJson.addProperty("serviceName", serviceName == null ? "unknown" : serviceName);
		resultJson.addProperty("status", ServiceContext.STATUS_ERROR);
		resultJson.addProperty("pendingPrinting", ctx == null ? "false" : String.valueOf(ctx.isPendingPrinting()));
		resultJson.addProperty("transactionId", ctx == null ? "unknown" : ctx.getTransactionId());
		resultJson.addProperty("statusMessage", menssage);
		return new JSONServiceResult(resultJson);
	}
}
