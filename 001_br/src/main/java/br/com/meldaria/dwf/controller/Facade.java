/*
 * Hands out the remote session-bean facades that the web layer calls, and caches most of them as
 * attributes of the user's HTTP session so that each session creates them only once.
 * initMgeFrontFacade must run first for a session. It creates the front facade from the login data
 * and stores it, and the CRUD, filter, screen and report facades are then taken from that stored
 * front facade instead of being looked up directly. The methods that take no session read it from
 * ThreadLocalWrapper, so the current thread must already have its request set.
 */
package br.com.meldaria.dwf.controller;

import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.modelcore.facades.DWFCRUDFacade;
import br.com.meldaria.modelcore.facades.DWFFacade;
import br.com.meldaria.modelcore.facades.DWFFilterFacade;
import br.com.meldaria.modelcore.facades.DWFTableDSFacade;
import br.com.meldaria.modelcore.facades.DWFTableDSFacadeHome;
import br.com.meldaria.modelcore.facades.DWFUtilsFacade;
import br.com.meldaria.modelcore.facades.DWFUtilsFacadeHome;
import br.com.meldaria.modelcore.facades.MGEFrontFacade;
import br.com.meldaria.modelcore.facades.MGEFrontFacadeHome;
import br.com.meldaria.modelcore.facades.MGEReportFacade;
import br.com.meldaria.modelcore.facades.MGEReportFacadeHome;
import br.com.meldaria.modelcore.facades.MGEUtilsFacade;
import br.com.meldaria.modelcore.facades.MGEUtilsFacadeHome;

import com.meldaria.util.ServiceLocator;

import javax.ejb.EJBObject;
import javax.servlet.http.HttpSession;

public class Facade {
	
	/**
	 * Session attribute names under which the facades are cached; each cached getter reads and
	 * writes only its own key.
	 */
	public static final String MANUTENCAO_FACADE_SESSION = "manutencaoFacade";
	public static final String UTILS_FACADE_SESSION = "UtilsFacade";
	public static final String TELA_FACADE_SESSION = "telaFacade";
	public static final String CRUD_FACADE_SESSION = "CRUDFacade";
	public static final String MGE_FRONT_FACADE_SESSION = "MGEFrontFacade";
	public static final String MD_FACADE_SESSION = "MDFacade";
	public static final String FILTRO_TELA_FACADE_SESSION = "FiltroTelaFacade";
	public static final String DYNAMIC_TABLE_FACADE = "DynamicTalbeDSFacade";
	public static final String MGE_REPORT_FACADE = "MGEReportFacade";
	public static final String MGE_UTILS_FACADE = "MGEUtilsFacade";
		
	/**
	 * Lazy per-session lookup: the first call fetches the CRUD facade from the front facade and
	 * caches it, and later calls return the cached one. The cache uses the given session, but
	 * initCRUDE reads the front facade from the thread's session, so both must be the same
	 * session.
	 */
	public static DWFCRUDFacade getCrudEntityFacade(HttpSession session) throws Exception {
		
		DWFCRUDFacade facade = (DWFCRUDFacade) session.getAttribute(CRUD_FACADE_SESSION);
		if (facade == null) {
			facade = initCRUDE();
			session.setAttribute(CRUD_FACADE_SESSION, facade);
		}

		return facade;
	}

	/**
	 * Uses the same lazy caching, but the bean is created straight from its JNDI home, so it does
	 * not need the front facade to exist.
	 */
	public static DWFTableDSFacade getDynamicTableDSFacade(HttpSession session) throws Exception {

	DWFTableDSFacade facade = (DWFTableDSFacade) session.getAttribute(DYNAMIC_TABLE_FACADE);
	if (facade == null) {
		facade = initDynamicTableDSFacade();
		session.setAttribute(DYNAMIC_TABLE_FACADE, facade);
	}

		return facade;
	}

	public static DWFFilterFacade getFiltroTelaFacade(HttpSession session) throws Exception {
		
		DWFFilterFacade facade = (DWFFilterFacade) session.getAttribute(FILTRO_TELA_FACADE_SESSION);

		if (facade == null) {
			facade = initFiltroTelaFacade();
			session.setAttribute(FILTRO_TELA_FACADE_SESSION, facade);
		}

		return facade;
	}

	/**
	 * Builds the same bean type from the same JNDI name as getUtilsFacade, but keeps a separate
	 * instance under MD_FACADE_SESSION.
	 */
	public static DWFUtilsFacade getMDFacade(HttpSession session) throws Exception {

		DWFUtilsFacade facade = (DWFUtilsFacade) session.getAttribute(MD_FACADE_SESSION);

		if (facade == null) {
			facade = initMDFacade();
			session.setAttribute(MD_FACADE_SESSION, facade);
		}

		return facade;

	}

	/**
	 * Overload that takes the session from the current thread's request.
	 */
	public static MGEReportFacade getMGEReportFacade() throws Exception {
		return getMGEReportFacade(ThreadLocalWrapper.getSession());
	}

	public static MGEReportFacade getMGEReportFacade(HttpSession session) throws Exception {

		MGEReportFacade facade = (MGEReportFacade) session.getAttribute(MGE_REPORT_FACADE);

		if (facade == null) {

			facade = initMGEReportFacade();

			session.setAttribute(MGE_REPORT_FACADE, facade);

		}

		return facade;

	}

	/**
	 * Not cached: every call looks up the home and creates a new bean.
	 */
	public static MGEUtilsFacade getMGEUtilsFacade() throws Exception {
		MGEUtilsFacadeHome mdHome = (MGEUtilsFacadeHome)ServiceLocator.getHome("mge/servico/ejb/session/MGEUtilsFacade", MGEUtilsFacadeHome.class);
		MGEUtilsFacade facade = mdHome.create();

		return facade;
	}

