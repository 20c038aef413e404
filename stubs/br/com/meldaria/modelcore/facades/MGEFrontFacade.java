/*
 * Stand-in for the EJB container that serves the "modelcore" session facades: the remote
 * interface of one session facade, with only the members this project calls.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * The logged-in front bean; the CRUD, filter, screen and module facades come from it.
 */
public interface MGEFrontFacade extends EJBObject {
	DWFCRUDFacade getDWFCrudFacade() throws RemoteException;

	DWFFilterFacade getDWFFilterFacade() throws RemoteException;

	DWFFacade getDWFFacade() throws RemoteException;

	/**
	 * Creates the module facade served by the given home interface.
	 */
	Object getModuleFacade(Class home) throws RemoteException;

	void setDadosUltimoAcesso(String user, String password) throws RemoteException;
}
