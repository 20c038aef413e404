/*
 * Routes HTTP requests that name a service as "provider.method" to provider objects declared in an
 * XML descriptor, and answers with a status-wrapped XML or JSON document. init parses the
 * descriptor, wraps the optional authenticator and global interceptor in lazily created proxies,
 * and registers one ServiceProviderProxy per provider, both in a per-instance map and in a static
 * map keyed by servlet context name. doPost first lets the ConversationManager answer; otherwise
 * callService runs the call through ServiceCallSerialization, under a call ID that may be built
 * from an MD5 of the request body. Inside that call the service is authenticated, executed with
 * optional retries, and turned into a result document. Thread-local properties carry the global
 * ID, flow ID and a per-request cache, and are cleared when the request ends; the directCall flag
 * marks in-process invocations, which keep some of that thread state.
 */
package br.com.meldaria.ws;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSInfo;
import br.com.meldaria.ws.al.AuthorizationLayer;
import br.com.meldaria.ws.al.IAuthorizationProvider;
import br.com.meldaria.ws.conversation.ConversationHandler;
import br.com.meldaria.ws.conversation.ConversationManager;
import br.com.meldaria.ws.estatisticaservico.EstatisticaServicoBlackList;
import br.com.meldaria.ws.gateway.GatewayHelper;
import br.com.meldaria.ws.gateway.Stamper;
import br.com.meldaria.ws.gateway.StamperFactory;
import br.com.meldaria.ws.servicosgenericos.ServicosGenericos;
import br.com.meldaria.ws.transformer.ServiceDataTransformer;
import br.com.meldaria.ws.transformer.ServiceDataTransformerManager;
import br.com.meldaria.ws.transformer.json.Json2XMLDataTransformer;
import br.com.meldaria.ws.transformer.json.Json2XMLParser;
import br.com.meldaria.ws.wrapper.ServiceWrapperHandler;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.CustomByteArrayOutputStream;
import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.HtmlParser;
import com.meldaria.util.ResourceCloser;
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

