/*
 * Serves HTTP requests for an httpcore server by routing each one to a registered HttpListener
 * chosen from the request path. handle rejects methods other than GET, HEAD and POST and answers
 * /favicon.ico itself. For any other target it wraps the request and response, attaches a
 * cookie-backed session, and fills request parameters from the query string and from a form or
 * multipart body. Sessions live in a map shared by request threads, SessionInvalidate and a
 * background sweeper thread, and every access to it synchronizes on that map. The chosen listener
 * writes into a buffered response, which is flushed into the httpcore entity after it returns.
 */
package br.com.meldaria.http;

import br.com.meldaria.http.fileupload.HttpcoreFileUpload;
import br.com.meldaria.http.fileupload.RequestContextImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.log4j.Logger;

public class HttpFileHandler implements HttpRequestHandler {

	private static Logger log = Logger.getLogger(HttpFileHandler.class.getName());

	/**
	 * Maps session id to HttpSession; it is guarded by its own monitor because request threads,
	 * the sweeper and SessionInvalidate all change it.
	 */
	private Map httpSessions;
	
	private HttpSessionInvalidateListener invalidateListener;

	/**
	 * Keys must equal the resource part built by getListener, such as an extension with its
	 * leading dot; lookups are exact matches.
	 */
	private Map listeners;
	
	/**
	 * When false, the session is invalidated after each successful listener call, so the next
	 * request from that client gets a new session and cookie.
	 */
	private boolean keepHttpSession;
	
	public HttpFileHandler(boolean keepHttpSession){
		httpSessions = new HashMap();
		listeners = new LinkedHashMap();
		invalidateListener = new SessionInvalidate();
		this.keepHttpSession = keepHttpSession;
		// As a daemon, the sweeper never keeps the JVM alive; each handler instance starts its own
		// sweeper.
		Thread threadSessionManager = new Thread(new HttpSessionManager(),"HttpSessionManager");
		threadSessionManager.setDaemon(true);
		threadSessionManager.start();
	}

	public void addListener(String pattern, HttpListener listener) {
		listeners.put(pattern, listener);
	}

