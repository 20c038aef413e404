/*
 * Stand-in for the EJB container that serves the "modelcore" session facades: the home
 * interface of one session facade, bound in JNDI by the container.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface DWFUtilsFacadeHome extends EJBHome {
	DWFUtilsFacade create() throws CreateException, RemoteException;
}