import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class HttpServiceBroker extends HttpServlet {

	/**
	 * Domain and id of the statistics message that sendStatisticsHitsToMessageListener emits after
	 * each call whose service is not blacklisted.
	 */
	public static final String MSGBROADCASTER_DOMAIN = "http.service.broker";
	public static final String MSGBROADCASTER_ID = "service.called";
	
    /**
     * writeLog appends per-day call logs to this folder under the user's home directory, and only
     * when the servicecall.log system property is true.
     */
    public static final File SWLOG_SERVICEFOLDER = new File(System.getProperty("user.home"),"sw-logs/services");
    /**
     * The format instance is shared, but writeLog uses it only while holding logLock, so only one
     * thread formats with it at a time.
     */
    public static SimpleDateFormat SWSERVICECALL_DTFORMAT = new SimpleDateFormat("yyyyMMdd");

    /**
     * Takes the charset token from Content-Type. For example, "text/xml; charset = UTF-8" gives
     * group 1 "UTF-8". doPost reuses the value for the response content type and for writeXMLTo.
     */
    private static final Pattern regexCharsetEncoding = Pattern.compile("charset[\\s]*=[\\s]*([\\w0-9-]+)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * When true, the authorization layer also checks requests that the authenticator does not
     * report as external.
     */
    private static final boolean FORCE_LAYER_CHECK = Boolean.valueOf(System.getProperty("snk.authorization.layer.force.check", "false"));
	private InitialContext jndiCtx;

	/**
	 * Static and keyed by servlet context name, so it is shared by every broker instance;
	 * listAllServices walks all of it, and limpaCacheModulo removes one context's entry.
	 */
	private static Map<String, Collection<ServiceProviderProxy>> globalServiceProviders;

	/**
	 * Maps a provider name (the descriptor's domain attribute, else its class attribute) to a
	 * ServiceProviderProxy. callService looks it up with the part of serviceName before the last
	 * dot.
	 */
	private Map serviceProviders;

	private ServiceAuthenticator authenticator;
	private ServiceInvocationListener globalInterceptor;

	/**
	 * Each call runs through this object's call(...). When it raises
	 * IllegalConcurrentCallsExeption, callService answers with status 4 instead of running the
	 * service.
	 */
	private ServiceCallSerialization serviceCallSerialization;

	/**
	 * The lock is static, so appends from all broker instances in the JVM are serialized on it.
	 */
	private static Object logLock = new Object();
	/**
	 * Optional Runnable loaded by setupCleanUp. notifyCleanUp runs it after every callService,
	 * whether the call succeeded or failed.
	 */
	private Runnable cleanUpTask;

	private static Pattern autoRetryWhenPattern;
	/**
	 * Wait in milliseconds before an auto-retry; the default is 1000.
	 */
	private static long autoRetryWait = Long.parseLong(System.getProperty("skw.ws.auto.retry.wait", "1000"));
	/**
	 * Number of auto-retries allowed; the default is 1. The counter is shared with retries the
	 * service itself requests, so earlier retries use up this allowance.
	 */
	private static int maxAutoRetry = Integer.parseInt(System.getProperty("skw.ws.auto.retry.max", "1"));

	public static final String REPORTAR_ERROS = "1";

	static {
		// Without this property the pattern stays null, and mustCallAgain then always returns
		// false, so no automatic retry happens.
		String autoRetryRegex = System.getProperty("skw.ws.auto.retry.error.regex");
		if (autoRetryRegex != null) {
			autoRetryWhenPattern = Pattern.compile(autoRetryRegex, Pattern.MULTILINE | Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}

	}

	/**
	 * Servlet context name to broker instance. init registers each instance before reading its
	 * descriptor, and a later init under the same context name replaces the earlier entry.
	 */
	public static Map<String, HttpServiceBroker> serviceProvidersCache = new HashMap<>();

	/**
	 * Listener instances keyed by class name and shared across all providers and brokers, so each
	 * listener class named in any descriptor is instantiated once by the constructor.
	 */
	public static Map<String, ServiceInvocationListener> invocationListenerCache = new HashMap<String, ServiceInvocationListener>();

	/**
	 * Every step after super.init sits inside a try whose catch only logs. A missing parameter,
	 * descriptor or class therefore does not stop deployment: the servlet stays in service with
	 * whichever fields were set before the failure.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		serviceProviders = new HashMap();
		// The first instance to initialize creates the static map, and later instances add to it.
		if (globalServiceProviders == null) {
			globalServiceProviders = new HashMap<String, Collection<ServiceProviderProxy>>();
		}
		try {
			serviceProvidersCache.put(config.getServletContext().getServletContextName(), this);
			EstatisticaServicoBlackList.load();
			ServicosGenericos.load();
			this.jndiCtx = new InitialContext();
			this.serviceCallSerialization = new ServiceCallSerialization();
			this.conversationManager = new ConversationManager(config.getServletContext().getServletContextName());
			// The init parameter is a resource path resolved through the servlet context, not
			// through the file system.
			String serviceProvidersDescriptor = StringUtils.getEmptyAsNull(config.getInitParameter("service-providers"));
			if (serviceProvidersDescriptor == null) {
				throw new IllegalArgumentException("Parametro 'service-providers' deve ser informado na declaração do Servlet '" + config.getServletName() + "'");
			}
			InputStream is = config.getServletContext().getResourceAsStream(serviceProvidersDescriptor);
			if (is == null) {
				throw new IllegalArgumentException("Impossível localizar o descritor de service providers '" + serviceProvidersDescriptor + "' para o Servlet '" + config.getServletName() + "'");
			}
			SAXBuilder saxBuilder = new SAXBuilder();
			Document doc = saxBuilder.build(is);
			Element rootElem = doc.getRootElement();
			// A root attribute naming the authenticator class. The proxy defers instantiation to
			// the first method call, so a bad class name surfaces on the first request instead of
			// here, and synchronized(this) on the handler ensures that only one delegate is
			// created.
			final String authenticatorClassName = StringUtils.getEmptyAsNull(rootElem.getAttributeValue("authenticator"));
			if (authenticatorClassName != null) {
				authenticator = (ServiceAuthenticator) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { ServiceAuthenticator.class }, new InvocationHandler() {
					ServiceAuthenticator delegate;

					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						synchronized (this) {
							if (delegate == null) {
								delegate = (ServiceAuthenticator) ClasspathUtils.getClassFromContextClassLoader(authenticatorClassName).newInstance();
							}
						}
						return method.invoke(delegate, args);
					}

				});
			}

			// Same lazy-proxy scheme as the authenticator. ServiceProviderProxy calls this
			// interceptor before, after and around every provider execution, ahead of the
			// provider's own listener.
			final String globalInterceptorClassName = StringUtils.getEmptyAsNull(rootElem.getAttributeValue("global-interceptor"));
			if (globalInterceptorClassName != null) {
				globalInterceptor = (ServiceInvocationListener) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { ServiceInvocationListener.class }, new InvocationHandler() {
					ServiceInvocationListener delegate;

					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						synchronized (this) {
							if (delegate == null) {
								delegate = (ServiceInvocationListener) ClasspathUtils.getClassFromContextClassLoader(globalInterceptorClassName).newInstance();
							}
						}
						return method.invoke(delegate, args);
					}

				});

			}

			// The root must have a providers element. JDOM's getChild returns null without it, and
			// the resulting exception lands in the catch at the end of init.
			Element providers = rootElem.getChild("providers");
			List providersList = providers.getChildren("provider");
			Iterator ite = providersList.iterator();
			while (ite.hasNext()) {
				Element provider = (Element) ite.next();
				String className = provider.getAttributeValue("class");
				String serviceName = provider.getAttributeValue("service-name");
				String invocationListenerName = provider.getAttributeValue("invocation-listener");
				// Authentication defaults to required. Boolean.valueOf gives true only for "true"
				// in any case, so any other non-empty value, such as "no", turns it off.
				boolean requiredAuthentication = true;
				String attAuth = StringUtils.getEmptyAsNull(provider.getAttributeValue("authentication"));
				if (attAuth != null) {
					requiredAuthentication = Boolean.valueOf(attAuth).booleanValue();
				}
				String domain = StringUtils.getEmptyAsNull(provider.getAttributeValue("domain"));
				// A later provider with the same domain, or with the same class when no domain is
				// given, overwrites the earlier map entry.
				String nomeProvider = domain != null ? domain : className;
				ServiceProviderProxy proxy = new ServiceProviderProxy(nomeProvider, className, requiredAuthentication, invocationListenerName);
				String type = StringUtils.getEmptyAsNull(provider.getAttributeValue("type"));
				// execute accepts only "pojo" or "ejb-stateless"; any other value fails at call
				// time, not here.
				proxy.type = type != null ? type : "pojo";
				proxy.jndi = StringUtils.getEmptyAsNull(provider.getAttributeValue("jndi"));
				proxy.serviceName = serviceName;
				serviceProviders.put(nomeProvider, proxy);
				config.getServletContext().log("'" + className + "' registrado como ServiceProvider '" + nomeProvider + "'.");
			}


			// Stores the values() view of this instance's map, so listAllServices sees every
			// provider registered above through it.
			globalServiceProviders.put(config.getServletContext().getServletContextName(), serviceProviders.values());

			// The authorization layer exists only when the snk.authorization.layer.enable property
			// is true and the descriptor names an auth-provider class.
			if (ENABLEAUTHLAYER) {
				final String authProviderClassName = StringUtils.getEmptyAsNull(rootElem.getAttributeValue("auth-provider"));
				if (authProviderClassName != null)
					authorizationLayer = new AuthorizationLayer((IAuthorizationProvider) ClasspathUtils.getClassFromContextClassLoader(authProviderClassName).newInstance());
				if (authorizationLayer != null)
					authorizationLayer.initialize(config);
			}
			setupCleanUp();
			// Deletes leftover files in the container temp directory whose names end in
			// ".jasperreport", in any case.
			limpaCacheJasperReport();
		} catch (Exception e) {

			config.getServletContext().log("Erro ao inicializar HttpServiceBroker: " + e.getMessage());
			e.printStackTrace();
			config.getServletContext().log(e.getMessage());
		}

	}

	/**
	 * Looks up a class by a fixed name. If the lookup returns null, or instantiating it throws, no
	 * cleanup task is installed and cleanUpTask stays null.
	 */
	private void setupCleanUp() {
		try {
			Class cleanUpTaskClass = ClasspathUtils.getClassFromContextClassLoader("br.com.meldaria.servicebroker.CleanupTask");
			if (cleanUpTaskClass != null) {
				log("CleanUp class:" + cleanUpTaskClass.getCanonicalName());
				cleanUpTask = (Runnable) cleanUpTaskClass.newInstance();
			} else
				log("Nenhuma CleanUp class encontrada");
		} catch (Exception e) {
			/* no cleanup */}
	}

	/**
	 * Exceptions from the task are swallowed, so a failing cleanup cannot replace the service
	 * result or the error being thrown from callService.
	 */
	private void notifyCleanUp() {
		if (cleanUpTask != null)
			try {
				cleanUpTask.run();
			} catch (Exception e) {
				/* no cleanup */}
	}

	/**
	 * GET is handled exactly like POST, so every parameter read below may come from the query
	 * string.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}

	/**
	 * Request flow: set thread-local IDs, pick a charset, let the conversation manager or
	 * callService produce the result, set headers, write the body, then emit statistics and the
	 * optional file log.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			String serviceName = StringUtils.getEmptyAsNull(req.getParameter("serviceName"));
			// GLOBALID is set even when the parameter is absent (as null), and each request gets a
			// fresh HashMap as its global cache.
			ThreadLocalProperty.setProperty("jape", "GLOBALID", StringUtils.getEmptyAsNull(req.getParameter("globalID")));
			ThreadLocalProperty.setProperty("jape", "jape.global.cache", new HashMap());
			String flowID = StringUtils.getEmptyAsNull(req.getParameter("flowID"));
			if (flowID != null)
				ThreadLocalProperty.setProperty("jape", "FLOWID", flowID);
			String callID = StringUtils.getEmptyAsNull(req.getParameter("callID"));
			// ISO-8859-1 is used when there is no Content-Type or no charset token in it.
			String charsetEncoding = "ISO-8859-1";
			if (req.getContentType() != null) {
				Matcher mCharset = regexCharsetEncoding.matcher(req.getContentType());
				if (mCharset.find())
					charsetEncoding = mCharset.group(1);
			}

			long callStart = System.currentTimeMillis();
			ServiceResult resultDoc = null;

			// A failure to build the stamper is only printed; stamper then stays null and is
			// passed on to the ServiceContext as null.
			Stamper stamper = null;
			try {
				stamper = StamperFactory.create(req);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// A non-null answer from the conversation manager skips callService entirely, along
			// with its authentication and serialization.
			if ((resultDoc = conversationManager.processConversationServices(req)) == null)
				resultDoc = callService(req, resp, callID, stamper);

			boolean omitDeclaration = false;
			// outputType=text gives text/plain with no XML declaration and no charset;
			// outputType=json or isApiGateway=true gives JSON; anything else gives XML.
			if ("text".equals(req.getParameter("outputType"))) {
				omitDeclaration = true;
				resp.setContentType("text/plain");
			} else if (isJsonRequest(req) || isJsonApiGateway(req)) {
				resp.setContentType("application/json; charset=" + charsetEncoding);
			} else {
				resp.setContentType("text/xml; charset=" + charsetEncoding);
			}

			// Measured before the body is written, so x-elapsed-time covers service execution but
			// not the output write.
			long tempoTotal = System.currentTimeMillis() - callStart;

			resp.setDateHeader("max-age", 0);

			resp.setStatus(HttpServletResponse.SC_OK);
			// Exposes the worker thread name and the elapsed milliseconds to the client as
			// response headers.
			resp.addHeader("worker-thread", Thread.currentThread().getName());
			resp.addHeader("x-elapsed-time", String.valueOf(tempoTotal));

			OutputStream out = resp.getOutputStream();

			resultDoc.writeXMLTo(out, charsetEncoding, omitDeclaration);

			out.flush();

			// Statistics are emitted only after the response is flushed, and are skipped for
			// blacklisted service names.
			if (!EstatisticaServicoBlackList.containSevice(serviceName)) {
				ExcecucaoServicoInfo serExecData = createExcecucaoServicoInfo(serviceName, req, tempoTotal, stamper);
				sendStatisticsHitsToMessageListener(serExecData);
			}

			writeLog(callStart, serviceName);

		} finally {
			// On a direct call the GLOBALID set above is left on the thread after return; FLOWID
			// and the per-request cache are always removed.
			if (!isDirectCall())
				ThreadLocalProperty.removeProperty("jape", "GLOBALID");
			ThreadLocalProperty.removeProperty("jape", "FLOWID");
			ThreadLocalProperty.removeProperty("jape", "jape.global.cache");
		}

	}

	private boolean isJsonRequest(HttpServletRequest req) {
		return "json".equals(req.getParameter("outputType"));
	}

	/**
	 * Writes only when -Dservicecall.log=true and a serviceName was given. Each line is
	 * "name;startMillis;elapsedMillis", for example "Crud.save;1000;35". Here the elapsed time
	 * also includes writing the response.
	 */
	private void writeLog(long callStart, String serviceName) {
		if (Boolean.getBoolean("servicecall.log") && serviceName!=null)
			synchronized (logLock) {
				try {
					String fileName = "sw-servicecall-" + SWSERVICECALL_DTFORMAT.format(new Date()) + ".log";
					if (!SWLOG_SERVICEFOLDER.exists())
						SWLOG_SERVICEFOLDER.mkdirs();
					File f = new File(SWLOG_SERVICEFOLDER, fileName);
					if (!f.exists())
						f.createNewFile();
					String line = serviceName + ";" + callStart + ";" + (System.currentTimeMillis() - callStart) + "\n";
					FileWriter fw = new FileWriter(f, true);
					fw.write(line);
					fw.flush();
					fw.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	}

	/**
	 * Decides the call ID and whether concurrent calls wait, then runs the service through
	 * serviceCallSerialization. A concurrent-call rejection becomes a status 4 response, any other
	 * failure is wrapped in an IllegalStateException that leaves doPost, and the cleanup task
	 * always runs last.
	 */
	private ServiceResult callService(final HttpServletRequest req, final HttpServletResponse resp, String callID, final Stamper stamper) {
		try {
			/*
			 * Com o parâmetro allowConcurrentCalls=true a requisição não é lida
			 * inteira para gerar o ID de chamada.
			 */
			boolean waitForConcurrentCalls = true;
			// A client-supplied callID keeps waitForConcurrentCalls true. Without one, and unless
			// allowConcurrentCalls=true, the ID is derived from the body hash and
			// waitForConcurrentCalls becomes false. With allowConcurrentCalls=true the body is not
			// read here and the ID stays empty.
			if (callID == null || callID.trim().length() == 0) {
				String allowConcurrentCalls = req.getParameter("allowConcurrentCalls");
				allowConcurrentCalls = allowConcurrentCalls == null ? "false" : allowConcurrentCalls;
				if (!Boolean.valueOf(allowConcurrentCalls)) {
					callID = buildCallID(req);
					waitForConcurrentCalls = false;
				}
			}
			ServiceCallSerialization.CallResult cr = serviceCallSerialization.call(callID, new ServiceCallSerialization.Caller() {
				// Everything from dispatch to building the response document runs here, and the
				// finally below always releases the per-call resources.
				public ServiceResult doCall() throws Exception {
					String statusMessage = null;
					Element responseBody = null;
					TSInfo tsInfo = null;

					// Starts as an error; it only changes through a built-in service, an
					// authorization refusal, the provider's own context status, or the error
					// handling below.
					int status = ServiceContext.STATUS_ERROR;
					String serviceName = StringUtils.getEmptyAsNull(req.getParameter("serviceName"));
					ServiceContext ctx = null;
					Map<String, Element> clientEventsById = null;
					// JSON requests get the json2xml transformer. Whenever the XML-to-JSON
					// conversion further down runs, the request is a JSON one, so the transformer
					// is always registered by then.
					ServiceDataTransformerManager serviceDataTransformerManager = new ServiceDataTransformerManager();
					if (isJsonRequest(req) || isJsonApiGateway(req))
						serviceDataTransformerManager.registerTransformer(new Json2XMLDataTransformer(getServletContext()));
					try {

						// Paired with endCheckpoint in the finally. SKError's context is opened
						// only for calls that are not direct, and is released under the same
						// condition.
						ResourceCloser.startCheckpoint();
						if (!isDirectCall())
							SKError.initContext();
						JsonObject responseBodyJson = null;
						try {
							if (serviceName == null)
								throw new Exception("HttpServiceBroker: O nome do serviço  obrigatório.");

							// Looks for a cookie whose value equals the current session ID; a
							// JSESSIONID value loses everything from its first dot, so
							// "ABC123.node1" becomes "ABC123". If nothing matches, responseBody
							// stays null and the name falls through to provider lookup under
							// "HttpServiceBroker".
							if ("HttpServiceBroker.getSessionId".equals(serviceName)) {
								Cookie[] cookies = req.getCookies();
								String sessionId = req.getSession().getId();
								for (int i = 0; i < cookies.length; i++) {
									String cookieSessionId = cookies[i].getValue();
									if (cookies[i].getName().equalsIgnoreCase("JSESSIONID")) {
										int dotPos = cookieSessionId.indexOf(".");
										if (dotPos > -1)
											cookieSessionId = cookieSessionId.substring(0, dotPos);
									}
									if (cookieSessionId.equals(sessionId)) {
										responseBody = new Element("sessionCookie");
										responseBody.setAttribute("name", cookies[i].getName());
										responseBody.setAttribute("value", cookieSessionId);
										status = ServiceContext.STATUS_OK;
										break;
									}
								}
							}
							// Built-in service that returns today's date as "dd/MM/yyyy" in a date
							// element.
							if ("HttpServiceBroker.getDate".equals(serviceName)) {
								responseBody = new Element("date");
								responseBody.setAttribute("value", TimeUtils.getNow(("dd/MM/yyyy")));
								status = ServiceContext.STATUS_OK;
							}
							if ("HttpServiceBroker.listAllServices".equals(serviceName)) {
								TreeSet<String> sortedList = new TreeSet<String>();
								for (Map.Entry<String, Collection<ServiceProviderProxy>> proxysEntry : globalServiceProviders.entrySet()) {
									if (proxysEntry != null) {
										for (ServiceProviderProxy proxy : proxysEntry.getValue()) {
											Collection serviceNames = proxy.serviceNames;
											if (serviceNames != null)
												for (String sName : (Collection<String>) serviceNames) {
													sortedList.add(proxysEntry.getKey() + "@" + proxy.providerName + "."+ sName);
											}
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
								status = ServiceContext.STATUS_OK;
							}

							// Runs only when no built-in service produced a body. The name is
							// split at its last dot, so "a.b.Crud.save" gives provider "a.b.Crud"
							// and method "save"; a name with no dot is rejected.
							if (responseBody == null && responseBodyJson == null) {
								int index = serviceName.lastIndexOf(".");
								if (index < 0) {
									throw new IllegalArgumentException("Nome do dominio deve ser informado!");
								}
								String methodName = serviceName.substring(index + 1);
								String className = serviceName.substring(0, index);
								ServiceProviderProxy provider = (ServiceProviderProxy) serviceProviders.get(className);
								if (provider == null) {
									throw new Exception("HttpServiceBroker: Nenhum provedor foi encontrado para o serviço '" + serviceName + "'.");
								}
								if (authenticator != null) {
									String resourceId = StringUtils.getEmptyAsNull(req.getParameter("resourceID"));
									// The session check runs only when an authenticator exists,
									// vss=1, and a resourceID is given. A failure is thrown with a
									// user-facing cause, and the error handling below turns it
									// into the status message.
									boolean validateSasSession = "1".equals(StringUtils.getEmptyAsNull(req.getParameter("vss")));
									if (validateSasSession && (resourceId != null && !authenticator.checkValidity(resourceId, req.getSession().getId()))) {
										Exception e = new Exception("Sessão com SAS inválida: " + req.getSession().getId() + " Recurso: " + resourceId);
										e.initCause(new Exception("A sessão com o serviço de autenticao da licença expirou ou é inválida.\nTente abrir esta tela novamente.\nObs: Dados não salvos podem ter sido perdidos."));
										throw e;
									}

								}
								// The context is created only after the provider is found, so
								// earlier failures leave ctx null and the response carries
								// transactionId "unknown".
								ctx = new ServiceContext(req);
								ctx.setServiceDataTransformerManager(serviceDataTransformerManager);
								ctx.setTempFolder((File) getServletContext().getAttribute("javax.servlet.context.tempdir"));
								ctx.setStamper(stamper);
								ctx.setAttribute("service.call.start.time", System.currentTimeMillis());

								// Makes the context current before the broadcast and conversation
								// registration; the finally later calls ctx.unregistry.
								ctx.makeCurrent();
								sendMessageToBroadcaster(ctx, "executando.service");
								conversationManager.registryConversationHandler(ctx, req);

								boolean canExecute = true;
								// Services listed in ServicosGenericos must pass
								// validateGenericServicesSecurity, and all others must pass
								// validateExpression. Unauthenticated gives status 3; a refused
								// generic service or a failed expression gives status 4. A refusal
								// skips execution and returns only the status and message.
								// setupContext runs only when all checks pass.
								if (provider.requiresAuthentication) {
									if (authenticator == null) {
										throw new Exception("O serviço '" + serviceName + "' requer autenticação, mas não existe um autenticador configurado para este HttpServiceBroker. Verifique o arquivo de configurações.");
									} else {
										boolean isAuthenticated = authenticator.isAuthenticated(ctx);
										boolean passSecurityGenericService = ServicosGenericos.containsSevice(serviceName);
										boolean validateExpression = true;
										if (passSecurityGenericService) {
											passSecurityGenericService = authenticator.validateGenericServicesSecurity(ctx);
										} else {
											passSecurityGenericService = true;
											validateExpression = authenticator.validateExpression(ctx);
										}

										if (isAuthenticated && passSecurityGenericService && validateExpression) {
											authenticator.setupContext(ctx);
										} else {
											if (!isAuthenticated) {
												status = 3;
												statusMessage = "Não autorizado.";
												canExecute = false;
												logSessionInfo(ctx, serviceName);
											} else {
												if (!passSecurityGenericService) {
													status = 4;
													statusMessage = ("Não autorizado, o serviço solicitado não está disponível para chamadas externas. ");
													canExecute = false;
												} else if (!validateExpression) {
													status = 4;
													statusMessage = ("Não autorizado, favor verificar se o filtro esta cadastrado, ativo e/ou se o seu usuário possui acesso.");
													canExecute = false;
												}

											}
										}

									}
								}

								if (canExecute) {
									// The gateway token check runs only for external requests,
									// when the gateway flag is set and the caller is not the app;
									// anything verifyToken throws goes to the error handling
									// below.
									if (authenticator != null && authenticator.isExternalRequest(ctx) && authenticator.hasGatewayFlag() && !authenticator.isAppMeldaria(ctx)) {
										new GatewayHelper().verifyToken(req.getHeader("token"));
									}
								}
								if (canExecute) {
									// The layer exists only when the authorization-layer property
									// is enabled. The condition reduces to an external request, or
									// any request when FORCE_LAYER_CHECK is true.
									if (authorizationLayer != null && (authenticator.isExternalRequest(ctx) || (!authenticator.isExternalRequest(ctx) && FORCE_LAYER_CHECK))) {
										try {
											authorizationLayer.check(serviceName, ctx);
										} catch (Exception e) {
											throw e;
										}
									}

									// Two retry paths share retryCounter. A service can set
									// retryOnError to ask for up to 10 retries, with its own sleep
									// and the same context. Otherwise a failure matching the
									// auto-retry regex is retried up to maxAutoRetry times with a
									// reset context. With the default max of 1, one
									// service-requested retry already leaves no auto-retry.
									int retryCounter = 0;
									boolean autoRetrying = false;
									while (true) {
										try {
											// Cleared before each attempt, so a retry happens only
											// if the provider asks for it again on that attempt.
											ctx.setRetryOnError(false);
											provider.execute(ctx, methodName);
											if (autoRetrying)
												log("Service auto retry well done!");
										} catch (Throwable e) {
											if (ctx.isRetryOnError() && retryCounter < 10) {
												Thread.sleep(ctx.getSleepBetweenRetries());
												retryCounter++;
												conversationManager.clearConversationState(ctx);
												continue;
											}
											if (retryCounter < maxAutoRetry && mustCallAgain(e)) {
												Thread.sleep(autoRetryWait);
												ctx.reset();
												conversationManager.clearConversationState(ctx);
												retryCounter++;
												autoRetrying = true;
											} else {
												if (autoRetrying)
													log("Service auto retry failed!");
												throw e;
											}
											continue;
										}
										break;
									}
									// Reached only after a successful attempt; the status, message
									// and body the provider left in the context become the
									// response.
									ctx.setAttribute("service.call.end.time", System.currentTimeMillis());

									sendMessageToBroadcaster(ctx, "service.executado");

									status = ctx.getStatus();
									statusMessage = ctx.getStatusMessage();
									responseBody = ctx.getBodyElement();

								}
							}
						} catch (Throwable e) {
							// A context cancelled silently yields STATUS_SERVICE_CANCELED with the
							// fixed message "silently_canceled" and no error details.
							if (ctx != null && ctx.wasSilentlyCanceled()) {
								status = ServiceContext.STATUS_SERVICE_CANCELED;
								statusMessage = "silently_canceled";
							} else {
								// TSInfo is taken from the original throwable before the cause
								// chain is searched, and it is reported as tsError in the
								// response.
								tsInfo = SKError.getInfo(e);
								if (tsInfo != null)
									System.out.println("#ts code: " + tsInfo.getCode());
								// e becomes whatever ExceptionIterator.iterate returns while it
								// searches the cause chain for a ServiceCanceledException, so the
								// instanceof test below can see a cancellation wrapped in other
								// exceptions.
								e = ExceptionIterator.iterate(e, new ExceptionIterator.CauseIterator() {
									public boolean onNextCause(Throwable e) {
										if (e instanceof ServiceCanceledException) {
											return true;
										}
										return false;
									}
								});
								// A cancellation drops tsInfo. Client events missing from the
								// application's registration become an IllegalStateException
								// message and the status stays unchanged. A normal-result
								// cancellation returns the context's status and body as if the
								// call had succeeded; any other cancellation yields
								// STATUS_SERVICE_CANCELED.
								if (e instanceof ServiceCanceledException) {

									tsInfo = null;
									if (ctx != null)
										clientEventsById = ctx.getClientEvents();
									StringBuffer clientEventNotRegistered = new StringBuffer();
									if (clientEventsById != null)
										for (Map.Entry<String, Element> clientEvent : clientEventsById.entrySet())
											if (!ctx.clientEventIsRegistered(clientEvent.getKey()))
												clientEventNotRegistered.append(clientEvent.getKey() + "\n");
									if (clientEventNotRegistered.length() > 0) {
										IllegalStateException missingClientEventException = new IllegalStateException("Erro interno: O serviço '" + serviceName + "' foi cancelado e há ClientEvents não registrados nesta aplicação:\n" + clientEventNotRegistered.toString());
										missingClientEventException.initCause(e);
										e = missingClientEventException;
										statusMessage = e.getMessage();
									} else {
										if (((ServiceCanceledException) e).isNormalResult()) {
											status = ctx.getStatus();
											statusMessage = ctx.getStatusMessage();
											responseBody = ctx.getBodyElement();
										} else {
											status = ServiceContext.STATUS_SERVICE_CANCELED;
										}
									}
								} else {
									// Other failures are logged with the calling application's
									// name, or a placeholder when the application parameter is
									// absent.
									String applicationName = StringUtils.getEmptyAsNull(req.getParameter("application"));

									if (applicationName == null)
										applicationName = "<APLICAÇÃO_DESCONHECIDA>";

									System.out.println(String.format("[HTTPServiceBroker] Erro ao executar o serviço \"%s\" chamado pela aplicação \"%s\".", serviceName, applicationName));

									Element requestBody = null;

									if (ctx != null) {
										ctx.setAttribute("service.call.end.time", System.currentTimeMillis());

										sendMessageToBroadcaster(ctx, "service.executado.com.erro");
										
										try {
											requestBody = ctx.getRequestBody();
											if (requestBody != null) {
												String requestBodyStr = XMLUtils.elementToString(requestBody);
												// The request body is printed only when its text
												// contains neither marker word in any case, so
												// bodies carrying either word stay out of the log.
												if (!StringUtils.getNullAsEmpty(requestBodyStr).toUpperCase().contains("INTERNO")
														&& !StringUtils.getNullAsEmpty(requestBodyStr).toUpperCase().contains("SENHA")) {
													XMLUtils.printFromDebug(requestBody);
												}
											}
										} catch (Exception e2) {
										}
									}

									e = ExceptionIterator.iterate(e, new ExceptionIterator.CauseIterator() {
										public boolean onNextCause(Throwable e) {
											if (e instanceof TSInfo) {
												return true;
											}
											return false;
										}
									});
									e.printStackTrace();

									// Without TSInfo, a re parameter present and different from
									// "1" changes the status from error to 5.
									status = ServiceContext.STATUS_ERROR;
									TSInfo info = SKError.getInfo(e);
									if (info == null) {
										String re = StringUtils.getEmptyAsNull(req.getParameter("re"));
										if (re != null && !"1".equals(re)) {
											status = 5;
										}
									}

									// The first cause whose message starts with the __PRETTY_MSG__
									// prefix supplies the status message with the prefix removed;
									// for example "__PRETTY_MSG__Stock is low" gives "Stock is
									// low". Otherwise the last non-empty message is used, and
									// failing that the exception class name.
									final FinalWrapper fw = new FinalWrapper();
									ExceptionIterator.iterate(e, new ExceptionIterator.CauseIterator() {
										public boolean onNextCause(Throwable e) {
											if (e.getMessage() != null && e.getMessage().startsWith("__PRETTY_MSG__")) {
												fw.setWrapperReference(e.getMessage().substring("__PRETTY_MSG__".length(), e.getMessage().length()));
												return true;
											}
											return false;
										}

									});

									String msg = (String) fw.getWrapperReference();
									if (msg == null)
										msg = ExceptionNavigator.getLastNotEmptyMessage(e);

									statusMessage = msg != null ? msg.trim() : e.getClass().getName();
								}
							}
						}
						boolean buildResultAsDOM = true;
						ServiceResult result = null;
            // Client events come from the context only when status is non-zero. A streamed result
            // suppresses the DOM document, but the JSON branch below still replaces it when JSON
            // is chosen.
            if (ctx != null && status != 0)
            {
              if (ctx.getStreamedResult() != null) 
              {
                result = new StreamedServiceResult(ctx.getStreamedResult());
                buildResultAsDOM = false;
              }
              else
                clientEventsById = ctx.getClientEvents();
            }
          
						// A JSON response set by the provider is used unless a built-in service
						// already produced one.
						if (responseBodyJson == null && ctx != null)
							responseBodyJson = ctx.getJsonResponse();
						// JSON is chosen for JSON or API-gateway requests, or whenever some JSON
						// body exists, even when the client asked for XML.
						boolean buildResultAsJson = (isJsonRequest(req)  || isJsonApiGateway(req)) || responseBodyJson != null; 
						if (buildResultAsJson) {
							JsonObject resultJson = new JsonObject();
							resultJson.addProperty("serviceName", serviceName == null?"unknown":serviceName);
							resultJson.addProperty("status", String.valueOf(status));
							resultJson.addProperty("pendingPrinting", ctx == null?"false":String.valueOf(ctx.isPendingPrinting()));
							resultJson.addProperty("transactionId", ctx == null?"unknown":ctx.getTransactionId());

							if (tsInfo != null) {
								JsonObject tsError = new JsonObject();
								tsError.addProperty("tsErrorCode", tsInfo.getCode());
								tsError.addProperty("tsErrorLevel", String.valueOf(tsInfo.getLevel()));
								resultJson.add("tsError", tsError);
							}

							if (statusMessage != null) {
								// Text before the marker goes to personalizationMessage and text
								// after it becomes the status message;
								// "Hi____PERSONALIZATION____Saved" gives "Hi" and "Saved".
								// Segments after the second one are not used.
								if (statusMessage.indexOf("____PERSONALIZATION____")>-1) {
									String []parts = statusMessage.split("____PERSONALIZATION____");
									resultJson.addProperty("personalizationMessage", parts[0]);
									statusMessage = parts[1];
								}
								// A message bracketed by both markers is handed to
								// GerenciadorObjetoServiceBroker's model and returned as
								// frameworkDB instead of statusMessage.
								if (statusMessage.contains("MSG_TRATADA_INI") && statusMessage.contains("MSG_TRATADA_FIM") ) {
									resultJson.addProperty("frameworkDB", GerenciadorObjetoServiceBroker.GerenciadorObjetoBrokerModel.model(statusMessage));
								} else {
									resultJson.addProperty("statusMessage", statusMessage);	
								}
								
							}
							// An XML body is converted through the json2xml transformer, which is
							// always registered here because this branch is reached only on a JSON
							// request when responseBodyJson is still null.
							if (responseBodyJson == null && responseBody != null) {
								ServiceDataTransformer transformer = serviceDataTransformerManager.getTransformer("json2xml");
								responseBodyJson = (JsonObject) transformer.transformResponse(serviceName, responseBody);
							}
							// Each client event becomes {"id": key, <element name>: element as
							// JSON}; a null element leaves only the id.
							if (clientEventsById != null && !clientEventsById.isEmpty()) {
								JsonArray clientEventsJson = new JsonArray();
								for (Map.Entry<String, Element> entry : clientEventsById.entrySet()) {
									JsonObject clientEventJson = new JsonObject();
									clientEventJson.addProperty("id", entry.getKey());
									if (entry.getValue() != null) {
										clientEventJson.add(entry.getValue().getName(),
											Json2XMLParser.elementToJson(entry.getValue()));
									}
									clientEventsJson.add(clientEventJson);
								}
								resultJson.add("clientEvents", clientEventsJson);
							}

							if (responseBodyJson != null)
								resultJson.add("responseBody", responseBodyJson);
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
						} else if (buildResultAsDOM) {
							// The XML form carries the same fields as JSON, but the status message
							// goes inside a Base64-encoded CDATA built by buildCData, so clients
							// must decode it.
							DOMServiceResult doc = new DOMServiceResult();

							Element rootElement = new Element("serviceResponse");
							doc.addContent(rootElement);
							rootElement.setAttribute("serviceName", serviceName == null ? "unknown" : serviceName);
							rootElement.setAttribute("status", String.valueOf(status));
							rootElement.setAttribute("pendingPrinting", ctx == null ? "false" : String.valueOf(ctx.isPendingPrinting()));
							rootElement.setAttribute("transactionId", ctx == null ? "unknown" : ctx.getTransactionId());
							
							if (tsInfo != null) {
								Element tsErro = new Element("tsError");
								tsErro.setAttribute("tsErrorCode", tsInfo.getCode());
								tsErro.setAttribute("tsErrorLevel", String.valueOf(tsInfo.getLevel()));
								rootElement.addContent(tsErro);
							}

							if (statusMessage != null) {
								CDATA cdata = buildCData(statusMessage);
								Element statusMessageElement = new Element("statusMessage");
								statusMessageElement.addContent(cdata);
								rootElement.addContent(statusMessageElement);
							}
							if (responseBody != null)
								rootElement.addContent(responseBody);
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

						// Headers the service put on the context are copied to the response here,
						// before doPost sets the content type and writes the body.
						if (ctx != null && !ctx.getHeaders().isEmpty()) {

							for (Map.Entry<String, String> header : ctx.getHeaders().entrySet()) {
								resp.addHeader(header.getKey(), header.getValue());
							}
						}

						return result;
					} finally {
						// This cleanup runs in this order even when a result is returned: resource
						// checkpoint, SKError, authenticator context, conversation termination
						// with the final status, then context unregistration.
						ResourceCloser.endCheckpoint();
						if (!isDirectCall())
							SKError.release();
						if (authenticator != null) {
							authenticator.clearContext();
						}
						if (ctx != null) {
							ConversationHandler conversationHandler = ctx.getConversationHandler();
							if (conversationHandler != null) {
								conversationHandler.terminate(status);
							}
							ctx.unregistry();
						}
					}
				}

				// Returns true when any message in the throwable's cause chain contains a match
				// for the auto-retry regex; iteration stops at the first match.
				private boolean mustCallAgain(Throwable e) {
					if (autoRetryWhenPattern == null)
						return false;

					final FinalWrapper<Boolean> found = new FinalWrapper<Boolean>();
					found.setWrapperReference(Boolean.FALSE);
					ExceptionIterator.iterate(e, new ExceptionIterator.CauseIterator() {

						@Override
						public boolean onNextCause(Throwable e) {
							if (e.getMessage() != null) {
								Matcher m = autoRetryWhenPattern.matcher(e.getMessage());
								if (m.find()) {
									found.setWrapperReference(Boolean.TRUE);
									return true;
								}
							}
							return false;
						}
					});
					return found.getWrapperReference().booleanValue();
				}
			}, waitForConcurrentCalls);

			return cr.getResultDocument();
		} catch (ServiceCallSerialization.IllegalConcurrentCallsExeption e) {
			String serviceName = StringUtils.isEmpty(req.getParameter("serviceName")) ? "unknown" : req.getParameter("serviceName");
			String status = String.valueOf(4);
			String statusMessage = "O serviço foi cancelado por situação de concorrência. Essa mesma sessão HTTP fez a requisição duas vezes simultaneamente.";
			ServiceResult result;
			if (!isJsonRequest(req) && !isJsonApiGateway(req)) {
				result = new DOMServiceResult();
				Element rootElement = new Element("serviceResponse");
				rootElement.setAttribute("serviceName", serviceName);
				rootElement.setAttribute("status", status);
				rootElement.setAttribute("pendingPrinting", "false");
				Element statusMessageElement = new Element("statusMessage");
				statusMessageElement.addContent(buildCData(statusMessage));
				rootElement.addContent(statusMessageElement);
				((DOMServiceResult) result).addContent(rootElement);
				return result;
			} else {
				JsonObject json = new JsonObject();
				json.addProperty("serviceName", serviceName == null ? "unknown" : serviceName);
				json.addProperty("status", status);
				json.addProperty("pendingPrinting", "false");
				json.addProperty("statusMessage", String.valueOf(statusMessage));
				result = new JSONServiceResult(json);
				return result;
			}
		} catch (Exception e) {
			IllegalStateException error = new IllegalStateException();
			error.initCause(e);
			throw error;
		} finally {
			notifyCleanUp();
		}
	}

	/**
	 * The context itself is the message payload. The ids used are "executando.service",
	 * "service.executado" and "service.executado.com.erro".
	 */
	private void sendMessageToBroadcaster(ServiceContext ctx, String id) {
		try {
			MessageBroadcaster.getSingleton().sendMessage(new Message("service", id, ctx, null));
		} catch (Exception e1) {
			/* falha ao notificar é ignorada */
		}

	}

	/**
	 * Reads the whole body, either from the xmlRequestBody parameter as ISO-8859-1 bytes or from
	 * the input stream, and stores a marked copy as a request attribute because the stream cannot
	 * be read twice. The result is "service::sessionId::md5hex", so identical requests in the same
	 * session get the same ID. getSession() creates a session if none exists.
	 */
	private String buildCallID(HttpServletRequest req) throws Exception {
		String serviceName = StringUtils.getEmptyAsNull(req.getParameter("serviceName"));
		String xmlRequestBodyAsParameter = StringUtils.getEmptyAsNull(req.getParameter("xmlRequestBody"));
		InputStream in = null;
		if (xmlRequestBodyAsParameter == null)
			in = req.getInputStream();
		else
			in = new java.io.ByteArrayInputStream(xmlRequestBodyAsParameter.getBytes("ISO-8859-1"));
		CustomByteArrayOutputStream out = new CustomByteArrayOutputStream();
		byte buf[] = new byte[512];
		int count = 0;
		while ((count = in.read(buf)) > 0)
			out.write(buf, 0, count);
		out.flush();
		out.close();

		ByteArrayInputStream bin = new ByteArrayInputStream(out.getInternalBuffer(), 0, out.size());
		// A mark at position 0 lets readers of the stored stream reset to the start;
		// ByteArrayInputStream ignores the read limit.
		bin.mark(Integer.MAX_VALUE);
		req.setAttribute("HttpServiceBroker.body.inputStream", bin);

		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(out.getInternalBuffer(), 0, out.size());
		return serviceName + "::" + req.getSession().getId() + "::" + StringUtils.toHexString(md5.digest());
	}

	@SuppressWarnings("deprecation")
	private CDATA buildCData(String msg) {
		try {
			msg = StringUtils.trim(msg);
			if (msg.length() > 0 && msg.indexOf("<") > -1 && msg.indexOf(">") > -1)
				msg = HtmlParser.replaceNonHtmlTags(msg);

			return new CDATA((Base64Impl.encode(msg.getBytes("ISO-8859-1"))));
		} catch (Exception e) {
			IllegalStateException error = new IllegalStateException();
			error.initCause(e);
			throw error;
		}
	}

	/**
	 * JNDI lookup used by ejb-stateless providers to obtain the home object on their first call.
	 */
	private Object getHomeInterface(String localHome) throws Exception {
		return jndiCtx.lookup(localHome);
	}

	/**
	 * Uses the container temp directory attribute; delete results are ignored, so a file that
	 * cannot be deleted is skipped silently.
	 */
	private void limpaCacheJasperReport() {
		File tempDir = (File) getServletContext().getAttribute("javax.servlet.context.tempdir");
		File jaspers[] = tempDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.toUpperCase().endsWith(".JASPERREPORT");
			}
		});
		for (int i = 0; i < jaspers.length; i++)
			jaspers[i].delete();
	}

	/**
	 * The statistics payload takes resourceID and globalID straight from the request parameters.
	 */
	private ExcecucaoServicoInfo createExcecucaoServicoInfo(String serviceName, HttpServletRequest req, long tempoTotal, Stamper stamper) {
		return new ExcecucaoServicoInfo(serviceName, req.getParameter("resourceID"), req.getParameter("globalID"), tempoTotal);
	}

	/**
	 * Per-provider state: a lazily created delegate, a cache of invocable methods keyed by name,
	 * the lifecycle listener, and the service names listed by listAllServices.
	 */
	private class ServiceProviderProxy {

		String providerName;
		/**
		 * Method name to a declared method whose single parameter is a ServiceContext; execute
		 * fails for any name missing here.
		 */
		Map cacheMethods;
		Method createMethod;
		Method removeMethod = null;
		Object delegateInstance;
		ServiceInvocationListener serviceInvocationListener;
		String jndi;
		String providerClassName;
		String serviceInvocationListenerName;
		/**
		 * The descriptor's service-name attribute; when set, only the method with this name is
		 * cached and callable.
		 */
		String serviceName;
		String type;
		boolean requiresAuthentication;
		Collection serviceNames;

		/**
		 * The listener is created eagerly through the shared invocationListenerCache, so a bad
		 * listener class makes the constructor throw and init stop at this provider.
		 */
		public ServiceProviderProxy(String providerName, String providerClassName, boolean requiresAuthentication, String serviceInvocationListenerName) throws Exception {
			super();
			this.providerName = providerName;
			this.providerClassName = providerClassName;
			this.requiresAuthentication = requiresAuthentication;
			this.cacheMethods = new HashMap();
			this.serviceInvocationListenerName = serviceInvocationListenerName;
			if (serviceInvocationListenerName != null) {
				if (!invocationListenerCache.containsKey(serviceInvocationListenerName)) {
					invocationListenerCache.put(serviceInvocationListenerName, (ServiceInvocationListener) ClasspathUtils.getClassFromContextClassLoader(serviceInvocationListenerName).newInstance());
				}
				serviceInvocationListener = invocationListenerCache.get(serviceInvocationListenerName);
			}
			// Uses Class.forName, resolved through this class's own loader, while execute uses the
			// context class loader. If that lookup fails, serviceNames stays null and the provider
			// does not appear in listAllServices.
			resolveServiceNames();
		}

		/**
		 * A pojo provider shares one instance across all calls, created and introspected on first
		 * use. For ejb-stateless, the first call looks up the home, creates one bean to read its
		 * methods and removes it; every call then creates a new bean. Only creation is
		 * synchronized, so the invocation itself runs concurrently.
		 */
		public void execute(ServiceContext ctx, String methodName) throws Throwable {
			Object instanceInvocator = null;

			synchronized (this) {
				if ("pojo".equals(type)) {
					if (this.delegateInstance == null) {

						this.delegateInstance = ClasspathUtils.getClassFromContextClassLoader(this.providerClassName).newInstance();
						initializeMethods(this.delegateInstance);
					}
					instanceInvocator = this.delegateInstance;
				} else if ("ejb-stateless".equals(type)) {
					if (this.delegateInstance == null) {
						if (this.jndi == null)
							throw new IllegalArgumentException("para o tipo " + this.type + " o atributo jndi é obrigatório. Provider: " + this.providerClassName);
						this.delegateInstance = HttpServiceBroker.this.getHomeInterface(this.jndi);
						this.createMethod = this.delegateInstance.getClass().getDeclaredMethod("create", null);
						Object beanCreate = this.createMethod.invoke(this.delegateInstance, null);
						initializeMethods(beanCreate);
						this.removeMethod = beanCreate.getClass().getDeclaredMethod("remove", null);
						this.removeMethod.invoke(beanCreate, null);
					}
					instanceInvocator = this.createMethod.invoke(this.delegateInstance, null);
				} else
					throw new IllegalArgumentException("Tipo de execução desconhecido utilize type='pojo' ou type='ejb-stateless|statefull'");
			}
			Method method = (Method) this.cacheMethods.get(methodName);

			if (method == null) {
				throw new IllegalArgumentException("Método " + methodName + " não encontrado na classe " + this.providerClassName + " ou não atende a especificação nomeMetodo(ServiceContext)");
			}
			try {

				// beforeExecute, then invocation through ServiceWrapperHandler, then copying
				// context session attributes into the HTTP session, then afterExecute.
				// executeClean always runs, but session attributes and afterExecute apply only on
				// success.
				beforeExecute(ctx);

				String serviceNameFinal = StringUtils.getNullAsEmpty(providerName) + "." + StringUtils.getNullAsEmpty(methodName);

				ServiceWrapperHandler.handle(serviceNameFinal, instanceInvocator, method, ctx);

				Map sessionAttributes = ctx.getHttpSessionAttributes();
				if (!sessionAttributes.isEmpty()) {
					HttpSession session = ctx.getHttpRequest().getSession();
					java.util.Iterator ite = sessionAttributes.entrySet().iterator();
					while (ite.hasNext()) {
						Map.Entry entry = (Map.Entry) ite.next();
						session.setAttribute((String) entry.getKey(), entry.getValue());
					}
				}
				afterExecute(ctx);

			} catch (InvocationTargetException e) {
				// Unwraps the reflective wrapper, so the retry regex, cancellation detection and
				// error messages see the service's own exception.
				throw e.getTargetException();
			} finally {
				executeClean(ctx);
			}

			// The bean is removed only when the call completed without an exception.
			if (this.removeMethod != null)
				this.removeMethod.invoke(instanceInvocator, null);
		}

		/**
		 * The global interceptor runs first, then this provider's listener, which is recreated
		 * under the proxy's lock if it is still null.
		 */
		private void afterExecute(ServiceContext ctx) throws Exception {
			if (HttpServiceBroker.this.globalInterceptor != null)
				HttpServiceBroker.this.globalInterceptor.afterExecute(ctx);
			if (this.serviceInvocationListenerName != null) {
				synchronized (this) {
					if (this.serviceInvocationListener == null) {
						this.serviceInvocationListener = (ServiceInvocationListener) ClasspathUtils.getClassFromContextClassLoader(this.serviceInvocationListenerName).newInstance();
					}
				}
				this.serviceInvocationListener.afterExecute(ctx);
			}
		}

		/**
		 * Called from execute's finally, so both the interceptor and the listener get clean even
		 * when the service throws.
		 */
		private void executeClean(ServiceContext ctx) throws Exception {
			if (HttpServiceBroker.this.globalInterceptor != null)
				HttpServiceBroker.this.globalInterceptor.clean(ctx);
			if (this.serviceInvocationListenerName != null) {
				synchronized (this) {
					if (this.serviceInvocationListener == null) {
						this.serviceInvocationListener = (ServiceInvocationListener) ClasspathUtils.getClassFromContextClassLoader(this.serviceInvocationListenerName).newInstance();
					}
				}
				this.serviceInvocationListener.clean(ctx);
			}
		}

		/**
		 * Same order as afterExecute. An exception here skips the service call, but executeClean
		 * still runs.
		 */
		private void beforeExecute(ServiceContext ctx) throws Exception {
			if (HttpServiceBroker.this.globalInterceptor != null) {
				HttpServiceBroker.this.globalInterceptor.beforeExecute(ctx);
			}
			if (this.serviceInvocationListenerName != null) {
				synchronized (this) {
					if (this.serviceInvocationListener == null) {
						this.serviceInvocationListener = (ServiceInvocationListener) ClasspathUtils.getClassFromContextClassLoader(this.serviceInvocationListenerName).newInstance();
					}
				}
				this.serviceInvocationListener.beforeExecute(ctx);
			}
		}

		/**
		 * Considers only methods declared by the class itself, not inherited ones. With
		 * serviceName set, it stops after the first matching method; otherwise, when names are
		 * overloaded, the last one found with a ServiceContext parameter is kept.
		 */
		private void initializeMethods(Object obj) throws Exception {
			Class cl = obj.getClass();
			Method[] methods = cl.getDeclaredMethods();
			for (int i = 0; i < methods.length; i++) {
				Method m = methods[i];
				Class[] parameterTypes = m.getParameterTypes();
				if (this.serviceName == null) {
					if (parameterTypes.length == 1 && parameterTypes[0] == ServiceContext.class)
						this.cacheMethods.put(m.getName(), m);
				} else if (this.serviceName.equals(m.getName()) && parameterTypes.length == 1 && parameterTypes[0] == ServiceContext.class) {
					this.cacheMethods.put(m.getName(), m);
					return;
				}
			}
		}

		private void resolveServiceNames() {
			try {
				Class cl = Class.forName(this.providerClassName);
				Method[] methods = cl.getDeclaredMethods();
				this.serviceNames = new TreeSet();
				for (int i = 0; i < methods.length; i++) {
					Method m = methods[i];
					Class[] parameterTypes = m.getParameterTypes();
					if (parameterTypes.length == 1 && parameterTypes[0] == ServiceContext.class) {
						this.serviceNames.add(m.getName());
					}
				}
			} catch (Exception e) {
				/* no service names feature */}
		}

	}

	/**
	 * Payload of the statistics message; operationInfo is filled in only when the sysmon reply
	 * arrives.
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
	 * Set only for the duration of directCall; the cleanup in doPost and in the service call
	 * checks it to decide what thread state to keep.
	 */
	private static ThreadLocal<Boolean> directCall = new ThreadLocal<Boolean>();

	private ConversationManager conversationManager;

	private AuthorizationLayer authorizationLayer;

	private static final boolean ENABLEAUTHLAYER = Boolean.valueOf(System.getProperty("snk.authorization.layer.enable", "false"));

	private static final boolean ENABLE_SESSION_CYCLE_DEBUG = Boolean.valueOf(System.getProperty("snk.sessioncycle.debug.enable", "false"));
	

	/**
	 * Sends a sysmon request first. The statistics message is sent only from inside its callback,
	 * so it depends on a listener answering through send, which then adds the operation info.
	 */
	private void sendStatisticsHitsToMessageListener(final ExcecucaoServicoInfo serExecData) {
		Message opInfoMsg = new Message("sysmon", "request.operation.info", null, new Message.Result() {
			public void send(Object operationInfo) {
				serExecData.setOperationInfo((String) operationInfo);

				Message servExecMsg = new Message(MSGBROADCASTER_DOMAIN, MSGBROADCASTER_ID, serExecData, this);

				MessageBroadcaster.getSingleton().sendMessage(servExecMsg);
			}
		});
		MessageBroadcaster.getSingleton().sendMessage(opInfoMsg);

	}

	private boolean isJsonApiGateway(HttpServletRequest req) {
		return "true".equalsIgnoreCase(req.getParameter("isApiGateway"));
	}

	/**
	 * Removes one context's providers from the global listing only; each broker's own
	 * serviceProviders map is unchanged.
	 */
	public static void limpaCacheModulo(String contextoModulo) {
		globalServiceProviders.remove(contextoModulo);
	}

	/**
	 * Runs the normal servlet dispatch, where HttpServlet.service picks doGet or doPost, with the
	 * direct-call flag set, and clears the flag even when the call throws.
	 */
	public void directCall(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			directCall.set(Boolean.TRUE);
			service(req, resp);
		} finally {
			directCall.remove();
		}

	}

	public static boolean isDirectCall() {
		Boolean result = directCall.get();

		return (result != null) ? result.booleanValue() : false;
	}

	/**
	 * Prints the service name and session ID of an unauthenticated call, and only when
	 * snk.sessioncycle.debug.enable is true.
	 */
	private void logSessionInfo(ServiceContext ctx, String serviceName) {
		try {
			if (!ENABLE_SESSION_CYCLE_DEBUG)
				return;
			System.out.println("[HttpServiceBrocker_SessionDebug] - ServiceName " + serviceName);
			System.out.println("[HttpServiceBrocker_SessionDebug] - mgeSessionId " + ctx.getHttpSessionId());

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
