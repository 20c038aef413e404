package br.com.meldaria.dwf.controller.util;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;

class ThreadLocalWrapperTest {

	static <T> T fake(Class<T> type, Object session) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type },
				(p, m, args) -> m.getName().equals("getSession") ? session : null));
	}

	@Test
	void valuesBelongToTheThreadThatSetThem() throws Exception {
		HttpSession session = fake(HttpSession.class, null);
		HttpServletRequest request = fake(HttpServletRequest.class, session);
		HttpServletResponse response = fake(HttpServletResponse.class, null);
		ServletContext servlet = fake(ServletContext.class, null);
		ThreadLocalWrapper.setRequest(request);
		ThreadLocalWrapper.setResponse(response);
		ThreadLocalWrapper.setServletContext(servlet);
		ThreadLocalWrapper.set("user", "ana");

		assertSame(request, ThreadLocalWrapper.getRequest());
		assertSame(session, ThreadLocalWrapper.getSession());
		assertSame(response, ThreadLocalWrapper.getResponse());
		assertSame(servlet, ThreadLocalWrapper.getServlet());
		assertEquals("ana", ThreadLocalWrapper.get("user"));

		AtomicReference<Object[]> seen = new AtomicReference<>();
		Thread other = new Thread(() -> seen.set(new Object[] { ThreadLocalWrapper.get("user"), ThreadLocalWrapper.getRequest() }));
		other.start();
		other.join();
		assertArrayEquals(new Object[] { null, null }, seen.get());
	}
}
