package br.com.meldaria.dwf.controller;

import br.com.meldaria.modelcore.facades.DWFTableDSFacadeHome;
import br.com.meldaria.modelcore.facades.DWFUtilsFacadeHome;
import br.com.meldaria.modelcore.facades.MGEFrontFacadeHome;
import br.com.meldaria.modelcore.facades.MGEUtilsFacadeHome;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBObject;

/**
 * Test stand-in for the EJB container that serves the modelcore session facades. Every create() on
 * a home, and every facade asked of a front bean, is a new bean; calls are recorded.
 */
public class EJBContainerStandIn {
	/** The homes, by their JNDI names. */
	static final Map<String, Object> NAMES = new HashMap<>();
	/** Beans created, in order. */
	static final List<Object> CREATED = new ArrayList<>();
	/** Calls made on beans and homes, as "Type.method[args]". */
	static final List<String> CALLS = new ArrayList<>();

	static {
		NAMES.put("mge/modelcore/ejb/session/MGEFrontFacade", home(MGEFrontFacadeHome.class));
		NAMES.put("mge/modelcore/ejb/session/DWFUtilsFacade", home(DWFUtilsFacadeHome.class));
		NAMES.put("mge/modelcore/ejb/session/DynTableDSFacade", home(DWFTableDSFacadeHome.class));
		NAMES.put("mge/servico/ejb/session/MGEUtilsFacade", home(MGEUtilsFacadeHome.class));
	}

	static Object home(Class<?> homeType) {
		return proxy(homeType, (p, m, args) -> m.getName().equals("create") ? bean(m.getReturnType()) : null);
	}

	static Object bean(Class<?> remoteType) {
		Object bean = proxy(remoteType, (p, m, args) -> {
			if (m.getName().equals("getModuleFacade"))
				return bean(((Class<?>) args[0]).getMethod("create").getReturnType());
			return EJBObject.class.isAssignableFrom(m.getReturnType()) ? bean(m.getReturnType()) : null;
		});
		CREATED.add(bean);
		return bean;
	}

	interface Handler {
		Object invoke(Object proxy, Method m, Object[] args) throws Exception;
	}

	private static Object proxy(Class<?> type, Handler handler) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, (p, m, args) -> {
			if (m.getDeclaringClass() == Object.class)
				return m.getName().equals("equals") ? p == args[0] : m.getName().equals("hashCode") ? System.identityHashCode(p) : type.getSimpleName();
			CALLS.add(type.getSimpleName() + "." + m.getName() + (args == null ? "" : Arrays.toString(args)));
			return handler.invoke(p, m, args);
		});
	}
}
