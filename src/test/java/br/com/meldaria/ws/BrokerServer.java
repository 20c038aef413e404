package br.com.meldaria.ws;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * The web app of src/main/webapp in an embedded Jetty on a free loopback port: as shipped under
 * /mge, with the test descriptor (plug-ins of this package) under /test, and with a provider that
 * requires authentication but no authenticator under /noauth. Calls share one cookie jar.
 */
public final class BrokerServer {
	private static Server server;
	private static int port;

	static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		// read once when the broker class loads
		System.setProperty("snk.authorization.layer.enable", "true");
		System.setProperty("skw.ws.auto.retry.error.regex", "auto-retry-me");
		System.setProperty("skw.ws.auto.retry.wait", "10");
		CookieHandler.setDefault(new CookieManager());
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(0);
		server.addConnector(connector);
		ContextHandlerCollection contexts = new ContextHandlerCollection();
		contexts.addHandler(webapp("/mge", null, Resource.newResource("src/main/webapp")));
		Resource withTests = new ResourceCollection(new String[] { "src/main/webapp", "src/test/resources/webapp" });
		contexts.addHandler(webapp("/test", "/WEB-INF/test-providers.xml", withTests));
		contexts.addHandler(webapp("/noauth", "/WEB-INF/noauth-providers.xml", withTests));
		server.setHandler(contexts);
		server.start();
		port = connector.getLocalPort();
	}

	private static WebAppContext webapp(final String path, final String descriptor, Resource base) {
		WebAppContext ctx = new WebAppContext() {
			protected void startWebapp() throws Exception {
				if (descriptor != null) {
					setDisplayName(path.substring(1));
					getServletHandler().getServlet("HttpServiceBroker").setInitParameter("service-providers", descriptor);
				}
				super.startWebapp();
			}
		};
		ctx.setContextPath(path);
		ctx.setBaseResource(base);
		ctx.setParentLoaderPriority(true);
		return ctx;
	}

	/** POSTs the body (GET when null) to /<context>/service?<query>; headers go as name, value pairs. */
	public static Reply call(String context, String query, String contentType, String body, String... headers) throws Exception {
		start();
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + context + "/service?" + query).openConnection();
		for (int i = 0; i < headers.length; i += 2) {
			con.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (body != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", contentType);
			OutputStream out = con.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		Reply r = new Reply();
		r.http = con.getResponseCode();
		r.encoding = con.getHeaderField("Content-Encoding");
		InputStream in = r.http < 400 ? con.getInputStream() : con.getErrorStream();
		r.raw = in == null ? new byte[0] : IOUtils.toByteArray(in);
		r.data = "gzip".equals(r.encoding) ? IOUtils.toByteArray(new GZIPInputStream(new ByteArrayInputStream(r.raw))) : r.raw;
		String type = String.valueOf(con.getContentType());
		r.text = new String(r.data, type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8) : "ISO-8859-1");
		return r;
	}

	public static Reply xml(String context, String query, String requestBody, String... headers) throws Exception {
		return call(context, query, "text/xml; charset=UTF-8", "<serviceRequest><requestBody>" + requestBody + "</requestBody></serviceRequest>", headers);
	}

	public static Reply json(String context, String query, String requestBody, String... headers) throws Exception {
		return call(context, "outputType=json&" + query, "application/json", "{\"requestBody\":" + requestBody + "}", headers);
	}

	public static final class Reply {
		public int http;
		public String encoding;
		public byte[] raw;
		public byte[] data;
		public String text;

		public boolean isJson() {
			return text.startsWith("{");
		}

		public Element xml() throws Exception {
			return new SAXBuilder().build(new ByteArrayInputStream(data)).getRootElement();
		}

		public JsonObject json() {
			return new JsonParser().parse(text).getAsJsonObject();
		}

		public String status() throws Exception {
			return isJson() ? json().get("status").getAsString() : xml().getAttributeValue("status");
		}

		/** statusMessage: plain in JSON, Base64 of ISO-8859-1 in XML. */
		public String message() throws Exception {
			if (isJson()) {
				return json().has("statusMessage") ? json().get("statusMessage").getAsString() : null;
			}
			String b64 = xml().getChildText("statusMessage");
			return b64 == null ? null : new String(Base64.getDecoder().decode(b64), "ISO-8859-1");
		}

		public Element body() throws Exception {
			return xml().getChild("responseBody");
		}
	}
}
