/*
 * Stand-in for the EJB container that serves the "modelcore" session facades: the home
 * interface of one session facade, bound in JNDI by the container.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface MGEFrontFacadeHome extends EJBHome {
	/**
	 * Logs the user in; the password is checked only when validate is true.
	 */
	MGEFrontFacade create(String user, String password, String host, String ip, boolean validate, String userAgent)
			throws CreateException, RemoteException;
}
