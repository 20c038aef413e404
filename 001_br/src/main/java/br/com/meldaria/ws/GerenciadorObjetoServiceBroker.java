/*
 * Turns an error text that embeds a JSON object between the MSG_TRATADA_INI and MSG_TRATADA_FIM
 * markers into a JSON string. model extracts that object, reads CODIGO, OBJETO and MENSAGEM, keeps
 * the rest of the text as the trace, and classifies the numeric code through isPopupTipo.
 */
package br.com.meldaria.ws;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.StringUtils;

public class GerenciadorObjetoServiceBroker 
{
	public static class GerenciadorObjetoBrokerModel
	{
		private String codigo;
		
		private String objeto;
		
		private String mensagemErro;
		
		private String traceError;
		
		private String frameworkDB;
		
		private String tipoErro;
		
		private String isPersonalizada;
		
		/**
		 * The JSON between the markers must hold CODIGO, OBJETO and MENSAGEM. A missing key makes
		 * element.get return null and the call fail. CODIGO must parse as an integer, or
		 * Integer.valueOf throws NumberFormatException.
		 */
		public static String model(String message)
		{
			String messageJson = StringUtils.substringBetween(message, MSG_TRATADA_INI, MSG_TRATADA_FIM);
			JsonParser jsonParser = new JsonParser();
			JsonObject element = jsonParser.parse(new String(messageJson)).getAsJsonObject();
			
			GerenciadorObjetoBrokerModel obj = new GerenciadorObjetoBrokerModel();

			obj.setCodigo(element.get("CODIGO").getAsString());  
			obj.setObjeto(element.get("OBJETO").getAsString());
			// With CODIGO "-20201", "ORA-20201: Stock too low" becomes "Stock too low"; the code's
			// own minus sign supplies the hyphen after ORA.
			obj.setMensagemErro(element.get("MENSAGEM").getAsString().replace("ORA"+obj.getCodigo()+":", "").trim());
			obj.setTraceError(stackTraceRemovePreSufix(message, messageJson));
			obj.setFrameworkDB("true");
			obj.setIsPersonalizada("true");
			obj.setTipoErro(GerenciadorObjetoServiceBroker.isPopupTipo(Integer.valueOf(obj.getCodigo())));
			
			return new Gson().toJson(obj);
		}
		
		/**
		 * The payload is removed before the markers, each replaced by a space in every occurrence,
		 * so only the surrounding text remains.
		 */
		public static String stackTraceRemovePreSufix(String stackError, String messageJson) 
		{
			stackError = stackError.replace(messageJson, " ");
			stackError = stackError.replace(MSG_TRATADA_INI, " ");
			stackError = stackError.replace(MSG_TRATADA_FIM, " ");
			return stackError; 
		}
		
		public String getCodigo()
		{
			return codigo;
		}

		public void setCodigo(String codigo)
		{
			this.codigo = codigo;
		}

		public String getObjeto()
		{
			return objeto;
		}

		public void setObjeto(String objeto)
		{
			this.objeto = objeto;
		}

		public String getMensagemErro()
		{
			return mensagemErro;
		}

		public void setMensagemErro(String mensagemErro)
		{
			this.mensagemErro = mensagemErro;
		}

		public String getTraceError()
		{
			return traceError;
		}

		public void setTraceError(String traceError)
		{
			this.traceError = traceError;
		}

		public String getFrameworkDB()
		{
			return frameworkDB;
		}

		public void setFrameworkDB(String frameworkDB)
		{
			this.frameworkDB = frameworkDB;
		}

		public String getTipoErro()
		{
			return tipoErro;
		}

		public void setTipoErro(String tipoErro)
		{
			this.tipoErro = tipoErro;
		}

		public String getIsPersonalizada()
		{
			return isPersonalizada;
		}

		public void setIsPersonalizada(String isPersonalizada)
		{
			this.isPersonalizada = isPersonalizada;
		}
	}

	private final static Integer WARNING_MAX = -20200;

	private final static Integer WARNING_MIN = -20499;
	
	public final static String MSG_TRATADA_INI = "MSG_TRATADA_INI";
	
	public final static String MSG_TRATADA_FIM = "MSG_TRATADA_FIM";
	
	public final static String CRITICO_MSG = "CRITICO";
	
	public final static String ERRO_MSG = "ERRO";
	
	/**
	 * Codes from -20499 to -20200 inclusive give ERRO, all others give CRITICO: -20300 gives ERRO,
	 * -20500 or 100 gives CRITICO.
	 */
	public static String isPopupTipo(Integer codigo) 
	{
		if(codigo>=WARNING_MIN && codigo<=WARNING_MAX ) {
			return ERRO_MSG;
		} else {
			return CRITICO_MSG;
		}
	}
}