	/**
	 * Never creates the front facade. It exists only after initMgeFrontFacade has stored it under
	 * this key; otherwise the call throws.
	 */
	public static MGEFrontFacade getMgeFrontFacade(HttpSession session) throws Exception{
		
		MGEFrontFacade facade = (MGEFrontFacade) session.getAttribute(MGE_FRONT_FACADE_SESSION);
		if (facade == null){
			throw new Exception("Facade n\u00e3o iniciado.");
		}

		return facade;
	}

	public static MGEFrontFacade getMgeFrontFacade() throws Exception{
		return getMgeFrontFacade(ThreadLocalWrapper.getSession());
	}

	public static DWFFacade getTelaFacade(HttpSession session) throws Exception {

		DWFFacade telaFacade = (DWFFacade) session.getAttribute(TELA_FACADE_SESSION);
		if (telaFacade == null) {
			telaFacade = initTelaFacade();
			session.setAttribute(TELA_FACADE_SESSION, telaFacade);
		}

		return telaFacade;

	}

	/**
	 * Takes no session parameter and always uses the current thread's session.
	 */
	public static DWFUtilsFacade getUtilsFacade() throws Exception {

		HttpSession session = ThreadLocalWrapper.getSession();
		DWFUtilsFacade facade = (DWFUtilsFacade) session.getAttribute(UTILS_FACADE_SESSION);
		if (facade == null) {

			facade = initUtilsFacade();
			session.setAttribute(UTILS_FACADE_SESSION, facade);

		}

		return facade;
	}

	/**
	 * Needs a front facade already in the thread's session; otherwise the exception from
	 * getMgeFrontFacade propagates.
	 */
	public static DWFCRUDFacade initCRUDE() throws Exception {
		DWFCRUDFacade facade = (DWFCRUDFacade) Facade.getMgeFrontFacade().getDWFCrudFacade();
		return facade;
	}

	public static DWFTableDSFacade initDynamicTableDSFacade() throws Exception {
		DWFTableDSFacadeHome mdHome = (DWFTableDSFacadeHome) ServiceLocator.getHome("mge/modelcore/ejb/session/DynTableDSFacade", DWFTableDSFacadeHome.class);
		DWFTableDSFacade facade = mdHome.create();
		return facade;
	}

	public static DWFFilterFacade initFiltroTelaFacade() throws Exception {
		DWFFilterFacade facade = (DWFFilterFacade) Facade.getMgeFrontFacade().getDWFFilterFacade();
		return facade;
	}

	public static DWFUtilsFacade initMDFacade() throws Exception {
		DWFUtilsFacadeHome mdHome = (DWFUtilsFacadeHome) ServiceLocator.getHome("mge/modelcore/ejb/session/DWFUtilsFacade", DWFUtilsFacadeHome.class);
		DWFUtilsFacade facade = mdHome.create();
		return facade;
	}

	public static MGEReportFacade initMGEReportFacade() throws Exception {

		MGEReportFacade facade = (MGEReportFacade) Facade.getMgeFrontFacade().getModuleFacade(MGEReportFacadeHome.class);

		return facade;

	}

	/**
	 * Overload that always validates the password.
	 */
	public static MGEFrontFacade initMgeFrontFacade(String user, String sen, String hostName, String ip) throws Exception {

		return initMgeFrontFacade(user, sen, hostName, ip, true);
	}
	
	/**
	 * Creates the front facade with the login data and the session's userAgent, and records the
	 * last access. It then stores the facade under the key that getMgeFrontFacade reads, which
	 * makes the other getters usable for this session.
	 */
	public static MGEFrontFacade initMgeFrontFacade(String user,String sen, String host, String ip,boolean validarSenha) throws Exception {
		MGEFrontFacadeHome home = null;
		home = ((MGEFrontFacadeHome) ServiceLocator.getHome("mge/modelcore/ejb/session/MGEFrontFacade", MGEFrontFacadeHome.class));

		// If userAgent was never set as an attribute, getAttribute yields null and null is passed
		// to create.
		String userAgent = (String) ThreadLocalWrapper.getSession().getAttribute("userAgent");
		MGEFrontFacade facade = home.create(user, sen, host, ip, validarSenha, userAgent);
		facade.setDadosUltimoAcesso(user, sen);
		ThreadLocalWrapper.getSession().setAttribute("MGEFrontFacade", facade);

		return facade;
	}

	public static DWFFacade initTelaFacade() throws Exception {

		DWFFacade facade = (DWFFacade) Facade.getMgeFrontFacade().getDWFFacade();
		return facade;

	}

	public static DWFUtilsFacade initUtilsFacade() throws Exception {
		DWFUtilsFacadeHome mdHome = (DWFUtilsFacadeHome) ServiceLocator.getHome("mge/modelcore/ejb/session/DWFUtilsFacade", DWFUtilsFacadeHome.class);
		DWFUtilsFacade facade = mdHome.create();
		return facade;
	}

	/**
	 * Removes the front facade of the thread's session. Any exception is ignored, including the
	 * one thrown when none was initialized.
	 */
	public static void releaseFacade() {
		try {
			MGEFrontFacade facade = Facade.getMgeFrontFacade();
			if (facade != null)
				facade.remove();
		} catch (Exception e) {
		}
	}

	/**
	 * Ignores a null argument and any exception thrown by remove.
	 */
	public static void removeEJB(EJBObject o) {
		try {
			if (o != null)
				o.remove();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns true if getMgeFrontFacade succeeds and false on any exception, including when no
	 * request is set on the thread.
	 */
	public static boolean testInitCrudFacade() {
		try {
			Facade.getMgeFrontFacade();
			return true;
		} catch (Exception e) {
		}
		return false;
	}


}
