/*
 * Dispatches HTTP requests to named service methods and answers each with an XML, JSON, plain-text
 * or streamed result. init reads a descriptor of providers into ServiceProviderProxy entries keyed
 * by domain or class name, and also publishes them in static maps shared by all broker instances,
 * so listAllServices can list services across contexts. doPost first lets the ConversationManager
 * answer; otherwise callService runs the call through ServiceCallSerialization, and an
 * IllegalConcurrentCallsExeption from it becomes a status 4 response. Inside the call the provider
 * method runs with retries, failures become status codes and messages, and the result document is
 * built. directCall marks the thread so that per-thread error context and GLOBALID are left in
 * place for an outer caller.
 */
package br.com.meldaria.ws;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSInfo;
import br.com.meldaria.ws.conversation.ConversationHandler;
import br.com.meldaria.ws.conversation.ConversationManager;
import br.com.meldaria.ws.estatisticaservico.EstatisticaServicoBlackList;
import br.com.meldaria.ws.transformer.ServiceDataTransformer;
import br.com.meldaria.ws.transformer.ServiceDataTransformerManager;
import br.com.meldaria.ws.transformer.json.Json2XMLDataTransformer;
import br.com.meldaria.ws.transformer.json.Json2XMLParser;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.CustomByteArrayOutputStream;
import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.HtmlParser;
import com.meldaria.util.StringUtils;
import com.meldaria.util.ThreadLocalProperty;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import com.meldaria.util.message.Message;
import com.meldaria.util.message.MessageBroadcaster;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.bull.javamelody.MonitoringProxy;