	/* (non-Javadoc)
	 * @see org.apache.http.protocol.HttpRequestHandler#handle(org.apache.http.HttpRequest, org.apache.http.HttpResponse, org.apache.http.protocol.HttpContext)
	 */
	public void handle(org.apache.http.HttpRequest request, org.apache.http.HttpResponse response,
			HttpContext context) throws HttpException, IOException {

		String method = request.getRequestLine().getMethod().toUpperCase();
		if (!method.equals("GET") && !method.equals("HEAD")
				&& !method.equals("POST")) {
			throw new MethodNotSupportedException(method + " method not supported");
		}

		String target = request.getRequestLine().getUri();
		log.info("target: " + target);

		// Compared with the raw URI, so a favicon request that carries a query string goes through
		// listener lookup instead.
		if ("/favicon.ico".equals(target)) {
			writeFavicon(response);
		} else {
			HttpRequest httpRequest = new br.com.meldaria.http.HttpRequest(
					request);
			HttpResponse httpResponse = new br.com.meldaria.http.HttpResponse(
					response);
			
			// Runs for every non-favicon request, so a Set-Cookie header is added whenever the
			// cookie is missing or names an unknown session, even if no listener is found later.
			initOrSetSession(httpRequest, httpResponse);

			if (method.equals("POST")) {
				HttpEntity entity = ((HttpEntityEnclosingRequest) request)
						.getEntity();
				// Multipart detection reads the entity's content type through RequestContextImpl.
				// File parts become file items keyed by field name and plain fields become
				// parameters, so a repeated name keeps only its last value.
				boolean isMultPart = FileUploadBase
						.isMultipartContent(new RequestContextImpl(entity));

				if (isMultPart) {
					HttpcoreFileUpload fup = new HttpcoreFileUpload(
							new DiskFileItemFactory());
					try {
						List files = fup.parseRequest(entity);

						Iterator iterator = files.iterator();
						while (iterator.hasNext()) {
							FileItem fileItem = (FileItem) iterator.next();
							if (!fileItem.isFormField()) {
								log.info(fileItem.isFormField() + " "
										+ fileItem.getName() + " : "
										+ fileItem.getSize());

								httpRequest.addFileItem(fileItem);
							} else {
								httpRequest.addParameter(fileItem
										.getFieldName(), fileItem.getString());
								log.debug(fileItem.getFieldName() + "="
										+ fileItem.getString());
							}
						}

					} catch (Exception e) {
						// Any parsing failure is printed and turned into an HttpException carrying
						// only the message.
						e.printStackTrace();
						throw new HttpException(e.getMessage());
					}

				} else {
					String contentType = getHeader("Content-type", request); 
					log.info("Content-type: " + contentType);
					// A containment test, so application/x-www-form-urlencoded matches with or
					// without a charset suffix.
					if (contentType != null && contentType.indexOf("application/x-www-form") >= 0) {
						// A body with unknown (-1) or zero length is skipped, leaving the input
						// stream unset and adding no body parameters.
						long tam = entity.getContentLength();
						if (tam > 0) {
							ByteArrayOutputStream buffer = new ByteArrayOutputStream();
							InputStream input = entity.getContent();
							byte[] chunk = new byte[4096];
							long remaining = tam;
							int n = 0;
							// Reads at most Content-Length bytes in 4096-byte chunks and stops
							// early at end of stream; for example, 10000 bytes take reads of 4096,
							// 4096 and 1808.
							while (remaining > 0
									&& (n = input.read(chunk, 0, (int) Math.min(chunk.length, remaining))) != -1) {
								buffer.write(chunk, 0, n);
								remaining -= n;
							}
							byte[] contentBytes = buffer.toByteArray();
							// The body is kept as bytes so the listener can still read it after it
							// has been parsed into parameters here.
							httpRequest.setInputStream(new ByteArrayInputStream(contentBytes));
							// Decoded with the platform default charset before URL decoding.
							String content = new String(contentBytes);
							parseAndAddPostParam(httpRequest, content);
						}
					} else {
						// Other POST bodies reach the listener unread, as a stream.
						httpRequest.setInputStream(entity.getContent());
					}
				}

				// Query parameters are added after body parameters, so a name present in both ends
				// up with the query value.
				parseAndAddGetParam(httpRequest);

			} else if (method.equals("GET")) {
				parseAndAddGetParam(httpRequest);
			}
			

			HttpListener httpListener = getListener(target);

			// When no listener matches, an errorPage string from the HttpContext is sent as HTML;
			// otherwise an HttpException is thrown.
			if (httpListener == null) {
				String errorPage = (String) context
						.getAttribute("errorPage");
				if (errorPage != null) {
					byte[] b = errorPage.getBytes();
					httpResponse.setContentType("text/html");
					httpResponse.getOutputStream().write(b);
					httpResponse.flushBytes();
					return;
				}
				throw new HttpException(
						"Não foi possível encontrar o listener para o recurso solicitado.");
			}

			try {
				httpListener.processRequest(httpRequest, httpResponse);
				// flushBytes must come after the listener has written, since it turns the buffered
				// bytes into the response entity.
				httpResponse.flushBytes();
				if (!keepHttpSession) {
					httpRequest.getSession().invalidate();
				}
			} catch (Exception e) {
				e.printStackTrace();
				ServerUtil.throwMe(e);
			}
		}
	}

	public void removeListener(String pattern) {
		listeners.remove(pattern);
	}

	/**
	 * Path=/ makes the browser send the cookie back for every path on this server.
	 */
	private Header createCookieSessionHeader(HttpSession session) {
		StringBuffer buf = new StringBuffer();
		buf.append("SNKSESSION");
		buf.append('=');
		buf.append(session.getId());
		buf.append("; Path=/");
		return new BasicHeader("Set-Cookie", buf.toString());
	}

