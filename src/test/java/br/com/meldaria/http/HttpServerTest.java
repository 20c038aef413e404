package br.com.meldaria.http;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A real HttpServer on a free loopback port, serving a temporary folder through HttpFilesystem. */
class HttpServerTest {

	@TempDir
	static Path dir;
	static HttpServer server;
	static int port;

	@BeforeAll
	static void start() throws Exception {
		Path root = Files.createDirectories(dir.resolve("root"));
		Files.write(root.resolve("index.html"), "<p>oi</p>".getBytes());
		Files.write(root.resolve("page.htm"), "<p>htm</p>".getBytes());
		Files.createDirectories(root.resolve("v1.2"));
		Files.write(root.resolve("v1.2/a.html"), "<p>v</p>".getBytes());
		Files.write(dir.resolve("outside.html"), "secret".getBytes());
		Files.createDirectories(dir.resolve("root2"));
		Files.write(dir.resolve("root2/b.html"), "secret".getBytes());
		try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		server = new HttpServer(port);
		HttpFilesystem fs = new HttpFilesystem(root.toString());
		server.addListener(".html", fs);
		server.addListener(".htm", fs);
		server.addListener(".do", (req, resp) -> {
			FileItem f = req.getFileItem("f");
			Integer visits = (Integer) req.getSession().getAttribute("visits");
			req.getSession().setAttribute("visits", visits == null ? 1 : visits + 1);
			resp.write("a=" + req.getParameter("a") + ";b=" + req.getParameter("b") + ";sess=" + req.getSession().getId()
					+ ";file=" + (f == null ? null : f.getName() + ":" + f.getString()) + ";files=" + req.getFiles().size() + ";visits=" + req.getSession().getAttribute("visits"));
		});
		server.setHtmlErrorPage("<html>sem listener</html>");
		Thread t = new Thread(server);
		t.setDaemon(true);
		t.start();
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	/** status, Set-Cookie, Content-Type, body */
	static String[] call(String method, String path, String cookie, String contentType, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setRequestMethod(method);
		if (cookie != null) c.setRequestProperty("Cookie", cookie);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		}
		int status = c.getResponseCode();
		String text;
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
			text = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
		}
		String setCookie = c.getHeaderField("Set-Cookie");
		return new String[] { String.valueOf(status), setCookie, c.getContentType(), text };
	}

	static String get(String path) throws Exception {
		String[] r = call("GET", path, null, null, null);
		return r[0] + " " + r[3];
	}

	@Test
	void servesFilesTheIconAndASessionCookie() throws Exception {
		String[] r = call("GET", "/index.html", null, null, null);
		assertEquals("200", r[0]);
		assertEquals("text/html", r[2]);
		assertEquals("<p>oi</p>", r[3]);
		assertTrue(r[1].startsWith("SNKSESSION="), r[1]);

		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/favicon.ico").openConnection();
		byte[] icon;
		try (InputStream in = c.getInputStream()) {
			icon = IOUtils.toByteArray(in);
		}
		assertEquals("image/x-ico", c.getContentType());
		try (InputStream in = HttpFileHandler.class.getResourceAsStream("/br/com/meldaria/http/resources/logoSK.ico")) {
			assertArrayEquals(IOUtils.toByteArray(in), icon);
		}
		assertEquals(0, icon[0]);
		assertEquals(1, icon[2]); // ICO type
	}

	@Test
	void listenerIsChosenByTheResourceExtension() throws Exception {
		assertEquals("200 <p>htm</p>", get("/page.htm"));
		assertEquals("200 <p>v</p>", get("/v1.2/a.html"));
		assertTrue(get("/x.do?a=1.5").startsWith("200 a=1.5;"));
		assertEquals("200 <html>sem listener</html>", get("/x.png"));
	}

	@Test
	void sessionIsKeptByCookie() throws Exception {
		String cookie = call("GET", "/x.do", null, null, null)[1].split(";")[0];
		String id = cookie.substring("SNKSESSION=".length());
		String[] again = call("GET", "/x.do", "other=1; " + cookie, null, null);
		assertNull(again[1]);
		assertTrue(again[3].contains(";sess=" + id + ";"), again[3]);
		assertTrue(again[3].endsWith(";visits=2"), again[3]);

		String[] unknown = call("GET", "/x.do", "SNKSESSION=nao-existe", null, null);
		assertNotNull(unknown[1]);
		assertFalse(unknown[3].contains("nao-existe"));
	}

	@Test
	void getPostAndMultipartParametersReachTheListener() throws Exception {
		assertTrue(get("/x.do?a=1&b=%C3%A9%20x").startsWith("200 a=1;b=é x;"));
		// Encoded separators stay inside their value.
		assertTrue(get("/x.do?a=1%262&b=x%3Dy").startsWith("200 a=1&2;b=x=y;"));

		String[] post = call("POST", "/x.do?b=q", null, "application/x-www-form-urlencoded",
				"a=x+y%21".getBytes());
		assertTrue(post[3].startsWith("a=x y!;b=q;"), post[3]);
		post = call("POST", "/x.do", null, "application/x-www-form-urlencoded", "a=x%26b%3Dy".getBytes());
		assertTrue(post[3].startsWith("a=x&b=y;b=null;"), post[3]);

		String multipart = "--XyZ\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\nmulti\r\n"
				+ "--XyZ\r\nContent-Disposition: form-data; name=\"f\"; filename=\"up.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\nconteudo\r\n--XyZ--\r\n";
		String[] mp = call("POST", "/x.do", null, "multipart/form-data; boundary=XyZ",
				multipart.getBytes(StandardCharsets.ISO_8859_1));
		assertTrue(mp[3].startsWith("a=multi;b=null;"), mp[3]);
		assertTrue(mp[3].contains(";file=up.txt:conteudo;files=1;"), mp[3]);
	}

	@Test
	void filesOutsideTheDocumentRootAreRefused() throws Exception {
		String[] missing = call("GET", "/nada.html", null, null, null);
		assertEquals("404", missing[0]);
		assertTrue(missing[3].contains("nada.html não encontrado"), missing[3]);

		assertEquals("403 <html><body><h1>Acesso negado</h1></body></html>", get("/../outside.html"));
		assertTrue(get("/v1.2/../../outside.html").startsWith("403 "));
		assertTrue(get("/%2e%2e/outside.html").startsWith("403 "));
		assertTrue(get("/../root2/b.html").startsWith("403 "));
	}
}