import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class HttpServiceBroker extends HttpServlet {

	/**
	 * Domain and id of the message broadcast after each non-blacklisted call, carrying an
	 * ExcecucaoServicoInfo.
	 */
	public static final String MSGBROADCASTER_DOMAIN = "http.service.broker";
	public static final String MSGBROADCASTER_ID = "service.called";
	/**
	 * Folder under the user's home where writeLog appends one line per call, but only when the
	 * system property servicecall.log is true.
	 */
	public static final File SWLOG_SERVICEFOLDER = new File(System.getProperty("user.home"), "sw-logs/services");
	/**
	 * Gives one log file per day; in the shown code it is only formatted inside logLock, which
	 * keeps this non-thread-safe formatter to one thread at a time.
	 */
	public static SimpleDateFormat SWSERVICECALL_DTFORMAT = new SimpleDateFormat("yyyyMMdd");
	/**
	 * Captures the charset value of a Content-Type header, case-insensitively; for "text/xml;
	 * CHARSET = UTF-8" group 1 is "UTF-8".
	 */
	private static final Pattern regexCharsetEncoding = Pattern.compile("charset[\\s]*=[\\s]*([\\w0-9-]+)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	/**
	 * Used only by getHomeInterface to look up ejb-stateless homes.
	 */
	private InitialContext jndiCtx;
	/**
	 * Servlet context name mapped to the providers of that context's broker; read by
	 * listAllServices so one broker can list the services of every context.
	 */
	private static Map<String, Collection<ServiceProviderProxy>> globalServiceProviders; 
	/**
	 * Provider key (domain or class name) mapped to its ServiceProviderProxy; the part of a
	 * serviceName before the last dot must match a key here.
	 */
	private Map serviceProviders;
	/**
	 * Null when the descriptor has no authenticator attribute; then providers requiring
	 * authentication fail with an exception instead of being run.
	 */
	private ServiceAuthenticator authenticator;
	/**
	 * When set, wraps every provider invocation with beforeExecute, afterExecute and clean, called
	 * before the provider's own listener.
	 */
	private ServiceInvocationListener globalInterceptor;
	private ServiceCallSerialization serviceCallSerialization;
	/**
	 * Static so that brokers of all contexts serialize their appends to the shared daily log file.
	 */
	private static Object logLock = new Object();
	/**
	 * Optional task run after every callService; stays null when the cleanup class cannot be
	 * loaded.
	 */
	private Runnable cleanUpTask;
	/**
	 * Null unless skw.ws.auto.retry.error.regex is set; while null, mustCallAgain always returns
	 * false and no automatic retry happens.
	 */
	private static Pattern autoRetryWhenPattern;
	/**
	 * Defaults to 1000 ms of sleep before an automatic retry.
	 */
	private static long autoRetryWait = Long.parseLong(System.getProperty("skw.ws.auto.retry.wait", "1000"));
	/**
	 * Defaults to 1, and is compared against the same counter used by provider-requested retries.
	 */
	private static int maxAutoRetry = Integer.parseInt(System.getProperty("skw.ws.auto.retry.max", "1"));
	/**
	 * Compared against both the "vss" and "re" request parameters.
	 */
	public static final String REPORTAR_ERROS = "1";
    /**
     * Broker instances keyed by servlet context name; a later init with the same context name
     * replaces the earlier entry.
     */
    public static Map<String,HttpServiceBroker> serviceProvidersCache; 
	
	static {
		// Compiled once per class load, so changing the property later has no effect.
		String autoRetryRegex = System.getProperty("skw.ws.auto.retry.error.regex");
		if(autoRetryRegex != null) {
			autoRetryWhenPattern = Pattern.compile(autoRetryRegex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
		}
		serviceProvidersCache = new HashMap<>();
	}

	public HttpServiceBroker() {
		super();
	}

	/**
	 * Any exception during setup is logged and swallowed, so the servlet still starts with
	 * whatever fields were set before the failure, for example an empty provider map when the
	 * descriptor cannot be found.
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		serviceProviders = new HashMap();
		
		// Created by the first broker to initialise and then shared by every later one.
		if (globalServiceProviders == null) {
			globalServiceProviders = new HashMap<>();
		}
		
		try {
			// Registered before the descriptor is parsed, so the instance is in the cache even if
			// parsing fails afterwards.
			serviceProvidersCache.put(config.getServletContext().getServletContextName(), this);
			
			// Loaded here because doPost consults the blacklist on every call to decide whether to
			// broadcast statistics.
			EstatisticaServicoBlackList.load();
		    jndiCtx = new InitialContext();
			serviceCallSerialization = new ServiceCallSerialization();
			conversationManager = new ConversationManager(config.getServletContext().getServletContextName());
			
			// The init parameter is a resource path inside the web application, read through the
			// servlet context.
			String serviceProvidersDescriptor = StringUtils.getEmptyAsNull(config.getInitParameter("service-providers"));
			if (serviceProvidersDescriptor == null) {
				throw new IllegalArgumentException("Parametro 'service-providers' deve ser informado na declaraï¿½ï¿½o do Servlet '" + config.getServletName() + "'");
			}
			
			InputStream is = config.getServletContext().getResourceAsStream(serviceProvidersDescriptor);
			if (is == null) {
				throw new IllegalArgumentException("Impossï¿½vel localizar o descritor de service providers '" + serviceProvidersDescriptor + "' para o Servlet '" + config.getServletName() + "'");
			}
			
			SAXBuilder saxBuilder = new SAXBuilder();
			Document doc = saxBuilder.build(is);
			Element rootElem = doc.getRootElement();
			
			String authenticatorClassName = StringUtils.getEmptyAsNull(rootElem.getAttributeValue("authenticator"));
			// The delegate is created at most once, under the handler's own lock, on the first
			// method call made through the proxy.
			if (authenticatorClassName != null) {
				//Cria um wrapper para o autenticador, de forma que caso a classe nï¿½o esteja ativada na primeira chamada, o mapeamento fique OK;
				authenticator = (ServiceAuthenticator) Proxy.newProxyInstance(
					Thread.currentThread().getContextClassLoader(),
					new Class[] { ServiceAuthenticator.class },
					new InvocationHandler() {
						ServiceAuthenticator delegate;
						
						public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
							synchronized (this) {
								if (delegate == null) {
									delegate = (ServiceAuthenticator) ClasspathUtils.getClassFromContextClassLoader(authenticatorClassName).newInstance();
								}
							}
							
							// Every method call on the proxy, including ones inherited from
							// Object, is forwarded to the lazily created delegate by reflection.
							return method.invoke(delegate, args);
						}
					} 
				);
			}
			
			String globalInterceptorClassName = StringUtils.getEmptyAsNull(rootElem.getAttributeValue("global-interceptor"));
			// Same lazy-delegate scheme as the authenticator, so the interceptor class is only
			// loaded when a provider first runs.
			if (globalInterceptorClassName != null) {
				//Cria um wrapper para o interceptador, de forma que caso a classe nï¿½o esteja ativada na primeira chamada, o mapeamento fique OK;
				globalInterceptor = (ServiceInvocationListener) Proxy.newProxyInstance(
					Thread.currentThread().getContextClassLoader(),
					new Class[] { ServiceInvocationListener.class },
					new InvocationHandler() {
						ServiceInvocationListener delegate;
						
						public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
							synchronized (this) {
								if (delegate == null) {
									delegate = (ServiceInvocationListener) ClasspathUtils.getClassFromContextClassLoader(globalInterceptorClassName).newInstance();
								}
							}
							
							return method.invoke(delegate, args);
						}
					} 
				);
			}
			
			// If the root has no providers element, getChild returns null and the resulting
			// exception ends init through the catch below.
			Element providers = rootElem.getChild("providers");
			List providersList = providers.getChildren("provider");
			Iterator i = providersList.iterator();
			while (i.hasNext()) {
				Element provider = (Element) i.next();
				String className = provider.getAttributeValue("class");
				String serviceName = provider.getAttributeValue("service-name");
				String invocationListenerName = provider.getAttributeValue("invocation-listener");
				// Authentication defaults to required; any attribute value other than "true",
				// ignoring case, turns it off through Boolean.valueOf.
				boolean requiredAuthentication = true;
				
				String attAuth = StringUtils.getEmptyAsNull(provider.getAttributeValue("authentication"));
				if (attAuth != null)
					requiredAuthentication = Boolean.valueOf(attAuth).booleanValue();
				
				String domain = StringUtils.getEmptyAsNull(provider.getAttributeValue("domain"));
				
				// The key clients use: with domain "Finance", the service "Finance.save" reaches
				// method save; a repeated key replaces the earlier provider in the map.
				String nomeProvider = domain != null ? domain : className;
				
				ServiceProviderProxy proxy = new ServiceProviderProxy(nomeProvider, className, requiredAuthentication, invocationListenerName);
				
				String type = StringUtils.getEmptyAsNull(provider.getAttributeValue("type"));
				// Providers without a type attribute are instantiated as plain objects on first
				// use.
				proxy.type = (type != null ? type : "pojo");
			
				proxy.jndi = StringUtils.getEmptyAsNull(provider.getAttributeValue("jndi"));
				
				// When set, initializeMethods caches only the method with this name, so only that
				// one service of the provider can be called.
				proxy.serviceName = serviceName;
				
				serviceProviders.put(nomeProvider, proxy);
				
				config.getServletContext().log("'" + className + "' registrado como ServiceProvider '" + nomeProvider + "'.");
			}
			
			// Stores the map's live values view under this context's name for listAllServices.
			globalServiceProviders.put(config.getServletContext().getServletContextName(), serviceProviders.values());
			setupCleanUp();
			limpaCacheJasperReport();
		} catch (Exception e) {
			config.getServletContext().log("Erro ao inicializar HttpServiceBroker: " + e.getMessage());
			e.printStackTrace();
			config.getServletContext().log(e.getMessage());
		}
	}
	
	
	/**
	 * Loads an optional cleanup class by a fixed name; either a null class or any exception leaves
	 * cleanUpTask null.
	 */
	@SuppressWarnings("rawtypes")
	private void setupCleanUp() {
		try {
			Class cleanUpTaskClass = ClasspathUtils.getClassFromContextClassLoader("br.com.meldaria.servicebroker.CleanupTask");
			if (cleanUpTaskClass != null) {
				this.log("CleanUp class:" + cleanUpTaskClass.getCanonicalName());
				cleanUpTask = (Runnable) cleanUpTaskClass.newInstance();
			} else {
				this.log("Nenhuma CleanUp class encontrada");
			}
		} catch (Exception ignored) {
		}
	}
	
	/**
	 * Exceptions from the task are swallowed so cleanup never changes the outcome of the call that
	 * triggered it.
	 */
	private void notifyCleanUp() {
		if (cleanUpTask != null) {
			try {
				cleanUpTask.run();
			} catch (Exception ignored) {
			}
		}
	}
	
	
	/**
	 * GET and POST are handled the same way.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			
			// Stored per thread so code run by the service can read the caller's globalID; removed
			// in the finally below unless this is a direct call.
			ThreadLocalProperty.setProperty("jape", "GLOBALID", StringUtils.getEmptyAsNull(req.getParameter("globalID")));
			String callID = StringUtils.getEmptyAsNull(req.getParameter("callID"));
			
			// ISO-8859-1 is used when there is no Content-Type or it has no charset; the chosen
			// charset both labels and encodes the response.
			String charsetEncoding = "ISO-8859-1";
			if (req.getContentType() != null) {
				Matcher mCharset = regexCharsetEncoding.matcher(req.getContentType()); 
				if (mCharset.find()) {
					charsetEncoding = mCharset.group(1);
				} 
			}
			
			long callStart = System.currentTimeMillis();
			String serviceName = StringUtils.getEmptyAsNull(req.getParameter("serviceName"));
			// When the conversation manager returns a result, callService is skipped entirely, so
			// no serialization, retries or cleanup task run for this request.
			ServiceResult resultDoc = conversationManager.processConversationServices(req);
			if (resultDoc == null) {
				resultDoc = callService(req, resp, callID); 
			}
			
			boolean omitDeclaration = false;
			// outputType=text writes plain text without an XML declaration and with no charset in
			// the content type.
			if ("text".equals(req.getParameter("outputType"))) {
				omitDeclaration = true;
				resp.setContentType("text/plain");
			} else if (isJsonRequest(req)){
				resp.setContentType("application/json; charset=" + charsetEncoding);
			} else {
				resp.setContentType("text/xml; charset=" + charsetEncoding);
			}
			
			// Measures only building the result; writing the body happens afterwards and is not
			// included in x-elapsed-time.
			long tempoTotal = System.currentTimeMillis() - callStart;
			resp.setDateHeader("max-age", 0);
			resp.setStatus(HttpServletResponse.SC_OK);
			resp.addHeader("worker-thread", Thread.currentThread().getName());
			resp.addHeader("x-elapsed-time", String.valueOf(tempoTotal));
			
			OutputStream out = resp.getOutputStream();
			resultDoc.writeXMLTo(out, charsetEncoding, omitDeclaration);
			out.flush();
			
			// Two-step report: the first message asks the sysmon domain for operation info, and
			// its Result callback stores that info and then broadcasts the service.called message.
			if (!EstatisticaServicoBlackList.containSevice(serviceName)) {
				final ExcecucaoServicoInfo serExecData = new ExcecucaoServicoInfo(serviceName, req.getParameter("resourceID"), req.getParameter("globalID"), tempoTotal);
				
				Message opInfoMsg = new Message("sysmon", "request.operation.info", null, new Message.Result() {
					
					@Override
					public void send(Object operationInfo) {
						serExecData.setOperationInfo((String) operationInfo);
						Message servExecMsg = new Message(MSGBROADCASTER_DOMAIN, MSGBROADCASTER_ID, serExecData, this);
						MessageBroadcaster.getSingleton().sendMessage(servExecMsg);
					}
				});
				MessageBroadcaster.getSingleton().sendMessage(opInfoMsg);
			}		
			// Uses the same callStart, so the logged duration also includes writing the response,
			// unlike the x-elapsed-time header.
			writeLog(callStart, serviceName);
		} finally {
			if (!isDirectCall()) {
				ThreadLocalProperty.removeProperty("jape", "GLOBALID");
			}
		}
	}
	
	/**
	 * Only outputType=json selects JSON output; other values, including text, are not JSON
	 * requests.
	 */
	private boolean isJsonRequest(HttpServletRequest req) {
		return "json".equals(req.getParameter("outputType"));
	}


	/**
	 * Appends "serviceName;startMillis;elapsedMillis", e.g. "Finance.save;<start>;42", to the
	 * day's file; failures are printed and never reach the caller.
	 */
	private void writeLog(long callStart, String serviceName) {
		if (Boolean.getBoolean("servicecall.log") && serviceName != null) {
			synchronized (logLock) {
				try {
					String fileName = "sw-servicecall-" + SWSERVICECALL_DTFORMAT.format(new Date()) + ".log";
					if (!SWLOG_SERVICEFOLDER.exists()) {
						SWLOG_SERVICEFOLDER.mkdirs();
					}
					File f = new File(SWLOG_SERVICEFOLDER, fileName);
					if (!f.exists()) {
						f.createNewFile();
					}
					
					String line = serviceName + ";" + callStart + ";" +  (System.currentTimeMillis() - callStart) + "\n";
					FileWriter fw = new FileWriter(f, true); 
					fw.write(line);
					fw.flush();
					fw.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}
	}

	/**
	 * Three cases for serialization: a callID parameter is used as given and the call waits for
	 * concurrent ones; without one and without allowConcurrentCalls=true, an ID is built from the
	 * body and the call does not wait; with allowConcurrentCalls=true the blank ID is kept and the
	 * call waits.
	 */
	@SuppressWarnings("rawtypes")
	private ServiceResult callService(final HttpServletRequest req, final HttpServletResponse resp, String callID) {
		try {
			boolean waitForConcurrentCalls = true;
			if (callID == null || callID.trim().length() == 0) {
				String allowConcurrentCalls = req.getParameter("allowConcurrentCalls");
				allowConcurrentCalls = allowConcurrentCalls == null ? "false" : allowConcurrentCalls;
				if (! Boolean.valueOf(allowConcurrentCalls).booleanValue()) {
					callID = this.buildCallID(req);
					waitForConcurrentCalls = false;
				}	
				
			}
			
			// The Caller runs the service once the serialization layer lets it through; its return
			// value becomes the CallResult's document.
			ServiceCallSerialization.CallResult cr = serviceCallSerialization.call(callID, new ServiceCallSerialization.Caller() {
										
				public ServiceResult doCall() throws Exception {
					String statusMessage = null;
					Element responseBody = null;
					TSInfo tsInfo = null;
					int status = 0;
					String serviceName = StringUtils.getEmptyAsNull(req.getParameter("serviceName"));
					ServiceContext ctx = null;
					Map<String, Element> clientEventsById = null;
					// A fresh transformer manager per call; json2xml is registered only for json
					// output, the only case where a DOM body below must be converted to JSON with
					// it.
					ServiceDataTransformerManager serviceDataTransformerManager = new ServiceDataTransformerManager();
					if (isJsonRequest(req)){
						serviceDataTransformerManager.registerTransformer(new Json2XMLDataTransformer(getServletContext()));
					} 
				
					try {
						// Error context is opened per call here and released in the outer finally;
						// direct calls keep the context of the outer call.
						if (!isDirectCall()) {
							SKError.initContext();
						}
						
						JsonObject responseBodyJson = null;
						
						try {									    		
							if (serviceName == null) {
								throw new Exception("HttpServiceBroker: O nome do serviï¿½o ï¿½ obrigatï¿½rio.");
							}
							
							//serviÃ§o interno que retorna o cookie de sessÃ£o ao Cliente
							if("HttpServiceBroker.getSessionId".equals(serviceName)) {
								// A JSESSIONID value has everything from its first dot stripped,
								// e.g. "ABC123.node1" becomes "ABC123", before comparing with the
								// session id; with no match responseBody stays null and the name
								// is then handled as an ordinary provider service.
								Cookie[] c = req.getCookies();
								String sessionId = req.getSession().getId();
								for (int i = 0; i < c.length; i++) {
									String cookieSessionId = c[i].getValue();
									
									if(c[i].getName().equalsIgnoreCase("JSESSIONID")) {
										int dotPos = cookieSessionId.indexOf(".");
										if(dotPos > -1) {
											cookieSessionId = cookieSessionId.substring(0, dotPos);
										}
									} 
									
									if(cookieSessionId.equals(sessionId)) {
										responseBody = new Element("sessionCookie");
										responseBody.setAttribute("name", c[i].getName());
										responseBody.setAttribute("value", cookieSessionId);
										
										status = 1;
										break;
									}
								}
							}
							
							// Built-in service that returns the current date formatted dd/MM/yyyy.
							if("HttpServiceBroker.getDate".equals(serviceName)) {
								responseBody = new Element("date");
								responseBody.setAttribute("value", TimeUtils.getNow("dd/MM/yyyy"));
								
								status = 1;
							}
							
							if("HttpServiceBroker.listAllServices".equals(serviceName) ) {
								TreeSet<String> sortedList = new TreeSet<>();
								for (Map.Entry<String, Collection<ServiceProviderProxy>> proxysEntry : globalServiceProviders.entrySet()) {
									for (ServiceProviderProxy proxy : proxysEntry.getValue()) {
										for (String sName : (Collection<String>) proxy.serviceNames) {
											sortedList.add(proxysEntry.getKey() + "@" + proxy.providerName + "." + sName);
										}					
									}
								}
								
								responseBodyJson = new JsonObject();
								JsonArray itens = new JsonArray();
								for (String service : sortedList) {
									JsonObject item = new JsonObject();
									item.addProperty("serviceName", service);
									itens.add(item);
								}
								
								responseBodyJson.add("services", itens);
								status = 1;
							}
							// Only reached when no built-in service answered; the name is split at
							// its last dot, so "a.b.Service.save" gives provider "a.b.Service" and
							// method "save".
							if(responseBody == null && responseBodyJson == null) {
								int index = serviceName.lastIndexOf(".");
								if (index < 0) {
									throw new IllegalArgumentException("Nome do dominio deve ser informado!");
								}
								String methodName = serviceName.substring(index + 1);
								String className = serviceName.substring(0, index);
	
								ServiceProviderProxy provider = (ServiceProviderProxy) serviceProviders.get(className);
								if (provider == null) {
									throw new Exception("HttpServiceBroker: Nenhum provedor foi encontrado para o serviï¿½o '" + serviceName + "'.");
								}
	
								// The session check only happens when an authenticator exists, vss
								// is "1" and a resourceID was sent; then an invalid session aborts
								// the call with a chained exception.
								if (authenticator != null) {
									String resourceId = StringUtils.getEmptyAsNull(req.getParameter("resourceID"));
									boolean validateSasSession = REPORTAR_ERROS.equals(StringUtils.getEmptyAsNull(req.getParameter("vss")));
									if (validateSasSession && (resourceId != null && !authenticator.checkValidity(resourceId, req.getSession().getId()))) {
										Exception e = new Exception("Sessï¿½o com SAS invï¿½lida: " + req.getSession().getId() + " Recurso: " + resourceId);
										e.initCause(new Exception("A sessï¿½o com o serviï¿½o de autenticaï¿½ï¿½o da licenï¿½a expirou ou ï¿½ invï¿½lida.\nTente abrir esta tela novamente.\nObs: Dados nï¿½o salvos podem ter sido perdidos."));
										throw e;							
									}
								}
	
								// The context must be made current and registered with the
								// conversation manager before authentication and execution, since
								// both receive it.
								ctx = new ServiceContext(req);
								ctx.setServiceDataTransformerManager(serviceDataTransformerManager);
								ctx.setTempFolder((File) getServletContext().getAttribute("javax.servlet.context.tempdir"));
								ctx.makeCurrent();
								
								
								conversationManager.registryConversationHandler(ctx, req);

								//Verifica se o provedor exige autenticacao e se o contexto esta autenticado.
								boolean canExecute = true;
								// Three outcomes: no authenticator configured throws; an
								// unauthenticated context gets status 3 and the provider is not
								// run; otherwise the authenticator prepares the context.
								if (provider.requiresAuthentication) {
									if (authenticator == null) {
										throw new Exception("O serviï¿½o '" + serviceName + "' requer autenticaï¿½ï¿½o, mas nï¿½o existe um autenticador configurado para este HttpServiceBroker. Verifique o arquivo de configuraï¿½ï¿½es.");
									} else if (!authenticator.isAuthenticated(ctx)) {
										status = 3;
										statusMessage = "Nï¿½o autorizado.";
										canExecute = false;
									} else {
										authenticator.setupContext(ctx);
									}
								}
								
								if (canExecute) {
									// Two retry kinds share retryCounter: provider-requested
									// retries (up to 10, sleeping as the context asks, without
									// reset) and automatic ones (up to maxAutoRetry, after a
									// reset). With the default max of 1, one provider retry
									// already uses up the automatic retry.
									int retryCounter = 0;
									boolean autoRetrying = false;
									while (true) {
										try {
											// Cleared before each attempt so only a failing
											// attempt that asks for it is retried.
											ctx.setRetryOnError(false);
											provider.execute(ctx, methodName);
											if(autoRetrying) {
												log("Service auto retry well done!");
											}
										} catch (Throwable e) {
											if (ctx.isRetryOnError() && retryCounter < 10) {
												Thread.sleep(ctx.getSleepBetweenRetries());
												retryCounter++;
												conversationManager.clearConversationState(ctx);
												continue;
											} else if(retryCounter < maxAutoRetry && mustCallAgain(e)) {
												Thread.sleep(autoRetryWait);
												ctx.reset();
												conversationManager.clearConversationState(ctx);
												retryCounter++;
												autoRetrying = true;
												continue;
											} else {
												if(autoRetrying) {
													log("Service auto retry failed!");
												}
												throw e;
											}
										}
										
										// Reached only after an attempt that did not throw; the
										// provider's status, message and body become the result.
										status = ctx.getStatus();
										statusMessage = ctx.getStatusMessage();
										responseBody = ctx.getBodyElement();
										break;
									}
								}					
							}
						} catch(Throwable e) {
							// A silently canceled context yields status 4 without an error message
							// or troubleshooting info.
							if (ctx != null && ctx.wasSilentlyCanceled()) {
								status = 4;
								statusMessage = "silently_canceled";
							} else {
								// Troubleshooting info is taken from the original exception and
								// reported in the result unless the failure turns out to be a
								// cancellation.
								tsInfo = SKError.getInfo(e);
								if(tsInfo != null) {
									System.out.println("#ts code: " + tsInfo.getCode());
								}
								
								// e2 is what ExceptionIterator returns when searching the cause
								// chain for a ServiceCanceledException; it is tested with
								// instanceof below.
								Throwable e2 = ExceptionIterator.iterate(e, new ExceptionIterator.CauseIterator() {
									public boolean onNextCause(Throwable cause) {
										return (cause instanceof ServiceCanceledException);
									}
								});
								
								if (e2 instanceof ServiceCanceledException) {
									tsInfo = null;
									if(ctx != null) {
										clientEventsById = ctx.getClientEvents();
									}
									
									// Client events the context holds but has not registered are
									// collected, one id per line, and turn the cancellation into
									// an internal-error message; status keeps the value it had.
									StringBuffer clientEventNotRegistered = new StringBuffer();
									if (clientEventsById != null) {
										for (Map.Entry<String, Element> entry : clientEventsById.entrySet()) {
											if (!ctx.clientEventIsRegistered(entry.getKey())) {
												clientEventNotRegistered.append(entry.getKey() + "\n");
											}
										}
									}
									
									if(clientEventNotRegistered.length() > 0) {
										IllegalStateException missingClientEventException = new IllegalStateException("Erro interno: O serviï¿½o '" + serviceName + "' foi cancelado e hï¿½ ClientEvents nï¿½o registrados nesta aplicaï¿½ï¿½o:\n" + clientEventNotRegistered.toString());
										missingClientEventException.initCause(e2);
										e2 = missingClientEventException;
										statusMessage = e2.getMessage();
									} else {
										//Deve verificar se a requisiï¿½ï¿½o do cancelamento foi solicitada pela prï¿½pria aplicaï¿½ï¿½o, verificando o registro do ClientEvent
										if (((ServiceCanceledException) e2).isNormalResult()) {
											// A cancellation marked as a normal result is answered
											// exactly like a successful call, with the context's
											// status, message and body.
											status = ctx.getStatus();
											statusMessage = ctx.getStatusMessage();
											responseBody = ctx.getBodyElement();
										} else {
											status = 4;
										}
									}
								} else {
									// Any other failure is logged with the application name and
									// the request body, if one can be read, then answered with
									// status 0.
									String applicationName = StringUtils.getEmptyAsNull(req.getParameter("application"));
									if (applicationName == null) {
										applicationName = "<APLICAï¿½ï¿½O_DESCONHECIDA>";
									}
									System.out.println(String.format("[HTTPServiceBroker] Erro ao executar o serviï¿½o \"%s\" chamado pela aplicaï¿½ï¿½o \"%s\".", serviceName, applicationName));
									Element requestBody = null;
									if (ctx != null) {
										try {
											requestBody = ctx.getRequestBody();
										} catch (Exception ignored) {}
									}
									
									if (requestBody != null)
										XMLUtils.printFromDebug(requestBody);
										
									e2 = ExceptionIterator.iterate(e2, new ExceptionIterator.CauseIterator() {
										public boolean onNextCause(Throwable cause) {
											return (cause instanceof TSInfo);
										}
									});
									
									e2.printStackTrace();
									status = 0;
									// Status 5 is used only when no troubleshooting info exists
									// and an "re" parameter is present with a value other than
									// "1", e.g. re=0.
									TSInfo info = SKError.getInfo(e2);
									if(info == null) {
										String re = StringUtils.getEmptyAsNull(req.getParameter("re"));
										if (re != null && !REPORTAR_ERROS.equals(re)) {
											status = 5;
										}
									}
									
									
									// The first cause whose message starts with "__PRETTY_MSG__"
									// supplies the status message without that prefix, e.g.
									// "__PRETTY_MSG__Stock is empty" gives "Stock is empty";
									// otherwise the last non-empty message, or the class name, is
									// used.
									final FinalWrapper fw = new FinalWrapper();
									ExceptionIterator.iterate(e2, new ExceptionIterator.CauseIterator() {
										public boolean onNextCause(Throwable cause) {
											if (cause.getMessage() != null && cause.getMessage().startsWith("__PRETTY_MSG__")) {
												fw.setWrapperReference(cause.getMessage().substring("__PRETTY_MSG__".length(), cause.getMessage().length()));
												return true;
											}
											return false;
										}									
									});
									
									String msg = (String) fw.getWrapperReference();
									if (msg == null) {
										msg = ExceptionNavigator.getLastNotEmptyMessage(e2);
									}
									statusMessage = (msg != null ? msg.trim() : e2.getClass().getName());
								}
							}				
						} 

						boolean buildResultAsDOM = true;
						ServiceResult result = null;

						// Streamed results and client events are only taken from a context whose
						// status is not 0; a streamed result skips building the XML document.
						if (ctx != null && status != 0) {
							if (ctx.getStreamedResult() != null) {
								result = new StreamedServiceResult(ctx.getStreamedResult());
								buildResultAsDOM = false;
							} else {
								clientEventsById = ctx.getClientEvents();
							}
						}

						// A JSON body set by the provider is used when no built-in service
						// produced one.
						if(responseBodyJson == null && ctx != null)
							responseBodyJson = ctx.getJsonResponse();

						// JSON takes precedence: a json request or any JSON body builds the JSON
						// result, even when a streamed result was chosen above.
						boolean buildResultAsJson = isJsonRequest(req) || responseBodyJson != null;
						if(buildResultAsJson) {
							JsonObject resultJson = new JsonObject();
							resultJson.addProperty("serviceName", serviceName == null ? "unknown" : serviceName);
							resultJson.addProperty("status", String.valueOf(status));
							resultJson.addProperty("pendingPrinting", ctx == null ? "false" : String.valueOf(ctx.isPendingPrinting()));
							resultJson.addProperty("transactionId", ctx == null ? "unknown" : ctx.getTransactionId());
							if(tsInfo != null) {
								JsonObject tsError = new JsonObject();
								tsError.addProperty("tsErrorCode", tsInfo.getCode());
								tsError.addProperty("tsErrorLevel", String.valueOf(tsInfo.getLevel()));
								resultJson.add("tsError", tsError);
							}
							if(statusMessage != null)
								resultJson.addProperty("statusMessage", String.valueOf(statusMessage));

							// A DOM body is converted with the json2xml transformer only when no
							// JSON body exists, which with a DOM body means the request asked for
							// json.
							if(responseBodyJson == null && responseBody != null) {
								ServiceDataTransformer transformer = serviceDataTransformerManager.getTransformer("json2xml");
								responseBodyJson = (JsonObject) transformer.transformResponse(serviceName, responseBody);
							}
							// Each client event becomes {"id": ..., <elementName>: <element as
							// JSON>}, with only the id when the element is null.
							if(clientEventsById != null && !clientEventsById.isEmpty()) {
								JsonArray clientEventsJson = new JsonArray();
								for(Map.Entry<String, Element> entry : clientEventsById.entrySet()){
									JsonObject clientEventJson = new JsonObject();
									clientEventJson.addProperty("id", entry.getKey());
									if(entry.getValue() != null)
										clientEventJson.add(entry.getValue().getName(), Json2XMLParser.elementToJson(entry.getValue()));
									clientEventsJson.add(clientEventJson);
								}
								resultJson.add("clientEvents", clientEventsJson);
							}

							if(responseBodyJson != null)
								resultJson.add("responseBody", responseBodyJson);

							// Lists transaction ids that have local printing pending, in the order
							// of the context's set.
							if (ctx != null && ctx.hasTransactionWithLocalPrint()) {
								Set<String> transactionsWithLocalPrinting = ctx.getTransactionsWithLocalPrinting();
								JsonArray localPrintings = new JsonArray();
								for (String transactionId : transactionsWithLocalPrinting) {
									JsonObject transactionIdJson = new JsonObject();
									transactionIdJson.addProperty("transactionId", transactionId);
									localPrintings.add(transactionIdJson);
								}
								
								resultJson.add("localPrintings", localPrintings);
							}
							result = new JSONServiceResult(resultJson);

						} else if(buildResultAsDOM) {
							// Builds <serviceResponse serviceName status pendingPrinting
							// transactionId> with optional tsError, statusMessage, the body,
							// clientEvents and localPrintings children.
							DOMServiceResult doc = new DOMServiceResult();
							Element rootElement = new Element("serviceResponse");
							doc.addContent(rootElement);
							rootElement.setAttribute("serviceName", serviceName == null ? "unknown" : serviceName);
							rootElement.setAttribute("status", String.valueOf(status));
							rootElement.setAttribute("pendingPrinting", ctx == null ? "false" : String.valueOf(ctx.isPendingPrinting()));
							rootElement.setAttribute("transactionId", ctx == null ? "unknown" : ctx.getTransactionId());
							if(tsInfo != null) {
								Element tsErro = new Element("tsError");
								tsErro.setAttribute("tsErrorCode", tsInfo.getCode());
								tsErro.setAttribute("tsErrorLevel", String.valueOf(tsInfo.getLevel()));
								rootElement.addContent(tsErro);
							}
							if (statusMessage != null) {
								// The status message goes through buildCData, so clients receive
								// it encoded rather than as plain text.
								CDATA cdata = buildCData(statusMessage);
								Element statusMessageElement = new Element("statusMessage");
								statusMessageElement.addContent(cdata);
								rootElement.addContent(statusMessageElement);
							}
	
							if (responseBody != null) {
								rootElement.addContent(responseBody);
							}
	
							if (clientEventsById != null && !clientEventsById.isEmpty()) {
								Element clientEventsElement = new Element("clientEvents");
								for (Map.Entry<String, Element> entry : clientEventsById.entrySet()) {
									Element clientEventElement = new Element("clientEvent");
									clientEventElement.setAttribute("id", entry.getKey());
									if (entry.getValue() != null)
										clientEventElement.addContent(entry.getValue());
	
									clientEventsElement.addContent(clientEventElement);
								}
	
								rootElement.addContent(clientEventsElement);
							}
							if (ctx != null && ctx.hasTransactionWithLocalPrint()) {
								Set<String> transactionsWithLocalPrinting = ctx.getTransactionsWithLocalPrinting();
								Element localPrintingsElement = new Element("localPrintings");
								Element transactionIdElement = null;
								for (String transactionId : transactionsWithLocalPrinting) {
									transactionIdElement = new Element("transactionId");
									transactionIdElement.setText(transactionId);
									localPrintingsElement.addContent(transactionIdElement);
								}
								
								rootElement.addContent(localPrintingsElement);
							}						
							
							result = doc;
						}
						
						// Headers the provider set on the context are added here, before doPost
						// writes the body, so they are still sent with the response.
						if (ctx != null && !ctx.getHeaders().isEmpty()) {
							for (Map.Entry<String, String> header : ctx.getHeaders().entrySet()) {
								resp.addHeader(header.getKey(), header.getValue());
							}
						}
						
						return result;
					} finally {
						// Cleanup runs in a fixed order on every outcome: release the error
						// context, clear the authenticator's per-call state, terminate the
						// conversation with the final status, then unregister the context.
						if (!isDirectCall()) {
							SKError.release();
						}
						if (authenticator != null) {
							 authenticator.clearContext();
						}
						
						if(ctx != null) { 
							ConversationHandler conversationHandler = ctx.getConversationHandler();
							if (conversationHandler != null) {
								conversationHandler.terminate(status);
							}
							
							ctx.unregistry();
						}
					}
				}

				// True when any message in the cause chain matches the configured pattern; the
				// iteration stops at the first match.
				private boolean mustCallAgain(Throwable e) {
					if(autoRetryWhenPattern == null) {
						return false;
					}
					final FinalWrapper<Boolean> found = new FinalWrapper<>();
					found.setWrapperReference(false);
					
					ExceptionIterator.iterate(e, new ExceptionIterator.CauseIterator() {
						
						@Override
						public boolean onNextCause(Throwable cause) {
							if(cause.getMessage() != null) {
								Matcher m = autoRetryWhenPattern.matcher(cause.getMessage());
								if (m.find()) {
									found.setWrapperReference(true);
									return true;
								}
							}
							
							return false;
						}
					});
					
					return found.getWrapperReference();
				}
			}, waitForConcurrentCalls);
			return cr.getResultDocument();
		} catch(ServiceCallSerialization.IllegalConcurrentCallsExeption e) {
			String serviceName = StringUtils.isEmpty(req.getParameter("serviceName")) ? "unknown" : req.getParameter("serviceName");
			String status = String.valueOf(4);
			String statusMessage = "O serviï¿½o foi cancelado por situaï¿½ï¿½o de concorrï¿½ncia. Essa mesma sessï¿½o HTTP fez a requisiï¿½ï¿½o duas vezes simultaneamente.";
			
			ServiceResult result;
			if(isJsonRequest(req)){
				JsonObject json = new JsonObject();
				json.addProperty("serviceName", serviceName == null ? "unknown" : serviceName);
				json.addProperty("status", status);
				json.addProperty("pendingPrinting", "false");
				json.addProperty("statusMessage", String.valueOf(statusMessage));
				result =  new JSONServiceResult(json);
			} else {
				result = new DOMServiceResult();
				Element rootElement = new Element("serviceResponse");
				rootElement.setAttribute("serviceName", serviceName);
				rootElement.setAttribute("status", status);
				rootElement.setAttribute("pendingPrinting", "false");
				Element statusMessageElement  = new Element("statusMessage");
				statusMessageElement.addContent(buildCData(statusMessage));
				rootElement.addContent(statusMessageElement);
				((DOMServiceResult)result).addContent(rootElement);
			}
			return result;
			
		}catch(Exception e ) {
			IllegalStateException error = new IllegalStateException();
			error.initCause(e);
			throw error;
		} finally {
			// Runs after every outcome of callService, including the concurrency and error paths.
			notifyCleanUp();
		}
	}

	/**
	 * Reads the whole body, or the xmlRequestBody parameter as ISO-8859-1 bytes, and returns
	 * "serviceName::sessionId::<MD5 hex>", so identical calls from one session get the same ID;
	 * getSession creates a session when none exists.
	 */
	@SuppressWarnings("resource")
	private String buildCallID(HttpServletRequest req) throws Exception {
		String serviceName = StringUtils.getEmptyAsNull(req.getParameter("serviceName"));
		String xmlRequestBodyAsParameter = StringUtils.getEmptyAsNull(req.getParameter("xmlRequestBody"));
		InputStream in = null;
		
		if (xmlRequestBodyAsParameter == null) {
			in = req.getInputStream();
		} else {
			in = new ByteArrayInputStream(xmlRequestBodyAsParameter.getBytes("ISO-8859-1"));
		}
		
		CustomByteArrayOutputStream out = new CustomByteArrayOutputStream();
		byte[] buf = new byte[512];
		int count;
		// Stops at the first read returning 0 or -1.
		while ((count = in.read(buf)) > 0) {
			out.write(buf, 0, count);
		}
		
		out.flush();
		out.close();
		
		// The request's own stream has been consumed, so the buffered copy is stored as a request
		// attribute for later readers of the body.
		ByteArrayInputStream bin = new ByteArrayInputStream(out.getInternalBuffer(), 0, out.size());
		// Marking with the maximum limit lets a reader reset to the start of the body any number
		// of times.
		bin.mark(Integer.MAX_VALUE);
		req.setAttribute("HttpServiceBroker.body.inputStream", bin);
		
		
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(out.getInternalBuffer(), 0, out.size());
		return serviceName + "::" + req.getSession().getId() + "::" + (StringUtils.toHexString(md5.digest()));
	}
	
	/**
	 * Trims the message, passes it through HtmlParser.replaceNonHtmlTags only when it contains
	 * both "<" and ">", then encodes its ISO-8859-1 bytes with Base64Impl; characters outside
	 * ISO-8859-1 become "?" before encoding.
	 */
	private CDATA buildCData(String msg) {
		try {
			msg = StringUtils.trim(msg);
			if (msg.length() > 0 && msg.indexOf("<") > -1 && msg.indexOf(">") > -1) {
				msg = HtmlParser.replaceNonHtmlTags(msg);
			}
						
			return new CDATA(Base64Impl.encode(msg.getBytes("ISO-8859-1")));
		} catch (Exception e) {
			IllegalStateException error = new IllegalStateException();
			error.initCause(e);
			throw error;
		}
	}

	/**
	 * JNDI lookup of an EJB home by name, used the first time an ejb-stateless provider runs.
	 */
	private Object getHomeInterface(String localHome) throws Exception {
		return jndiCtx.lookup(localHome);
	}
	
	/**
	 * Wraps one configured provider: creates its target lazily, caches its callable methods by
	 * name, and runs interceptor and listener hooks around each invocation.
	 */
	private class ServiceProviderProxy {
		String providerName;
		/**
		 * Method name mapped to a method taking a single ServiceContext, filled by
		 * initializeMethods on first execution.
		 */
		Map cacheMethods;
		Method createMethod;
		Method removeMethod;
		Object delegateInstance;
		ServiceInvocationListener serviceInvocationListener;
		String jndi;
		String providerClassName;
		String serviceInvocationListenerName;
		String serviceName;
		String type;
		boolean requiresAuthentication;
		/**
		 * Names of every declared one-ServiceContext method, resolved at construction and used
		 * only for listing; unlike cacheMethods it ignores the serviceName restriction.
		 */
		Collection serviceNames;

		public ServiceProviderProxy(String providerName, String providerClassName, boolean requiresAuthentication, String serviceInvocationListenerName) {
			this.removeMethod = null;

			this.providerName = providerName;
			this.providerClassName = providerClassName;
			this.requiresAuthentication = requiresAuthentication;
			cacheMethods = new HashMap();
			this.serviceInvocationListenerName = serviceInvocationListenerName;
			resolveServiceNames();
		}

		/**
		 * pojo: one shared instance is created on first call under this lock. ejb-stateless: the
		 * first call looks up the home, creates a bean to build the method cache, finds remove and
		 * removes that bean; every call then creates its own bean wrapped by the JavaMelody
		 * MonitoringProxy.
		 */
		public void execute(ServiceContext ctx, String methodName) throws Throwable {
			Object instanceInvocator = null;

			synchronized (this) {
				if ("pojo".equals(type)) {
					if (this.delegateInstance == null) {
						this.delegateInstance = ClasspathUtils.getClassFromContextClassLoader(providerClassName).newInstance();
						initializeMethods(delegateInstance);
					}
					instanceInvocator = delegateInstance;
				} else if ("ejb-stateless".equals(type)) {
					if (this.delegateInstance == null) {
						if (jndi == null) {
							throw new IllegalArgumentException("para o tipo " + this.type + " o atributo jndi ï¿½ obrigatï¿½rio. Provider: " + this.providerClassName);
						}
						this.delegateInstance = getHomeInterface(jndi);	
						this.createMethod = this.delegateInstance.getClass().getDeclaredMethod("create", null);
						Object beanCreate = MonitoringProxy.createProxy(this.createMethod.invoke(delegateInstance, null));
						initializeMethods(beanCreate);
						this.removeMethod = beanCreate.getClass().getDeclaredMethod("remove", null);
						this.removeMethod.invoke(beanCreate, null);
					}
					instanceInvocator = MonitoringProxy.createProxy(this.createMethod.invoke(delegateInstance, null));
				} else {
					throw new IllegalArgumentException("Tipo de execuï¿½ï¿½o desconhecido utilize type='pojo' ou type='ejb-stateless|statefull'");
				}

			}

			// Looked up outside the lock because the cache is only written during the first,
			// locked initialization.
			Method method = (Method) this.cacheMethods.get(methodName);
			if (method == null) {
				throw new IllegalArgumentException("Mï¿½todo " + methodName + " nï¿½o encontrado na classe " + this.providerClassName + " ou nï¿½o atende a especificaï¿½ï¿½o nomeMetodo(ServiceContext)");
			}
			try {
				// Order per call: before hooks, the service method, copying session attributes,
				// after hooks; clean hooks run in the finally even when the method throws.
				beforeExecute(ctx);
				method.invoke(instanceInvocator, new Object[] { ctx });

				// Session attributes the service put on the context are copied to the HttpSession
				// only after a call that did not throw.
				Map sessionAttributes = ctx.getHttpSessionAttributes();
				if (!sessionAttributes.isEmpty()) {
					HttpSession session = ctx.getHttpRequest().getSession();
					Iterator i = sessionAttributes.entrySet().iterator();
					while (i.hasNext()) {
						Map.Entry entry = (Map.Entry) i.next();
						session.setAttribute((String) entry.getKey(), entry.getValue());
					}
				}
				afterExecute(ctx);
			} catch (InvocationTargetException e) {
				// Unwrapping lets callService see the provider's own exception when checking
				// retry, cancellation and error messages.
				throw e.getTargetException();
			} finally {
				executeClean(ctx);
			}
			// Set only for ejb-stateless providers, so each bean created for this call is removed
			// afterwards.
			if (this.removeMethod != null) {
				this.removeMethod.invoke(instanceInvocator, null);
			}
		}

		/**
		 * Runs the global interceptor first, then this provider's listener, which is created once
		 * under this proxy's lock on first use.
		 */
		private void afterExecute(ServiceContext ctx) throws Exception {
			if (globalInterceptor != null) {
				globalInterceptor.afterExecute(ctx);
			}

			if (serviceInvocationListenerName != null) {
				synchronized (this) {
					if (serviceInvocationListener == null) {
						serviceInvocationListener = (ServiceInvocationListener) ClasspathUtils.getClassFromContextClassLoader(serviceInvocationListenerName).newInstance();
					}
				}
				serviceInvocationListener.afterExecute(ctx);
			}
		}

		/**
		 * Called from execute's finally, so it runs whether or not the service method threw.
		 */
		private void executeClean(ServiceContext ctx) throws Exception {
			if (globalInterceptor != null) {
				globalInterceptor.clean(ctx);
			}

			if (serviceInvocationListenerName != null) {
				synchronized (this) {
					if (serviceInvocationListener == null) {
						serviceInvocationListener = (ServiceInvocationListener) ClasspathUtils.getClassFromContextClassLoader(serviceInvocationListenerName).newInstance();
					}
				}
				serviceInvocationListener.clean(ctx);
			}
		}

		/**
		 * Any exception here prevents the service method from running but still reaches
		 * executeClean through execute's finally.
		 */
		private void beforeExecute(ServiceContext ctx) throws Exception {
			if (globalInterceptor != null) {
				globalInterceptor.beforeExecute(ctx);
			}

			if (serviceInvocationListenerName != null) {
				synchronized (this) {
					if (serviceInvocationListener == null) {
						serviceInvocationListener = (ServiceInvocationListener) ClasspathUtils.getClassFromContextClassLoader(serviceInvocationListenerName).newInstance();
					}
				}
				serviceInvocationListener.beforeExecute(ctx);
			}
		}

		/**
		 * getDeclaredMethods excludes inherited methods. Without serviceName every
		 * one-ServiceContext method is cached; with serviceName "save" only save is cached, so
		 * calling delete on that provider fails as not found.
		 */
		private void initializeMethods(Object obj) throws Exception {
			Class cl = obj.getClass();
			Method[] method = cl.getDeclaredMethods();
			for (int i = 0; i < method.length; i++) {
				Method m = method[i];
				Class[] parameterTypes = m.getParameterTypes();

				if (this.serviceName == null) {
					if ((parameterTypes.length == 1) && (parameterTypes[0] == ServiceContext.class)) {
						this.cacheMethods.put(m.getName(), m);
					}
				} else if ((this.serviceName.equals(m.getName())) && (parameterTypes.length == 1) && (parameterTypes[0] == ServiceContext.class)) {
					this.cacheMethods.put(m.getName(), m);
					return;
				}
			}
		}

		/**
		 * Uses Class.forName rather than the context class loader used by execute; a failure is
		 * only printed.
		 */
		private void resolveServiceNames() {
			try {
				Class cl = Class.forName(providerClassName);
				Method[] method = cl.getDeclaredMethods();
				serviceNames = new TreeSet();
				for (int i = 0; i < method.length; i++) {
					Method m = method[i];
					Class[] parameterTypes = m.getParameterTypes();
					if ((parameterTypes.length == 1) && (parameterTypes[0] == ServiceContext.class)) {
						serviceNames.add(m.getName());
					}
				}
			} catch (Exception ignored) {
				System.out.println("Impossivel resolver servicos do provider " + this.providerName);
				ignored.printStackTrace();
			}
		}

	}

	/**
	 * Payload of the service.called broadcast; the private constructor and setter mean only the
	 * broker fills it, with operationInfo coming from the sysmon reply.
	 */
	public static class ExcecucaoServicoInfo {
		private String serviceName;
		private String resourceId;
		private long tempoTotal;
		private String operationInfo;
		private String globalId;

		private ExcecucaoServicoInfo(String serviceName, String resourceId, String globalId, long tempoTotal) {
			this.serviceName = serviceName;
			this.resourceId = resourceId;
			this.globalId = globalId;
			this.tempoTotal = tempoTotal;
		}
		
		private void setOperationInfo(String operationInfo) {
			this.operationInfo = operationInfo;
		}

		public String getGlobalId() {
			return globalId;
		}

		public String getServiceName() {
			return serviceName;
		}

		public String getResourceId() {
			return resourceId;
		}

		public long getTempoTotal() {
			return tempoTotal;
		}
		
		public String getOperationInfo() {
			return operationInfo;
		}
	}
	
	/**
	 * Set only for the duration of directCall on the calling thread.
	 */
	private static ThreadLocal<Boolean> directCall = new ThreadLocal<Boolean>();
	private ConversationManager conversationManager;
	
	/**
	 * Runs the normal servlet dispatch with the flag set, so GLOBALID and the error context of the
	 * outer caller survive this inner call.
	 */
	public void directCall(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			directCall.set(Boolean.TRUE);
			service(req, resp);
		} finally {
			directCall.remove();
		}
	}
	
	/**
	 * An unset flag counts as not direct.
	 */
	public static boolean isDirectCall() {
		Boolean result = directCall.get();
		return result != null ? result.booleanValue() : false;
	}
	
	/**
	 * Deletes files in the container's temp folder whose names end with ".jasperreport" in any
	 * letter case; called once at the end of init.
	 */
	private void limpaCacheJasperReport() {
		File tempDir = (File) getServletContext().getAttribute("javax.servlet.context.tempdir");
		File[] jaspers = tempDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.toUpperCase().endsWith(".JASPERREPORT");
			}
		});
		
		for (int i = 0; i < jaspers.length; i++) {
			jaspers[i].delete();
		}
	}

}
