/*
 * Static licensing facade that forwards each query to the registered ISasServerComm instance and,
 * when none is registered, answers from waitImpl (and, for a few calls, from the SasClient built
 * by init(String)). Forwarded answers are also handed to waitImpl.put under a key produced by d.
 * init(resolver) registers a SASComm3Impl through registerInstance, while init(String) or init()
 * only builds a SasClient and sets v4. registerInstance stops any previous instance, initialises
 * the new one, may move an identifier from SAS3SimpleConnect into it, and broadcasts a message.
 * unRegisterInstance stops the instance, nulls it, clears waitImpl and broadcasts again.
 */
package br.com.meldaria.sascomm;

import br.com.meldaria.sascomm.utils.StringUtils;
import br.com.meldaria.sasserver.ISasServerComm;

import com.meldaria.util.message.Message;
import com.meldaria.util.message.MessageBroadcaster;

import console.ServerInfo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SASComm
{
  private static Logger logger = Logger.getLogger(SASComm.class.getName());
  /**
   * Assigned from v4 at the end of every registerInstance call; while true, registerInstance skips
   * the identifier migration, and alredyRegisteredBefore reports it.
   */
  private static boolean alreadyRegistered = false;
  /**
   * True after init(String) succeeds and false after init(resolver); registerInstance reads it to
   * decide both the migration and the new value of alreadyRegistered.
   */
  private static boolean v4 = false;
  /**
   * Answers every query while instance is null and receives each answer of a registered instance
   * through put; registerInstance passes each new instance to its execute and unRegisterInstance
   * clears it.
   */
  private static SASCommWaitImpl waitImpl = new SASCommWaitImpl();
  /**
   * Assigned only in init(String); the facade consults it only while instance is null, in getId,
   * getPatternInfo, getLicensedCnpjCpf, getLicensedProducts and saveId.
   */
  private static SasClient sasClient = null;
  /**
   * When non-null, every forwarding method calls this object instead of waitImpl; isInitiated
   * reports whether it is set.
   */
  private static ISasServerComm instance = null;
  
  /**
   * Evaluated once during class initialisation, so d derives it from the SASComm class name and
   * the static initialiser's method name.
   */
  public static final String SAS_REQUIRED_VERSION = SASCommGeneralException.d("");
  
  /**
   * Supplies the server addresses; init(resolver) hands it to the new instance's init, and resolve
   * may throw any exception.
   */
  public static interface SASAddressesResolver
  {
    public abstract Collection<SASComm.SASAddress> resolve()
      throws Exception;
  }
  
  /**
   * Mutable host and port pair returned by an address resolver; the setters allow it to be changed
   * after construction.
   */
  public static class SASAddress
  {
    private String ip;
    private int port;
    
    public void setIp(String ip)
    {
      this.ip = ip;
    }
    
    public String getIp()
    {
      return this.ip;
    }
    
    public SASAddress(String ip, int port)
    {
      this.ip = ip;
      this.port = port;
    }
    
    public int getPort()
    {
      return this.port;
    }
    
    public void setPort(int port)
    {
      this.port = port;
    }
  }
  
  /**
   * Generic key/value holder, used by saveId as Result<Boolean, String>; both fields stay null
   * until their setters run.
   */
  public static class Result<T, E>
  {
    private T chave;
    private E valor;
    
    public void setChave(T chave)
    {
      this.chave = chave;
    }
    
    public E getValor()
    {
      return this.valor;
    }
    
    public void setValor(E valor)
    {
      this.valor = valor;
    }
    
    public T getChave()
    {
      return this.chave;
    }
  }
  
  /**
   * Pattern shared by most queries below: with no instance the value comes straight from waitImpl;
   * otherwise the instance answers and that answer is stored with waitImpl.put before being
   * returned.
   */
  public static boolean isBlocked()
  {
    if (instance == null) {
      return waitImpl.isBlocked();
    }
    boolean isBlocked = instance.isBlocked();
    waitImpl.put(SASCommGeneralException.d(""), isBlocked);
    return isBlocked;
  }
  
  /**
   * Without an instance, the SasClient from init(String) answers first; a NotLicensedException
   * from it falls back to waitImpl, and nothing on this path is passed to put.
   */
  public static String getId()
  {
    if (instance == null) {
      try
      {
        if (sasClient != null) {
          return sasClient.getId();
        }
        return waitImpl.getId();
      }
      catch (NotLicensedException e)
      {
        return waitImpl.getId();
      }
    }
    String id = instance.getId();
    waitImpl.put(SASCommGeneralException.d(""), id);
    return id;
  }
  
  /**
   * Same fallback order as getId: SasClient first, then waitImpl if no client exists or the client
   * throws NotLicensedException.
   */
  public static SASComm.PatternInfo getPatternInfo()
  {
    if (instance == null) {
      try
      {
        if (sasClient != null) {
          return sasClient.getPatternInfo();
        }
        return waitImpl.getPatternInfo();
      }
      catch (NotLicensedException e)
      {
        return waitImpl.getPatternInfo();
      }
    }
    SASComm.PatternInfo id = instance.getPatternInfo();
    waitImpl.put(SASCommGeneralException.d(""), id);
    return id;
  }
  
  public static Timestamp getDtInclusao()
  {
    if (instance == null) {
      return waitImpl.getDtInclusao();
    }
    Timestamp timestamp = instance.getDtInclusao();
    waitImpl.put(SASCommGeneralException.d(""), timestamp);
    return timestamp;
  }
  
  public static ServerInfo getServerInfo()
  {
    if (instance == null) {
      return waitImpl.getServerInfo();
    }
    ServerInfo serverInfo = instance.getServerInfo();
    waitImpl.put(SASCommGeneralException.d(""), serverInfo);
    return serverInfo;
  }
  
  public static Integer getStatus()
  {
    if (instance == null) {
      return waitImpl.getStatus();
    }
    Integer status = instance.getStatus();
    waitImpl.put(SASCommGeneralException.d(""), status);
    return status;
  }
  
  public static long getQtdRegisteredModules()
  {
    if (instance == null) {
      return waitImpl.getQtdRegisteredModules();
    }
    long qtdRegisteredModules = instance.getQtdRegisteredModules();
    waitImpl.put(SASCommGeneralException.d(""), Long.valueOf(qtdRegisteredModules));
    return qtdRegisteredModules;
  }
  
  /**
   * A null id falls back to a system property, and with neither present init fails. An id holding
   * the marker is cut to end one character before it, and a marker at index 0 makes substring
   * throw StringIndexOutOfBoundsException. The separator and id.hashCode() are then appended; for
   * "abc" without a marker the suffix is 96354.
   */
  private static String buildId(String id)
  {
    if (id == null) {
      id = System.getProperty(SASCommGeneralException.d(""));
    }
    if (id == null) {
      throw new IllegalStateException(SASCommGeneralException.d(""));
    }
    if (id.contains(SASCommGeneralException.d(""))) {
      id = id.substring(0, id.indexOf(SASCommGeneralException.d("")) - 1);
    }
    return id + SASCommGeneralException.d("") + id.hashCode();
  }
  
  public static boolean isConnectionOK()
  {
    if (instance == null) {
      return waitImpl.isConnectionOK();
    }
    boolean connectionOK = instance.isConnectionOK();
    waitImpl.put(SASCommGeneralException.d(""), connectionOK);
    return connectionOK;
  }
  
  public static boolean isInoperante()
  {
    if (instance == null) {
      return waitImpl.isInoperante();
    }
    boolean isInoperante = instance.isInoperante();
    waitImpl.put(SASCommGeneralException.d(""), isInoperante);
    return isInoperante;
  }
  
  public static Integer getContractVersion()
  {
    if (instance == null) {
      return waitImpl.getContractVersion();
    }
    Integer version = instance.getContractVersion();
    waitImpl.put(SASCommGeneralException.d(""), version);
    return version;
  }
  
  /**
   * Builds the id first, so an IllegalStateException or a failing SasClient constructor leaves
   * sasClient and v4 unchanged. No instance is registered here, so queries keep going to the
   * client and waitImpl.
   */
  public static synchronized void init(String executionPathId)
    throws Exception
  {
    executionPathId = buildId(executionPathId);
    sasClient = new SasClient(executionPathId);
    v4 = true;
  }
  
  /**
   * A setter: it is forwarded to whichever side is active and nothing is recorded with put.
   */
  public static void setSkwVersion(String skwVersion)
  {
    if (instance == null)
    {
      waitImpl.setSkwVersion(skwVersion);
      return;
    }
    instance.setSkwVersion(skwVersion);
  }
  
  public static boolean isDesconhecido()
  {
    if (instance == null) {
      return waitImpl.isDesconhecido();
    }
    boolean isDesconhecido = instance.isDesconhecido();
    waitImpl.put(SASCommGeneralException.d(""), isDesconhecido);
    return isDesconhecido;
  }
  
  public static boolean isInadimplente()
  {
    if (instance == null) {
      return waitImpl.isInadimplente();
    }
    boolean isInadimplente = instance.isInadimplente();
    waitImpl.put(SASCommGeneralException.d(""), isInadimplente);
    return isInadimplente;
  }
  
  public static boolean isOperational()
  {
    if (instance == null) {
      return waitImpl.isOperational();
    }
    boolean isOperational = instance.isOperational();
    waitImpl.put(SASCommGeneralException.d(""), isOperational);
    return isOperational;
  }
  
  public static boolean isSASDesatualizado()
  {
    if (instance == null) {
      return waitImpl.isSASDesatualizado();
    }
    boolean isSASDesatualizado = instance.isSASDesatualizado();
    waitImpl.put(SASCommGeneralException.d(""), isSASDesatualizado);
    return isSASDesatualizado;
  }
  
  public static String getElapsedTime()
  {
    if (instance == null) {
      return waitImpl.getElapsedTime();
    }
    String t = instance.getElapsedTime();
    waitImpl.put(SASCommGeneralException.d(""), t);
    return t;
  }
  
  /**
   * Without an instance, SasClient.saveID is preferred over waitImpl; with one, the stored key
   * includes the id, so each id gets its own entry.
   */
  public static Result<Boolean, String> saveId(String id)
  {
    if (instance == null)
    {
      if (sasClient != null) {
        return sasClient.saveID(id);
      }
      return waitImpl.saveId(id);
    }
    Result<Boolean, String> result = instance.saveId(id);
    // Concatenating id means a null id yields a key ending in "null" rather than throwing.
    waitImpl.put(SASCommGeneralException.d("") + id, result);
    return result;
  }
  
  public static void resourceClosed(String resourceId, String sessionId)
    throws Exception
  {
    if (instance == null)
    {
      waitImpl.resourceClosed(resourceId, sessionId);
      return;
    }
    instance.resourceClosed(resourceId, sessionId);
  }
  
  public static boolean forceUpdate()
  {
    if (instance == null) {
      return waitImpl.forceUpdate();
    }
    boolean forceUpdate = instance.forceUpdate();
    waitImpl.put(SASCommGeneralException.d(""), forceUpdate);
    return forceUpdate;
  }
  
  /**
   * With no instance the call is first checked by waitImpl.checkValidity, and a refusal throws
   * SASCommGeneralException; a registered instance receives the call with no pre-check here.
   */
  public static void resourceOpened(String resourceId, String sessionId, String moduleName, String idBanco, String version, String digest)
    throws Exception
  {
    if (instance == null)
    {
      if (waitImpl.checkValidity(resourceId, moduleName))
      {
        waitImpl.resourceOpened(resourceId, sessionId, moduleName, idBanco, version, digest);
        return;
      }
      throw new SASCommGeneralException(SASCommGeneralException.d(""));
    }
    instance.resourceOpened(resourceId, sessionId, moduleName, idBanco, version, digest);
  }
  
  public static boolean isInitiated()
  {
    if (instance == null) {
      return false;
    }
    return true;
  }
  
  /**
   * A failure in stop is logged at INFO and swallowed, so registerInstance and unRegisterInstance
   * always go on to replace or drop the instance.
   */
  private static void stopInstance()
  {
    if (instance != null) {
      try
      {
        instance.stop();
      }
      catch (Exception e)
      {
        logger.log(Level.INFO, SASCommGeneralException.d(""), e);
      }
    } else {
      return;
    }
  }
  
  /**
   * The client returns text that StringUtils turns into a set of BigDecimal values; a
   * NotLicensedException drops back to waitImpl.
   */
  public static Set<BigDecimal> getLicensedCnpjCpf()
  {
    if (instance == null) {
      try
      {
        if (sasClient != null) {
          return StringUtils.convertStringToSetBigDecimal(sasClient.getLicensedCnpjCpf());
        }
        return waitImpl.getLicensedCnpjCpf();
      }
      catch (NotLicensedException e)
      {
        return waitImpl.getLicensedCnpjCpf();
      }
    }
    Set<BigDecimal> cnpjcpf = instance.getLicensedCnpjCpf();
    waitImpl.put(SASCommGeneralException.d(""), cnpjcpf);
    return cnpjcpf;
  }
  
  public static boolean alredyRegisteredBefore()
  {
    return alreadyRegistered;
  }
  
  public static void sessionTerminated(String resourceId)
    throws Exception
  {
    if (instance == null)
    {
      waitImpl.sessionTerminated(resourceId);
      return;
    }
    instance.sessionTerminated(resourceId);
  }
  
  public static Map<String, Date> getExpireDates()
  {
    if (instance == null) {
      return waitImpl.getExpireDates();
    }
    Map<String, Date> map = instance.getExpireDates();
    waitImpl.put(SASCommGeneralException.d(""), map);
    return map;
  }
  
  public static void debug(Exception e)
  {
    if (instance == null)
    {
      waitImpl.debug(e);
      return;
    }
    instance.debug(e);
  }
  
  public static boolean isControlledByProcedures()
  {
    if (instance == null) {
      return waitImpl.isControlledByProcedures();
    }
    boolean isControlledByProcedures = instance.isControlledByProcedures();
    waitImpl.put(SASCommGeneralException.d(""), isControlledByProcedures);
    return isControlledByProcedures;
  }
  
  public static boolean isActive()
  {
    if (instance == null) {
      return waitImpl.isActive();
    }
    boolean isActive = instance.isActive();
    waitImpl.put(SASCommGeneralException.d(""), isActive);
    return isActive;
  }
  
  public static List<Integer> getProcedures()
  {
    if (instance == null) {
      return waitImpl.getProcedures();
    }
    List<Integer> procedures = instance.getProcedures();
    waitImpl.put(SASCommGeneralException.d(""), procedures);
    return procedures;
  }
  
  public static String getCurrentAddress()
  {
    if (instance == null) {
      return waitImpl.getCurrentAddress();
    }
    String currentAddress = instance.getCurrentAddress();
    waitImpl.put(SASCommGeneralException.d(""), currentAddress);
    return currentAddress;
  }
  
  /**
   * Overload carrying a force flag; it is routed like the single-argument form and nothing is
   * recorded.
   */
  public static void sessionTerminated(String resourceId, boolean force)
    throws Exception
  {
    if (instance == null)
    {
      waitImpl.sessionTerminated(resourceId, force);
      return;
    }
    instance.sessionTerminated(resourceId, force);
  }
  
  public static boolean isHubConnection()
  {
    if (instance == null) {
      return waitImpl.isHubConnection();
    }
    boolean isHubConnection = instance.isHubConnection();
    waitImpl.put(SASCommGeneralException.d(""), isHubConnection);
    return isHubConnection;
  }
  
  /**
   * registerInstance runs before v4 is reset, so its migration check and its assignment to
   * alreadyRegistered see the previous mode: after an earlier init(String) that flag becomes true.
   * instance.init(resolver) then runs after the no-argument init performed inside
   * registerInstance.
   */
  public static synchronized void init(SASComm.SASAddressesResolver resolver)
    throws Exception
  {
    registerInstance(new SASComm3Impl());
    v4 = false;
    instance.init(resolver);
  }
  
  public static Map<Integer, Integer> getLicensesByResource()
  {
    if (instance == null) {
      return waitImpl.getLicensesByResource();
    }
    Map<Integer, Integer> licencas = instance.getLicensesByResource();
    waitImpl.put(SASCommGeneralException.d(""), licencas);
    return licencas;
  }
  
  public static Integer getDias()
  {
    if (instance == null) {
      return waitImpl.getDias();
    }
    Integer dias = instance.getDias();
    waitImpl.put(SASCommGeneralException.d(""), dias);
    return dias;
  }
  
  /**
   * Afterwards isInitiated returns false and every query falls back to waitImpl or the SasClient.
   */
  public static void unRegisterInstance()
  {
    stopInstance();
    instance = null;
    // No answer of the dropped server is kept: the cache keys are hidden (blank in this copy), so
    // one cached answer would answer every question, e.g. isOperational() from isBlocked().
    waitImpl.clear();
    // The broadcast goes out after instance is nulled and waitImpl cleared, so receivers already
    // observe the unregistered state.
    MessageBroadcaster.getSingleton().sendMessage(new Message(SASCommGeneralException.d(""), SASCommGeneralException.d(""), 
      null, null));
  }
  
  /**
   * Not synchronized itself; init(resolver) calls it while holding the class lock.
   */
  public static void registerInstance(ISasServerComm newInstance)
  {
    stopInstance();
    // waitImpl receives the new instance before the static field points to it and before its init
    // runs.
    waitImpl.execute(newInstance);
    instance = newInstance;
    try
    {
      // If init or getId throws, the error is logged at SEVERE but the instance stays registered
      // and the broadcast still happens.
      instance.init();
      String idAntigo = instance.getId();
      // Migration happens only in v4 mode, on the first registration, and when the new instance
      // reports a null or empty id.
      if ((!alreadyRegistered) && ((idAntigo == null) || (idAntigo.isEmpty())) && (v4)) {
        try
        {
          // A non-null id from SAS3SimpleConnect is saved into the new instance, and the Result is
          // ignored; any failure here only logs a WARNING.
          if ((idAntigo = SAS3SimpleConnect.getId()) != null) {
            instance.saveId(idAntigo);
          }
        }
        catch (Exception e)
        {
          logger.log(Level.WARNING, SASCommGeneralException.d(""), e);
        }
      }
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, SASCommGeneralException.d(""), e);
    }
    // Runs whether or not init succeeded, so a failed registration still counts as registered when
    // v4 is true.
    alreadyRegistered = v4;
    MessageBroadcaster.getSingleton().sendMessage(new Message(SASCommGeneralException.d(""), SASCommGeneralException.d(""), 
      null, null));
  }
  
  public static boolean isV4()
  {
    return v4;
  }
  
  public static void debug(String messages, Exception e)
  {
    if (instance == null)
    {
      waitImpl.debug(messages, e);
      return;
    }
    instance.debug(messages, e);
  }
  
  public static void checkInitialization()
  {
    if (instance == null)
    {
      waitImpl.checkInitialization();
      return;
    }
    instance.checkInitialization();
  }
  
  public static String getSasVersion()
  {
    if (instance == null) {
      return waitImpl.getSasVersion();
    }
    String sasVersion = instance.getSasVersion();
    waitImpl.put(SASCommGeneralException.d(""), sasVersion);
    return sasVersion;
  }
  
  public static void setSASLicenseUpdatedListener(SASComm.SASLicenseUpdatedListener sasLicenseUpdatedListener)
  {
    if (instance == null)
    {
      waitImpl.setSASLicenseUpdatedListener(sasLicenseUpdatedListener);
      return;
    }
    instance.setSASLicenseUpdatedListener(sasLicenseUpdatedListener);
  }
  
  /**
   * The stored key joins resourceId and moduleName, so each pair has its own entry.
   */
  public static boolean checkValidity(String resourceId, String moduleName)
    throws Exception
  {
    if (instance == null) {
      return waitImpl.checkValidity(resourceId, moduleName);
    }
    boolean checkValidity = instance.checkValidity(resourceId, moduleName);
    waitImpl.put(SASCommGeneralException.d("") + resourceId + SASCommGeneralException.d("") + moduleName, Boolean.valueOf(checkValidity));
    return checkValidity;
  }
  
  /**
   * The stored key embeds resourceId, keeping one entry per resource apart from the whole map
   * stored by getLicensesByResource().
   */
  public static Integer getLicensesByResource(Integer resourceId)
  {
    if (instance == null) {
      return waitImpl.getLicensesByResource(resourceId);
    }
    Integer licencas = instance.getLicensesByResource(resourceId);
    waitImpl.put(SASCommGeneralException.d("") + resourceId, licencas);
    return licencas;
  }
  
  public static void debug(String string)
  {
    if (instance == null)
    {
      waitImpl.debug(string);
      return;
    }
    instance.debug(string);
  }
  
  /**
   * The client's text is parsed by StringUtils.convertStringToMap; a NotLicensedException returns
   * waitImpl's map instead.
   */
  public static Map<String, Object> getLicensedProducts()
  {
    if (instance == null) {
      try
      {
        if (sasClient != null) {
          return StringUtils.convertStringToMap(sasClient.getLicensedProducts());
        }
        return waitImpl.getLicensedProducts();
      }
      catch (NotLicensedException e)
      {
        return waitImpl.getLicensedProducts();
      }
    }
    Map<String, Object> licensedProducts = instance.getLicensedProducts();
    waitImpl.put(SASCommGeneralException.d(""), licensedProducts);
    return licensedProducts;
  }
  
  /**
   * Unlike unRegisterInstance, this leaves instance set and does not broadcast.
   */
  public static void stop()
    throws Exception
  {
    if (instance == null)
    {
      waitImpl.stop();
      return;
    }
    instance.stop();
  }
  
  public static boolean validaLicencaEmpresa()
  {
    if (instance == null) {
      return waitImpl.validaLicencaEmpresa();
    }
    boolean validaLicencaEmpresa = instance.validaLicencaEmpresa();
    waitImpl.put(SASCommGeneralException.d(""), validaLicencaEmpresa);
    return validaLicencaEmpresa;
  }
  
  /**
   * The id comes from a system property; if it is missing, buildId makes its own property lookup
   * before throwing IllegalStateException.
   */
  public static synchronized void init()
    throws Exception
  {
    init(System.getProperty(SASCommGeneralException.d("")));
  }
  
  public static boolean isNoConnection()
  {
    if (instance == null) {
      return waitImpl.isNoConnection();
    }
    boolean isNoConnection = instance.isNoConnection();
    waitImpl.put(SASCommGeneralException.d(""), isNoConnection);
    return isNoConnection;
  }
  
  /**
   * Callback for license updates, passed to the active side by setSASLicenseUpdatedListener.
   */
  public static abstract interface SASLicenseUpdatedListener
  {
    public abstract void licenseUpdated()
      throws Exception;
  }
  
  public static class PatternInfo
  {
    private String clientName;
    private String clientId;
    
    public String getClientName()
    {
      return this.clientName;
    }
    
    public String getClientId()
    {
      return this.clientId;
    }
    
    public PatternInfo(String clientId, String clientName)
    {
      this.clientId = clientId;
      this.clientName = clientName;
    }
    
    /**
     * Leaves clientId and clientName null.
     */
    public PatternInfo() {}
  }
}
