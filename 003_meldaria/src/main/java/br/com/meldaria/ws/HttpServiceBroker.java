/*
 * Receives HTTP calls naming a service as "key.method", dispatches them by reflection to providers
 * registered from an XML descriptor, and writes the outcome as a serviceResponse XML document or
 * as a streamed result. init parses the descriptor once into the shared serviceProviders map and
 * an optional lazily built authenticator. Each doPost goes through callService, which gets a call
 * key and passes the work to ServiceCallSerialization. The per-call ServiceContext is made
 * current, optionally authenticated, executed with retries, and always unregistered afterwards.
 * The cleanup task runs after every call, and a per-service timing line can be appended to a daily
 * log.
 */
package br.com.meldaria.ws;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.CustomByteArrayOutputStream;
import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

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
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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

@SuppressWarnings("unchecked")
public class HttpServiceBroker extends HttpServlet {
	/**
	 * Folder for the daily call-timing logs, under the home directory of the JVM user; writeLog
	 * creates it on demand.
	 */
	public static final File SWLOG_SERVICEFOLDER = new File(System.getProperty("user.home"), "sw-logs/services");
	/**
	 * Day stamp for log file names. It is shared mutable formatter state, and it is only used
	 * inside the logLock block.
	 */
	public static SimpleDateFormat SWSERVICECALL_DTFORMAT = new SimpleDateFormat("yyyyMMdd");
	/**
	 * Takes the charset from a Content-Type value: "text/xml; charset=UTF-8" gives group 1
	 * "UTF-8". The match ignores case and allows spaces around the equals sign.
	 */
	private static final Pattern regexCharsetEncoding = Pattern.compile(
			"charset[\\s]*=[\\s]*([\\w0-9-]+)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	private InitialContext jndiCtx;
	/**
	 * Maps the provider key to its ServiceProviderProxy. The key is the descriptor's domain
	 * attribute or, when that is absent, the provider class name.
	 */
	private Map serviceProviders;
	private ServiceAuthenticator authenticator;
	private ServiceCallSerialization serviceCallSerialization;
	/**
	 * Static lock, so log appends from every instance of this servlet are serialized.
	 */
	private static Object logLock = new Object();
	/**
	 * Tarefa de limpeza executada ao final de cada chamada de serviço
	 */
	private Runnable cleanUpTask;

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		serviceProviders = new HashMap();
		// Any failure in this block is only logged and printed, so the servlet still starts, with
		// whatever providers were registered before the failure.
		try {
			jndiCtx = new InitialContext();
			serviceCallSerialization = new ServiceCallSerialization();
			String serviceProvidersDescriptor = StringUtils
					.getEmptyAsNull(config.getInitParameter("service-providers"));
			if (serviceProvidersDescriptor == null) {
				throw new IllegalArgumentException("Parametro 'service-providers' deve ser informado "
						+ "na declaração do Servlet '" + config.getServletName() + "'");
			}
			InputStream is = config.getServletContext().getResourceAsStream(serviceProvidersDescriptor);
			if (is == null) {
				throw new IllegalArgumentException("Impossível localizar o descritor de service "
						+ "providers '" + serviceProvidersDescriptor + "' para o Servlet '"
						+ config.getServletName() + "'");
			}
			SAXBuilder saxBuilder = new SAXBuilder();
			Document doc = saxBuilder.build(is);
			Element rootElem = doc.getRootElement();
			String authenticatorClassName = StringUtils.getEmptyAsNull(rootElem
					.getAttributeValue("authenticator"));
			if (authenticatorClassName != null) {
				// The authenticator class is not loaded here. The proxy creates it on its first
				// method call, under the handler's own lock, and then forwards every call to that
				// single instance.
				authenticator = (ServiceAuthenticator) Proxy.newProxyInstance(Thread.currentThread()
						.getContextClassLoader(), new Class[]{ServiceAuthenticator.class},
						new InvocationHandler() {
							ServiceAuthenticator delegate;

							public Object invoke(Object proxy, Method method, Object[] args)
									throws Throwable {
								synchronized (this) {
									if (delegate == null) {
										delegate = (ServiceAuthenticator) ClasspathUtils
												.getClassFromContextClassLoader(
														authenticatorClassName).newInstance();
									}
								}
								return method.invoke(delegate, args);
							}
						});
			}
			Element providers = rootElem.getChild("providers");
			List providersList = providers.getChildren("provider");
			Iterator ite = providersList.iterator();
			while (ite.hasNext()) {
				Element provider = (Element) ite.next();
				String className = provider.getAttributeValue("class");
				String serviceName = provider.getAttributeValue("service-name");
				String invocationListenerName = provider.getAttributeValue("invocation-listener");
				// Authentication defaults to required. When the attribute is present,
				// Boolean.valueOf makes any value other than "true" (in any case) mean false.
				boolean requiredAuthentication = true;
				String attAuth = StringUtils.getEmptyAsNull(provider.getAttributeValue("authentication"));
				if (attAuth != null) {
					requiredAuthentication = Boolean.valueOf(attAuth).booleanValue();
				}
				ServiceProviderProxy proxy = new ServiceProviderProxy(className, requiredAuthentication,
						invocationListenerName);
				String type = StringUtils.getEmptyAsNull(provider.getAttributeValue("type"));
				// With no type attribute the provider is treated as a plain object created by
				// reflection. execute rejects any value other than "pojo" or "ejb-stateless".
				proxy.type = (type != null ? type : "pojo");
				proxy.jndi = StringUtils.getEmptyAsNull(provider.getAttributeValue("jndi"));
				proxy.serviceName = serviceName;
				String domain = StringUtils.getEmptyAsNull(provider.getAttributeValue("domain"));
				String nomeProvider = domain != null ? domain : className;
				// A later provider with the same key replaces the earlier one in the map.
				serviceProviders.put(nomeProvider, proxy);
				config.getServletContext().log(
						"'" + className + "' registrado como ServiceProvider '" + nomeProvider + "'.");
			}
			setupCleanUp();
			limpaCacheJasperReport();
		} catch (Exception e) {
			config.getServletContext().log("Erro ao inicializar HttpServiceBroker: " + e.getMessage());
			e.printStackTrace();
			config.getServletContext().log(e.getMessage());
		}
	}

