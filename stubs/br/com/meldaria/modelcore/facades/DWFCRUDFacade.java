/*
 * Stand-in for the EJB container that serves the "modelcore" session facades: the remote
 * interface of one session facade, with only the members this project calls.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.EJBObject;

public interface DWFCRUDFacade extends EJBObject {
}
