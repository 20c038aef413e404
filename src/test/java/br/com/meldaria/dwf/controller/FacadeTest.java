package br.com.meldaria.dwf.controller;

import static org.junit.jupiter.api.Assertions.*;

import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.modelcore.facades.DWFCRUDFacade;
import br.com.meldaria.modelcore.facades.DWFFacade;
import br.com.meldaria.modelcore.facades.DWFFilterFacade;
import br.com.meldaria.modelcore.facades.DWFTableDSFacade;
import br.com.meldaria.modelcore.facades.DWFUtilsFacade;
import br.com.meldaria.modelcore.facades.MGEFrontFacade;
import br.com.meldaria.modelcore.facades.MGEReportFacade;
import br.com.meldaria.modelcore.facades.MGEUtilsFacade;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FacadeTest {

	/** The container's homes, bound in the in-memory JNDI that ServiceLocator looks them up in. */
	@BeforeAll
	static void deployContainer() throws Exception {
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.MemoryContextFactory");
		System.setProperty("org.osjava.sj.jndi.shared", "true");
		InitialContext jndi = new InitialContext();
		for (Map.Entry<String, Object> name : EJBContainerStandIn.NAMES.entrySet())
			jndi.bind(name.getKey(), name.getValue());
	}

	@BeforeEach
	void clearCalls() {
		EJBContainerStandIn.CALLS.clear();
	}

	/** A new HTTP session, bound to this thread through a request. */
	static HttpSession newBoundSession() {
		Map<String, Object> attributes = new HashMap<>();
		HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class[] { HttpSession.class },
				(p, m, args) -> m.getName().equals("getAttribute") ? attributes.get(args[0])
						: m.getName().equals("setAttribute") ? attributes.put((String) args[0], args[1]) : null);
		ThreadLocalWrapper.setRequest((HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, (p, m, args) -> m.getName().equals("getSession") ? session : null));
		return session;
	}

	static void assertCreatedOnce(Class<?> type, Callable<?> getter) throws Exception {
		int before = EJBContainerStandIn.CREATED.size();
		Object first = getter.call();
		assertTrue(type.isInstance(first), type.getSimpleName());
		assertSame(first, getter.call(), type.getSimpleName());
		assertEquals(before + 1, EJBContainerStandIn.CREATED.size(), type.getSimpleName());
	}

	@Test
	void facadesAreCreatedOncePerSessionAndReleased() throws Exception {
		HttpSession session = newBoundSession();
		session.setAttribute("userAgent", "JUnit");
		MGEFrontFacade front = Facade.initMgeFrontFacade("ana", "pw", "host1", "127.0.0.1");
		assertSame(front, Facade.getMgeFrontFacade(session));
		assertTrue(EJBContainerStandIn.CALLS.contains("MGEFrontFacadeHome.create[ana, pw, host1, 127.0.0.1, true, JUnit]"));
		assertTrue(EJBContainerStandIn.CALLS.contains("MGEFrontFacade.setDadosUltimoAcesso[ana, pw]"));

		assertCreatedOnce(DWFCRUDFacade.class, () -> Facade.getCrudEntityFacade(session));
		assertCreatedOnce(DWFFacade.class, () -> Facade.getTelaFacade(session));
		assertCreatedOnce(DWFFilterFacade.class, () -> Facade.getFiltroTelaFacade(session));
		assertCreatedOnce(MGEReportFacade.class, () -> Facade.getMGEReportFacade());
		assertCreatedOnce(DWFUtilsFacade.class, () -> Facade.getMDFacade(session));
		assertCreatedOnce(DWFUtilsFacade.class, () -> Facade.getUtilsFacade());
		assertCreatedOnce(DWFTableDSFacade.class, () -> Facade.getDynamicTableDSFacade(session));
		assertTrue(Facade.getMGEUtilsFacade() instanceof MGEUtilsFacade);

		Facade.releaseFacade();
		assertTrue(EJBContainerStandIn.CALLS.contains("MGEFrontFacade.remove"));
	}

	@Test
	void sessionCacheRules() throws Exception {
		HttpSession first = newBoundSession();
		assertFalse(Facade.testInitCrudFacade());
		assertThrows(Exception.class, () -> Facade.getCrudEntityFacade(first));
		Facade.initMgeFrontFacade("ana", "pw", "host1", "127.0.0.1", false);
		assertTrue(EJBContainerStandIn.CALLS.contains("MGEFrontFacadeHome.create[ana, pw, host1, 127.0.0.1, false, null]"));
		assertTrue(Facade.testInitCrudFacade());
		DWFCRUDFacade firstCrud = Facade.getCrudEntityFacade(first);

		HttpSession second = newBoundSession();
		assertFalse(Facade.testInitCrudFacade());
		Facade.initMgeFrontFacade("bia", "pw", "host2", "127.0.0.1");
		assertNotSame(firstCrud, Facade.getCrudEntityFacade(second));
		assertSame(firstCrud, Facade.getCrudEntityFacade(first));

		assertNotSame(Facade.getMDFacade(second), Facade.getUtilsFacade());
		assertNotSame(Facade.getMGEUtilsFacade(), Facade.getMGEUtilsFacade());
	}
}