	/**
	 * Loads a cleanup Runnable by a fixed class name. If the lookup reports no class or throws,
	 * cleanUpTask stays null and every exception is ignored.
	 */
	private void setupCleanUp() {
		try {
			Class cleanUpTaskClass = ClasspathUtils
					.getClassFromContextClassLoader("br.com.meldaria.servicebroker.CleanupTask");
			if (cleanUpTaskClass != null) {
				log("CleanUp class:" + cleanUpTaskClass.getCanonicalName());
				cleanUpTask = (Runnable) cleanUpTaskClass.newInstance();
			} else {
				log("Nenhuma CleanUp class encontrada");
			}
		} catch (Exception ign) { }
	}

	/**
	 * Runs after every callService, whatever its outcome; exceptions from the task are swallowed
	 * so they cannot change the response.
	 */
	private void notifyCleanUp() {
		if (cleanUpTask != null) {
			try {
				cleanUpTask.run();
			} catch (Exception ign) { }
		}
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
			IOException {
		doPost(req, resp);
	}

	/**
	 * GET and POST share this path. The response charset echoes the request's Content-Type charset
	 * and falls back to ISO-8859-1 when none is found.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
			IOException {
		String callID = StringUtils.getEmptyAsNull(req.getParameter("callID"));
		String charsetEncoding = "ISO-8859-1";
		if (req.getContentType() != null) {
			Matcher mCharset = regexCharsetEncoding.matcher(req.getContentType());
			if (mCharset.find()) {
				charsetEncoding = mCharset.group(1);
			}
		}
		long callStart = System.currentTimeMillis();
		String serviceName = StringUtils.getEmptyAsNull(req.getParameter("serviceName"));
		ServiceResult resultDoc = callService(req, resp, callID);
		boolean omitDeclaration = false;
		// With outputType=text the XML declaration is left out and the content type carries no
		// charset, but the bytes are still written in charsetEncoding.
		if ("text".equals(req.getParameter("outputType"))) {
			omitDeclaration = true;
			resp.setContentType("text/plain");
		} else {
			resp.setContentType("text/xml; charset=" + charsetEncoding);
		}
		resp.setDateHeader("max-age", 0);
		resp.setStatus(200);
		OutputStream out = resp.getOutputStream();
		resultDoc.writeXMLTo(out, charsetEncoding, omitDeclaration);
		out.flush();
		writeLog(callStart, serviceName);
	}

	/**
	 * Active only when the system property servicecall.log is "true" and a service name was sent.
	 * A call to "Orders.save" that started at time 1000 and took 35 ms appends
	 * "Orders.save;1000;35" to sw-servicecall-<yyyyMMdd>.log.
	 */
	private void writeLog(long callStart, String serviceName) {
		if (Boolean.getBoolean("servicecall.log")) {
			if (serviceName != null) {
				synchronized (logLock) {
					try {
						String fileName = "sw-servicecall-" + SWSERVICECALL_DTFORMAT.format(new Date())
								+ ".log";
						if (!SWLOG_SERVICEFOLDER.exists()) {
							SWLOG_SERVICEFOLDER.mkdirs();
						}
						File f = new File(SWLOG_SERVICEFOLDER, fileName);
						if (!f.exists()) {
							f.createNewFile();
						}
						String line = serviceName + ";" + callStart + ";"
								+ (System.currentTimeMillis() - callStart) + "\n";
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
	}

	/**
	 * Chooses the call key for ServiceCallSerialization. A client-sent callID is used as given,
	 * with waiting allowed. Without one, and unless allowConcurrentCalls is "true", a key is
	 * derived from service, session and body, and waiting is disabled. With
	 * allowConcurrentCalls=true the key stays null.
	 */
	private ServiceResult callService(final HttpServletRequest req, final HttpServletResponse resp,
			String callID) {
		try {
			boolean waitForConcurrentCalls = true;
			if (callID == null || callID.trim().length() == 0) {
				String allowConcurrentCalls = req.getParameter("allowConcurrentCalls");
				allowConcurrentCalls = allowConcurrentCalls == null ? "false" : allowConcurrentCalls;
				if (!Boolean.valueOf(allowConcurrentCalls).booleanValue()) {
					callID = buildCallID(req);
					waitForConcurrentCalls = false;
				}
			}
			ServiceCallSerialization.CallResult cr = serviceCallSerialization.call(callID,
					new ServiceCallSerialization.Caller() {
				public ServiceResult doCall() throws Exception {
					int status = 0;
					String statusMessage = null;
					Element responseBody = null;
					Map<String, Element> clientEventsById = null;
					String serviceName = StringUtils.getEmptyAsNull(req.getParameter("serviceName"));
					ServiceContext ctx = null;
					try {
						try {
							if (serviceName == null) {
								throw new Exception("HttpServiceBroker: O nome do serviço é obrigatório.");
							}

							// Built-in service: returns the cookie whose value equals the current
							// session id. If no cookie matches, responseBody stays null and the
							// name goes on to the provider lookup below.
							if ("HttpServiceBroker.getSessionId".equals(serviceName)) {
								Cookie[] c = req.getCookies();
								String sessionId = req.getSession().getId();
								for (int i = 0; i < c.length; i++) {
									if (c[i].getValue().equals(sessionId)) {
										responseBody = new Element("sessionCookie");
										responseBody.setAttribute("name", c[i].getName());
										responseBody.setAttribute("value", c[i].getValue());
										status = 1;
										break;
									}
								}
							}

							if ("HttpServiceBroker.getDate".equals(serviceName)) {
								responseBody = new Element("date");
								responseBody.setAttribute("value", TimeUtils.getNow("dd/MM/yyyy"));
								status = 1;
							}
							// Only reached when no built-in service filled the body. The name is
							// split at its last dot, so "com.x.Orders.save" looks up provider key
							// "com.x.Orders" and method "save".
							if (responseBody == null) {
								int index = serviceName.lastIndexOf(".");
								if (index < 0) {
									throw new IllegalArgumentException("Nome do dominio deve ser informado!");
								}
								String methodName = serviceName.substring(index + 1);
								String className = serviceName.substring(0, index);
								ServiceProviderProxy provider = (ServiceProviderProxy) serviceProviders
										.get(className);
								if (provider == null) {
									throw new Exception(
											"HttpServiceBroker: Nenhum provedor foi encontrado para o serviço '"
													+ serviceName + "'.");
								}

								// The license-session check runs for any provider, whether or not
								// it requires authentication. It only applies when vss=1 and a
								// resourceID is sent; the cause carries the text meant for the
								// user.
								if (authenticator != null) {
									String resourceId = StringUtils.getEmptyAsNull(req
											.getParameter("resourceID"));
									boolean validateSasSession = "1".equals(StringUtils
											.getEmptyAsNull(req.getParameter("vss")));
									if (validateSasSession && resourceId != null) {
										if (!authenticator.checkValidity(resourceId, req.getSession()
												.getId())) {
											Exception e = new Exception(
													"Sessão com SAS inválida: " + req.getSession().getId()
															+ " Recurso: " + resourceId);
											e.initCause(new Exception(
													"A sessão com o serviço de autenticação da licença expirou ou é inválida.\n"
															+ "Tente abrir esta tela novamente.\n"
															+ "Obs: Dados não salvos podem ter sido perdidos."));
											throw e;
										}
									}
								}
								ctx = new ServiceContext(req);

								ctx.setTempFolder((File) HttpServiceBroker.this.getServletContext().getAttribute("javax.servlet.context.tempdir"));

								// From here on the context is registered. The outer finally calls
								// unregistry, so every exit path undoes this.
								ctx.makeCurrent();
								boolean canExecute = true;
								if (provider.requiresAuthentication) {
									if (authenticator == null) {
										throw new Exception("O serviço '"
												+ serviceName
												+ "' requer autenticação, mas não existe um autenticador configurado para este HttpServiceBroker. Verifique o arquivo de configurações.");
									}
									if (!authenticator.isAuthenticated(ctx)) {
										status = 3;
										statusMessage = "Não autorizado.";
										canExecute = false;
									} else {
										authenticator.setupContext(ctx);
									}
								}
								// The flag is reset before each attempt, so a provider must set
								// retryOnError again each time it fails. With retryCounter capped
								// at 10 the method runs at most 11 times, sleeping between
								// attempts for the time the context gives.
								if (canExecute) {
									int retryCounter = 0;
									do {
										try {
											ctx.setRetryOnError(false);
											provider.execute(ctx, methodName);
										} catch (Throwable e) {
											if (ctx.isRetryOnError() && retryCounter < 10) {
												Thread.sleep(ctx.getSleepBetweenRetries());
												retryCounter++;
												continue;
											}
											throw e;
										}
										break;
									} while (true);
									status = ctx.getStatus();
									statusMessage = ctx.getStatusMessage();
									responseBody = ctx.getBodyElement();
								}
							}
						} catch (Throwable e) {
							// Walks the cause chain looking for a ServiceCanceledException. A
							// normal-result cancellation keeps whatever status and body the
							// context holds; any other cancellation becomes status 4.
							Throwable e2 = ExceptionIterator.iterate(e, new ExceptionIterator.CauseIterator() {
								public boolean onNextCause(Throwable cause) {
									if (cause instanceof ServiceCanceledException) {
										return true;
									}
									return false;
								}
							});
							if (e2 instanceof ServiceCanceledException) {
								if (((ServiceCanceledException) e2).isNormalResult()) {
									status = ctx.getStatus();
									statusMessage = ctx.getStatusMessage();
									responseBody = ctx.getBodyElement();
								} else {
									status = 4;
								}
							} else {
								// Generic failure: prints the calling application and, when
								// available, the request body, then reports status 0. The message
								// is the last non-empty one in the cause chain, or the exception
								// class name when there is none.
								String applicationName = StringUtils.getEmptyAsNull(req
										.getParameter("application"));
								if (applicationName == null) {
									applicationName = "<APLICAÇÃO_DESCONHECIDA>";
								}
								System.out.println(String.format(
										"[HTTPServiceBroker] Erro ao executar o serviço \"%s\" chamado pela aplicação \"%s\".",
										serviceName, applicationName));
								Element requestBody = null;
								if (ctx != null) {
									try {
										requestBody = ctx.getRequestBody();
									} catch (Exception ign) { }
								}
								if (requestBody != null) {
									XMLUtils.printFromDebug(requestBody);
								}
								e2.printStackTrace();
								status = 0;
								String msg = ExceptionNavigator.getLastNotEmptyMessage(e2);
								statusMessage = msg != null ? msg.trim() : e2.getClass().getName();
							}
						}
						boolean buildResultAsDOM = true;
						ServiceResult result = null;
						// A streamed result or client events are only used when a context exists
						// and the status is not 0. Failures therefore always produce the DOM
						// response.
						if (ctx != null && status != 0) {
							if (ctx.getStreamedResult() != null) {
								result = new StreamedServiceResult(ctx.getStreamedResult());
								buildResultAsDOM = false;
							} else {
								clientEventsById = ctx.getClientEvents();
							}
						}
						// Builds serviceResponse with attributes serviceName and status, then
						// optional statusMessage, body and clientEvents children, in that order.
						if (buildResultAsDOM) {
							DOMServiceResult doc = new DOMServiceResult();
							Element rootElement = new Element("serviceResponse");
							doc.addContent(rootElement);
							rootElement.setAttribute("serviceName", serviceName == null ? "unknown"
									: serviceName);
							rootElement.setAttribute("status", String.valueOf(status));
							if (statusMessage != null) {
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
									if (entry.getValue() != null) {
										clientEventElement.addContent(entry.getValue());
									}
									clientEventsElement.addContent(clientEventElement);
								}

								rootElement.addContent(clientEventsElement);
							}
							result = doc;
						}
						return result;
					} finally {
						// Runs whether doCall returns or throws, so authenticator state and the
						// current context never carry over to the next request on this thread.
						if (authenticator != null) {
							authenticator.clearContext();
						}
						if (ctx != null) {
							ctx.unregistry();
						}
					}
				}
			}, waitForConcurrentCalls);
			return cr.getResultDocument();
		} catch (ServiceCallSerialization.IllegalConcurrentCallsExeption e) {
			String serviceName = StringUtils.getEmptyAsNull(req.getParameter("serviceName"));
			DOMServiceResult resultDoc = new DOMServiceResult();
			Element rootElement = new Element("serviceResponse");
			rootElement.setAttribute("serviceName", serviceName == null ? "unknown" : serviceName);
			rootElement.setAttribute("status", String.valueOf(4));
			Element statusMessageElement = new Element("statusMessage");
			statusMessageElement.addContent(buildCData("O serviço foi cancelado por situação de concorrência. Essa mesma sessão HTTP fez a requisição duas vezes simultaneamente."));
			rootElement.addContent(statusMessageElement);
			resultDoc.addContent(rootElement);
			return resultDoc;
		} catch (Exception e) {
			// Any other failure is wrapped unchecked and escapes doPost, so no serviceResponse is
			// written for it.
			IllegalStateException error = new IllegalStateException();
			error.initCause(e);
			throw error;
		} finally {
			notifyCleanUp();
		}
	}

	/**
	 * Reads the whole body, taken from the xmlRequestBody parameter when present and otherwise
	 * from the request stream. The result is "service::sessionId::md5hex", so identical calls from
	 * the same session get the same key.
	 */
	private String buildCallID(HttpServletRequest req) throws Exception {
		String serviceName = StringUtils.getEmptyAsNull(req.getParameter("serviceName"));
		String xmlRequestBodyAsParameter = StringUtils.getEmptyAsNull(req.getParameter("xmlRequestBody"));
		InputStream inputStream;
		if (xmlRequestBodyAsParameter == null) {
			inputStream = req.getInputStream();
		} else {
			inputStream = new ByteArrayInputStream(xmlRequestBodyAsParameter.getBytes("ISO-8859-1"));
		}
		CustomByteArrayOutputStream out = new CustomByteArrayOutputStream();
		byte[] buf = new byte[512];
		int count;
		// InputStream.read returns -1 at end of data, which ends the loop; with a 512-byte buffer
		// it never returns 0 before that.
		while ((count = inputStream.read(buf)) > 0) {
			out.write(buf, 0, count);
		}
		out.flush();
		out.close();
		ByteArrayInputStream bin = new ByteArrayInputStream(out.getInternalBuffer(), 0, out.size());
		// The request stream is now consumed, so the buffered bytes are exposed as a fresh stream
		// under this attribute for later readers.
		req.setAttribute("HttpServiceBroker.body.inputStream", bin);
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(out.getInternalBuffer(), 0, out.size());
		return serviceName + "::" + req.getSession().getId() + "::" + StringUtils.toHexString(md5.digest());
	}

	/**
	 * The message is sent Base64-encoded inside CDATA, so clients must decode it. Characters
	 * outside ISO-8859-1 are replaced by getBytes before encoding.
	 */
	private CDATA buildCData(String msg) {
		try {
			return new CDATA(Base64Impl.encode(msg.getBytes("ISO-8859-1")));
		} catch (Exception e) {
			IllegalStateException error = new IllegalStateException();
			error.initCause(e);
			throw error;
		}
	}

	private Object getHomeInterface(String localHome) throws Exception {
		return jndiCtx.lookup(localHome);
	}

	/**
	 * Deletes files ending in ".jasperreport" (case-insensitive) from the servlet temp directory
	 * when the servlet starts.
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

	/**
	 * Per-provider holder that creates the target lazily, caches its service methods by name, and
	 * runs the optional invocation listener around each call.
	 */
	private class ServiceProviderProxy {
		Map cacheMethods;
		Method createMethod;
		Method removeMethod = null;
		Object delegateInstance;
		ServiceInvocationListener serviceInvocationListener;
		String jndi;
		String providerClassName;
		String serviceInvocationListenerName;
		String serviceName;
		String type;
		boolean requiresAuthentication;

		public ServiceProviderProxy(String providerClassName, boolean requiresAuthentication,
				String serviceInvocationListenerName) {
			this.providerClassName = providerClassName;
			this.requiresAuthentication = requiresAuthentication;
			this.cacheMethods = new HashMap();
			this.serviceInvocationListenerName = serviceInvocationListenerName;
		}

		public void execute(ServiceContext ctx, String methodName) throws Throwable {
			Object instanceInvocator = null;
			// Instance creation and method caching happen once, under this proxy's lock. For
			// ejb-stateless a probe bean is created only to read its methods and is removed at
			// once; every call then creates a new bean instance.
			synchronized (this) {
				if ("pojo".equals(type)) {
					if (delegateInstance == null) {
						delegateInstance = ClasspathUtils.getClassFromContextClassLoader(providerClassName)
								.newInstance();
						initializeMethods(delegateInstance);
					}
					instanceInvocator = delegateInstance;
				} else if ("ejb-stateless".equals(type)) {
					if (delegateInstance == null) {
						if (jndi == null) {
							throw new IllegalArgumentException("para o tipo " + type
									+ " o atributo jndi é obrigatório. Provider: " + providerClassName);
						}
						delegateInstance = getHomeInterface(jndi);
						createMethod = delegateInstance.getClass().getDeclaredMethod("create", null);
						Object beanCreate = createMethod.invoke(delegateInstance, null);
						initializeMethods(beanCreate);
						removeMethod = beanCreate.getClass().getDeclaredMethod("remove", null);
						removeMethod.invoke(beanCreate, null);
					}
					instanceInvocator = createMethod.invoke(delegateInstance, null);
				} else {
					throw new IllegalArgumentException(
							"Tipo de execução desconhecido utilize type='pojo' ou type='ejb-stateless|statefull'");
				}
			}
			// Only methods found by initializeMethods can be called. An unknown name, or a method
			// with the wrong signature, fails here before any listener runs.
			Method method = (Method) cacheMethods.get(methodName);
			if (method == null) {
				throw new IllegalArgumentException("Método " + methodName + " não encontrado na classe "
						+ providerClassName + " ou não atende a especificação nomeMetodo(ServiceContext)");
			}

			// Session attributes collected in the context are copied to the HttpSession only after
			// the method returns normally. executeClean runs on every path, including failures in
			// beforeExecute. The reflective wrapper is removed so callers see the provider's own
			// exception.
			try {
				beforeExecute(ctx);
				method.invoke(instanceInvocator, ctx);

				// Setar atributos de sessão
				Map sessionAttributes = ctx.getHttpSessionAttributes();
				if (!sessionAttributes.isEmpty()) {
					HttpSession session = ctx.getHttpRequest().getSession();
					Iterator ite = sessionAttributes.entrySet().iterator();
					while (ite.hasNext()) {
						Map.Entry entry = (Map.Entry) ite.next();
						session.setAttribute((String) entry.getKey(), entry.getValue());
					}
				}

				afterExecute(ctx);
			} catch (InvocationTargetException e) {
				throw e.getTargetException();
			} finally {
				executeClean(ctx);
			}

			// Set only for ejb-stateless. The per-call bean is removed after a successful call;
			// when the call throws, this line is not reached.
			if (removeMethod != null) {
				removeMethod.invoke(instanceInvocator, null);
			}
		}

		/**
		 * The listener is created lazily, and the same way, by whichever of the three listener
		 * hooks runs first. All three share one instance per provider.
		 */
		private void afterExecute(ServiceContext ctx) throws Exception {
			if (serviceInvocationListenerName != null) {
				synchronized (this) {
					if (serviceInvocationListener == null) {
						serviceInvocationListener = (ServiceInvocationListener) ClasspathUtils
								.getClassFromContextClassLoader(serviceInvocationListenerName).newInstance();
					}
				}
				serviceInvocationListener.afterExecute(ctx);
			}

		}

		private void executeClean(ServiceContext ctx) throws Exception {
			if (serviceInvocationListenerName != null) {
				synchronized (this) {
					if (serviceInvocationListener == null) {
						serviceInvocationListener = (ServiceInvocationListener) ClasspathUtils
								.getClassFromContextClassLoader(serviceInvocationListenerName).newInstance();
					}
				}
				serviceInvocationListener.clean(ctx);
			}

		}

		private void beforeExecute(ServiceContext ctx) throws Exception {
			if (serviceInvocationListenerName != null) {
				synchronized (this) {
					if (serviceInvocationListener == null) {
						serviceInvocationListener = (ServiceInvocationListener) ClasspathUtils
								.getClassFromContextClassLoader(serviceInvocationListenerName).newInstance();
					}
				}
				serviceInvocationListener.beforeExecute(ctx);
			}
		}

		/**
		 * Looks only at methods declared by the class itself, not inherited ones, and keeps those
		 * whose only parameter is ServiceContext. When service-name is set, only the method with
		 * that name is cached and the scan stops, so requests must use that exact method name.
		 */
		private void initializeMethods(Object obj) throws Exception {
			Class cl = obj.getClass();
			Method[] method = cl.getDeclaredMethods();
			for (int i = 0; i < method.length; i++) {
				Method m = method[i];
				Class[] parameterTypes = m.getParameterTypes();

				if (this.serviceName == null) {
					if (parameterTypes.length == 1 && parameterTypes[0] == ServiceContext.class) {
						cacheMethods.put(m.getName(), m);
					}

				} else if (this.serviceName.equals(m.getName())) {

					if (parameterTypes.length == 1 && parameterTypes[0] == ServiceContext.class) {
						cacheMethods.put(m.getName(), m);
						return;
					}
				}
			}
		}
	}

}