	/**
	 * The session gets invalidateListener, whose invalidate removes the entry from the map. Its id
	 * is sent as a cookie and the session is registered under the map lock.
	 */
	private HttpSession createSession(HttpResponse response) {
		HttpSession session = new HttpSession(invalidateListener);
		response.setHeader(createCookieSessionHeader(session));
		synchronized (httpSessions) {
			httpSessions.put(session.getId(), session);
			httpSessions.notifyAll();
		}
		return session;
	}

	private String getHeader(String headerName, org.apache.http.HttpRequest request) {
		Header[] headers = request.getHeaders(headerName);
		if (headers.length > 0) {
			return headers[0].getValue();
		} else {
			return null;
		}
	}

	/**
	 * Without a dot, the key is the text between the leading slash and '?', so '/report?id=3'
	 * gives 'report', and a target with neither dot nor '?' gets no listener. With a dot, the key
	 * runs from the dot to '?' or the end of the target. For example, '/pages/home.jsp?x=1' gives
	 * '.jsp' when getTargetUri leaves the path before '?' unchanged.
	 */
	private HttpListener getListener(String targetResource) {

		int posPonto = ServerUtil.getTargetUri(targetResource).lastIndexOf('.');
		String resourcePart = null;

		if (posPonto < 0) {
			int posInt = targetResource.indexOf('?');
			if (posInt < 0) {
				return null;
			} else {
				resourcePart = targetResource.substring(1, posInt);
			}
		} else {
			int posFim = targetResource.indexOf('?');

			if (posFim < 0) {
				posFim = targetResource.length();
			}

			if (posFim > posPonto) {
				resourcePart = targetResource.substring(posPonto, posFim);
			}
		}

		HttpListener listener = null;
		if (resourcePart != null) {
			listener = (HttpListener) listeners.get(resourcePart);
		}

		return listener;

	}

