/*
 * Turns an exception and the current session state into a pretty-printed JSON report and appends
 * it to a dated log file. The fields are filled through the full constructor or the setters, and
 * execute reads them all at once. So ex, sessions and serverInfo must be set, and sessions must
 * hold an entry for sessionId, before it runs. execute gathers this session's modules, the modules
 * of every session, and the licenses with their clients into a SASCommLogJson, then hands the text
 * to writeLog, which resolves the log directory and appends it.
 */
package br.com.meldaria.sascomm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.meldaria.util.StringUtils;

import console.ClientReferenceInfo;
import console.LicenseInfo;
import console.ModuleInfo;
import console.ServerInfo;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SASCommQueueLogger extends QueueItem{

	/**
	 * Session table keyed by session id; execute looks up the entry for sessionId and also walks
	 * every entry.
	 */
	private Map<String, SessionEntry> sessions;
	private ServerInfo serverInfo;
	private Exception ex;
    private String ipcliente;
    private String resourceId;
    private String produto;
    private String sessionId;
    private String userName;
    private String hostNameClient;

	public String getUserName() {
		return userName;
	}

	public void setProduto(String produto) {
	  this.produto = produto;
  }

	public void setHostNameClient(String hostNameClient) {
	  this.hostNameClient = hostNameClient;
  }

	/**
	 * Writes the buffer to disk; any failure while finding or creating the directory or writing is
	 * printed as a stack trace and not rethrown, so the caller never sees it.
	 */
	private void writeLog(StringBuilder writeBuffer)
	{
		try
		{	
			// The file name is fixed text, then the current date in a fixed pattern, then more
			// fixed text, so every call that formats to the same date appends to the same file.
			String logPrefix = SASCommGeneralException.d("").concat( new SimpleDateFormat(SASCommGeneralException.d("").toString()).format(new Date()));
			logPrefix += SASCommGeneralException.d("");
				
			// The root comes from one system property, then a second one, then the empty string;
			// with an empty root, File resolves the child against a system-dependent default
			// directory.
			String strRootPath = StringUtils.getEmptyAsNull(System.getProperty(SASCommGeneralException.d("").toString()));
			if (strRootPath == null)
				strRootPath = StringUtils.getEmptyAsNull(System.getProperty(SASCommGeneralException.d("").toString()));
			if (strRootPath == null)
				strRootPath = "";

			File dirDefault = new File(strRootPath,SASCommGeneralException.d("").toString());
			
			try
			{
				// A failed mkdirs is ignored here; it surfaces later when FileWriter cannot open
				// the file, and that exception ends in the outer catch.
				if(!dirDefault.exists())
					dirDefault.mkdirs();
			}
			catch (Exception e)
			{
			}			
				
			String strDir = null;
			if( dirDefault != null) 
				strDir = StringUtils.getEmptyAsNull( dirDefault.getAbsolutePath() );
				
			if( strDir == null )			
				throw new Exception( SASCommGeneralException.d("").toString() );
				
			File logFile = new File(strDir, logPrefix);

			// Acrescenta o conteúdo ao final do arquivo de log
			FileWriter fileWritter = null;

			try
			{
				// Opened in append mode, so earlier reports in the same file are kept.
				fileWritter = new FileWriter(logFile.getAbsolutePath(),true);
				fileWritter.append(writeBuffer.toString());
			}
			finally
			{
				// Closed in finally so the handle is released even when append throws.
				if (fileWritter != null)
					fileWritter.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void setSessionID(String sesionId) {
	  this.sessionId = sesionId;
  }
	
	public Exception getEx() {
		return ex;
	}
	
	public String getIpcliente() {
	  return ipcliente;
  }

	public SASCommQueueLogger() {
		super();
	}

	public void setIpcliente(String ipcliente) {
	  this.ipcliente = ipcliente;
  }
	
	public String getSessionID() {
	  return sessionId;
  }

	/**
	 * Takes every value execute needs; sessions and serverInfo are kept by reference, so execute
	 * sees their state at run time, not at construction.
	 */
	public SASCommQueueLogger(Exception ex, String resourceID, String produto, String sessionID, String userName, String ipcliente, String hostNameClient, ServerInfo serverInfo, Map<String, SessionEntry> sessions) {
	  super();
	  this.ex = ex;
	  this.resourceId = resourceID;
	  this.produto = produto;
	  this.sessionId = sessionID;
	  this.userName = userName;
	  this.ipcliente = ipcliente;
	  this.hostNameClient = hostNameClient;
	  this.serverInfo = serverInfo;
	  this.sessions = sessions;
  }

	public void setEx(Exception ex) {
		this.ex = ex;
	}
	
	public String getProduto() {
		return produto;
	}
	public void execute() {
		SASCommLogJson sasCommLogJson = new SASCommLogJson();
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(SASCommGeneralException.d("")).append(SASCommGeneralException.d("") );
		// ex must be non-null here.
		sasCommLogJson.setMensagemErro(ex.getMessage());
		sasCommLogJson.setResourceId(resourceId);
		sasCommLogJson.setProduto(produto);
		sasCommLogJson.setSession(sessionId);
		sasCommLogJson.setUsuario(userName);
		sasCommLogJson.setHost(ipcliente == null && hostNameClient == null ? SASCommGeneralException.d("") : StringUtils.getNullAsEmpty(ipcliente).concat(StringUtils.getNullAsEmpty(hostNameClient)));
		// The session must be present in sessions; its modules fill the current-session list.
		SessionEntry local = sessions.get(sessionId);
		SessionEntry se = local;
		Set<Map.Entry<String, ModuleEntry>> entradas = se.modules.entrySet();
		Iterator localIterator1 = entradas.iterator();
		while (localIterator1.hasNext()) {
			Map.Entry<String, ModuleEntry> entrada = (Map.Entry<String, ModuleEntry>) localIterator1.next();
			sasCommLogJson.getListaSessaoAtual().add(entrada.getValue());
		}
			// A non-empty module map gives fixed text followed by the count, so three modules give
			// the text plus "3"; an empty map gives a different fixed text.
			sasCommLogJson.setQtdSessoesTodosModulos(se.modules.size() != 0 ?SASCommGeneralException.d("").concat(String.valueOf(se.modules.size())): SASCommGeneralException.d(""));
			
		Integer qtdSessoesSasComm =  Integer.valueOf(0);
		// Every module of every session goes into the all-sessions list, in each map's iteration
		// order.
		for (Map.Entry<String, SessionEntry> entry : sessions.entrySet()) {
		  qtdSessoesSasComm += entry.getValue().modules.size();
		Iterator localIterator3 = entry.getValue().modules.entrySet().iterator();
			while (localIterator3.hasNext()) {
				Map.Entry<String, ModuleEntry> entrada = (Map.Entry<String, ModuleEntry>) localIterator3.next();
				sasCommLogJson.getListaSessaoSaSComm().add(entrada.getValue());
			}
		
		}
		// License items are keyed by product description, so two licenses with the same
		// description leave only the later one.
		for (LicenseInfo produoSang : serverInfo.getLicenses().getLicenses()) {
			LicenseItem linc =  new LicenseItem(produoSang);
			 sasCommLogJson.getListaSessoesSaS().put(linc.getProductDesc(), linc);
			}
			// Each client is attached once per module it has, under the license whose product
			// description matches that module, keyed by host name. A matching license must already
			// be in the map from the loop above, and a repeated host name replaces the earlier
			// item.
			for (ClientReferenceInfo client : serverInfo.getClients()) {
					for (ModuleInfo modulos : client.getModules()) {
						LicenseClientItem clientItem = new LicenseClientItem(client);
						sasCommLogJson.getListaSessoesSaS().get(modulos.getProductDesc()).getClients().put(clientItem.getHostName(), clientItem);
					}
		}
			
		// Gson pretty printing spreads the JSON over several indented lines.
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		String strJson = gson.toJson(sasCommLogJson);
		strBuilder.append(strJson).append(SASCommGeneralException.d(""));
		
		//separador de exception
		strBuilder.append(SASCommGeneralException.d("")).append(SASCommGeneralException.d("") ); 
		
		this.writeLog(strBuilder);
	}

  public String getResourceID() {
	  return resourceId;
  }

	public void setResourceID(String resourceID) {
	  this.resourceId = resourceID;
  }

	public String getHostNameClient() {
	  return hostNameClient;
  }


	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	
}
