/*
 * Declares, without implementing, the operations a server-communication object offers: many
 * boolean status probes, getters for its id, address, version, timestamps and licence collections,
 * two init forms plus stop, notifications about opened and closed resources and ended sessions,
 * and debug and log sinks. Only signatures are shown, so call order and threading rest with the
 * implementing class; init, stop, checkValidity and the resource and session callbacks all declare
 * a checked Exception.
 */
package br.com.meldaria.sasserver;

import br.com.meldaria.sascomm.SASComm;

import console.ServerInfo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract interface ISasServerComm
{
  public abstract String getId();

  public abstract String getCurrentAddress();

  public abstract boolean isSASDesatualizado();

  public abstract boolean validaLicencaEmpresa();

  public abstract boolean isInoperante();

  public abstract String getElapsedTime();

  public abstract boolean isConnectionOK();

  public abstract boolean isActive();

  public abstract void setSASLicenseUpdatedListener(SASComm.SASLicenseUpdatedListener paramSASLicenseUpdatedListener);

  public abstract boolean isDesconhecido();

  public abstract boolean forceUpdate();

  public abstract boolean isOperational();

  public abstract boolean isHubConnection();

  public abstract void stop()
    throws Exception;

  public abstract boolean isControlledByProcedures();

  /**
   * Takes two strings and answers with a boolean, but may also throw instead of answering.
   */
  public abstract boolean checkValidity(String paramString1, String paramString2) throws Exception;

  public abstract void init()
    throws Exception;

  public abstract boolean isNoConnection();

  public abstract Timestamp getDtInclusao();

  public abstract String getSasVersion();

  public abstract Set<BigDecimal> getLicensedCnpjCpf();

  public abstract List<Integer> getProcedures();

  /**
   * Second init form, taking a SASComm.SASAddressesResolver; the no-argument form takes none.
   */
  public abstract void init(SASComm.SASAddressesResolver paramSASAddressesResolver)
    throws Exception;

  public abstract Integer getStatus();

  public abstract boolean isInadimplente();

  public abstract Integer getDias();

  /**
   * Reports its outcome as a SASComm.Result pairing a Boolean with a String, the only method here
   * that returns that type.
   */
  public abstract SASComm.Result<Boolean , String> saveId(String id);

  public abstract void setSkwVersion(String paramString);

  public abstract void checkInitialization();
  
  public abstract Map<String , Date> getExpireDates();
  
  public abstract SASComm.PatternInfo getPatternInfo();

  public abstract ServerInfo getServerInfo();

  public abstract long getQtdRegisteredModules();

  public abstract Map<String , Object> getLicensedProducts();
  
  /**
   * Six unnamed positional strings; their meaning and order are fixed only by implementations.
   */
  public abstract void resourceOpened(String paramString1, String paramString2, String paramString3, String paramString4, String paramString5, String paramString6)
	      throws Exception;
	  
  public abstract void sessionTerminated(String paramString)
	      throws Exception;

  public abstract boolean isBlocked();

  public abstract void debug(String paramString);

  public abstract void debug(String pass, Exception paramException);

  public abstract void debug(Exception paramException);

  public abstract void log(String paramString);
  
  public abstract void resourceClosed(String contextId, String cookie) throws Exception;

  /**
   * Overload of sessionTerminated with an extra boolean flag beside the one-argument form.
   */
  public abstract void sessionTerminated(String cookie, boolean bind) throws Exception;

  public abstract Map<Integer,Integer>  getLicensesByResource();
  
  /**
   * Single-resource form of the map-returning overload; the boxed Integer return can be null.
   */
  public abstract Integer getLicensesByResource(Integer resource);
  
  public abstract Integer getContractVersion();

}