	/**
	 * Splits each Cookie header on ';' and returns the value of the first piece that contains
	 * SNKSESSION and splits on '=' into exactly two parts, so ' SNKSESSION=abc' yields 'abc'. A
	 * piece with a second '=' is skipped, and null means no usable cookie.
	 */
	private String getSessionFromCookie(HttpRequest request) {
		Header[] headers = request.getHttpRequest().getHeaders("Cookie");
		if (headers != null && headers.length > 0) {
			for (int i = 0; i < headers.length; i++) {
				Header header = headers[i];
				StringTokenizer token = new StringTokenizer(header.getValue(),
						";");

				while (token.hasMoreElements()) {
					String cookieParam = token.nextToken();
					if (cookieParam.indexOf("SNKSESSION") >= 0) {
						String[] nomeValor = cookieParam.split("=");
						if (nomeValor.length == 2) {
							return nomeValor[1];
						}
					}
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Obtem ou cria uma nova sessão
	 * @param request
	 * @param response
	 */
	private void initOrSetSession(HttpRequest request, HttpResponse response) {

		// A known id has its expire time refreshed under the lock, so the sweeper cannot remove it
		// between lookup and refresh. An unknown or already removed id gets a fresh session and
		// cookie.
		String sessionId = getSessionFromCookie(request);
		HttpSession session  = null;
		if (sessionId == null) {
			session = createSession(response);
		} else {
			synchronized (httpSessions) {
				session = (HttpSession) httpSessions.get(sessionId);
				if (session == null) {
					session = createSession(response);
				} else {
					request.setSession(session);
					session.updateExpireTime();
				}
				httpSessions.notifyAll();
			}
		}
		request.setSession(session);
	}

	/**
	 * Faz o parsing dos parâmetros GET caso a requisição seja GET ou POST
	 * @param httpRequest
	 * @throws UnsupportedEncodingException
	 */
	private void parseAndAddGetParam(HttpRequest httpRequest) throws UnsupportedEncodingException {
		// Everything after the first '?' of the request URI is parsed like a form body, so
		// '/a.jsp?x=1&y=2' adds x and y.
		String uri = httpRequest.getHttpRequest().getRequestLine().getUri();

		int pos = uri.indexOf('?');
		if (pos >= 0) {
			String params = uri.substring(pos + 1, uri.length());
			
			parseAndAddPostParam(httpRequest, params);
		}
	}

	/**
	 * Faz o parsing dos parâmetros no formato nome=valor separados por '&'
	 * @param httpRequest
	 * @param params
	 * @throws UnsupportedEncodingException
	 */
	private void parseAndAddPostParam(HttpRequest httpRequest,
			String params) throws UnsupportedEncodingException {
		// Pairs without '=' or with an empty name ('=v') are ignored. Names and values are
		// URL-decoded as UTF-8, so 'q=a+b%21' adds q='a b!', and a later duplicate name replaces
		// the earlier value.
		StringTokenizer token = new StringTokenizer(params, "&");
		while (token.hasMoreElements()) {
			String nameValue = token.nextToken();
			int posIgual = nameValue.indexOf('=');
			if (posIgual > 0) {
				String rpName = URLDecoder.decode(nameValue.substring(0, posIgual), "UTF-8");
				String rpValue = URLDecoder.decode(nameValue.substring(posIgual + 1), "UTF-8");
				httpRequest.addParameter(rpName, rpValue);
				log.info("Param: " + rpName + "=" + rpValue);
			}
		}
	}

	/**
	 * Envia o ícone 'logoSK.ico' como resposta
	 * @param response
	 */
	private void writeFavicon(org.apache.http.HttpResponse response) {
		// The icon is read from the classpath byte by byte each time the entity is written; its
		// content type comes from ServerUtil for the '.ico' name.
		response.setStatusCode(HttpStatus.SC_OK);

		EntityTemplate body = new EntityTemplate(new ContentProducer() {
			public void writeTo(OutputStream outstream) throws IOException {
				InputStream input = getClass().getResourceAsStream(
				"/br/com/meldaria/http/resources/logoSK.ico");
				int b;
				while ((b = input.read()) >= 0) {
					outstream.write(b);
				}
				outstream.flush();
			}
		});

		body.setContentType(ServerUtil.getContentType("favicon.ico"));
		response.setEntity(body);
	}
	
	/**
	 * Thread responsável por validar o tempo que a sessão ficou inativa
	 * e invalidar (libera memória) 
	 */
	public class HttpSessionManager implements Runnable {
		/**
		 * The sweep interval in milliseconds, so a session may outlive its expire time by up to
		 * about a minute.
		 */
		private final static long SLEEP_TIME = 60000;
		public void run() {
			while (!Thread.interrupted()) {
				synchronized (httpSessions) {
					long now = System.currentTimeMillis();
					Collection toRemove = new ArrayList();
					Iterator iterator = httpSessions.values().iterator();
					while (iterator.hasNext()) {
						HttpSession session = (HttpSession) iterator.next();

						// Sessions still reporting isNewSession are never swept, whatever their
						// expire time.
						if (!session.isNewSession() && now > session.getExpireTime()) {
							toRemove.add(session);
						}
					}
					// Invalidation runs in a second pass, after the values iterator is done, so
					// map changes made while invalidating cannot disturb the scan. If invalidate
					// reaches SessionInvalidate on this thread, its lock on the same map is
					// reentrant and does not deadlock.
					Iterator toRemoveIterator = toRemove.iterator();
					while (toRemoveIterator.hasNext()) {
						HttpSession session = (HttpSession) toRemoveIterator
						.next();
						session.invalidate();
					}
					httpSessions.notifyAll();
				}

				try {
					Thread.sleep(SLEEP_TIME);
				} catch (InterruptedException e) {
				}
			}
		}

	}
	
	/**
	 * Implementação do listener onde é executado quando a sessão HTTP é invalidada.
	 * É responsável por liberar memória.
	 */
	public class SessionInvalidate implements HttpSessionInvalidateListener {
		/**
		 * Removing the id here means a later cookie naming this session gets a fresh one.
		 */
		public void invalidate(HttpSession session) {
			log.info("invalidando sessão: " + session.getId());
			synchronized (httpSessions) {
				httpSessions.remove(session.getId());
				httpSessions.notifyAll();
			}
		}
	}
}
