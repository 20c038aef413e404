/*
 * Answers the ISasServerComm interface before a real implementation is available. Every void
 * interface method here, such as init, stop, resource and session events, debug, log and the
 * setters, is not run at once; it is wrapped in a Callable and appended to pendingCalls. Query
 * methods answer from the properties map, filled through put, and fall back to a fixed default
 * when the key is absent. execute(delegate) later sets the delegate and submits the recorded calls
 * in recording order to a single-thread executor, so they run one after another on that thread.
 * clear empties the answers but leaves the queue.
 */
package br.com.meldaria.sascomm;

import br.com.meldaria.sasserver.ISasServerComm;

import console.ServerInfo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import license.LicenseResumeInfo;

public class SASCommWaitImpl implements ISasServerComm {

	/**
	 * Set only by execute; the queued Callables read this field when they run, not when they are
	 * created.
	 */
	private ISasServerComm delegate;
	/**
	 * Cached answers; each query method reads a key from SASCommGeneralException.d, and the value
	 * stored there must have the type that method casts to.
	 */
	private Map<String, Object> properties;
	/**
	 * One worker thread, so submitted calls never overlap and run in submission order.
	 */
	private ExecutorService executor;

	/**
	 * Calls recorded since the last execute, in arrival order; duplicates are kept, so a method
	 * called twice runs twice on the delegate.
	 */
	List<Callable> pendingCalls = new ArrayList<Callable>();
	
	

	@Override
	public String getSasVersion() {
		// Each getter checks the key for null first, so a key stored with a null value behaves
		// like an absent key and the default is returned.
		if (properties.get(SASCommGeneralException.d("")) != null) {
			return (String) properties.get(SASCommGeneralException.d(""));
		}
		return "";
	}

	@Override
	public void resourceOpened(final String resourceID, final String sessionID, final String hostName, final String topic,
			final String userName, final String resourceDescr) throws Exception {
		// The Callable captures the arguments as given now; the delegate is read through the outer
		// instance only when the executor runs it.
		pendingCalls.add(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				delegate.resourceOpened(resourceID, sessionID, hostName, topic, userName, resourceDescr);
				return null;
			}
		});

	}

	@Override
	public void debug(final String sessionID, final Exception ex) {
		pendingCalls.add(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				delegate.debug(sessionID, ex);
				return null;
			}
		});

	}

	public SASCommWaitImpl() {
		properties = new HashMap<String, Object>();
		// The executor exists from construction, but nothing is submitted to it until execute.
		executor = Executors.newSingleThreadExecutor();
	}

	@Override
	public void stop() throws Exception {
		// stop is queued like the other actions; it reaches the delegate only after execute, and
		// after any calls recorded before it.
		pendingCalls.add(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				delegate.stop();
				return null;
			}
		});

	}

	@Override
	public boolean isInadimplente() {
		if (properties.get(SASCommGeneralException.d("")) != null) {
			// The stored value must be a Boolean; any other type makes the cast throw
			// ClassCastException.
			return (Boolean) properties.get(SASCommGeneralException.d(""));
		}
		return false;
	}

	@Override
	public Timestamp getDtInclusao() {
		if (properties.get(SASCommGeneralException.d("")) != null) {
			return (Timestamp) properties.get(SASCommGeneralException.d(""));
		}
		// With no cached value a new Timestamp of the current time is built, so two calls can give
		// different results.
		return new Timestamp(System.currentTimeMillis());
	}

	@Override
	public boolean isDesconhecido() {
		if (properties.get(SASCommGeneralException.d("")) != null) {
			return (Boolean) properties.get(SASCommGeneralException.d(""));
		}
		return false;
	}

	@Override
	public void sessionTerminated(final String sessionID, final boolean force) throws Exception {
		pendingCalls.add(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				delegate.sessionTerminated(sessionID, force);
				return null;
			}
		});

	}

	@Override
	public void setSASLicenseUpdatedListener(final SASComm.SASLicenseUpdatedListener listener) {
		pendingCalls.add(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				delegate.setSASLicenseUpdatedListener(listener);
				return null;
			}
		});

	}

	@Override
	public SASComm.PatternInfo getPatternInfo() {
		if (properties.get(SASCommGeneralException.d("")) != null) {
			return (SASComm.PatternInfo) properties.get(SASCommGeneralException.d(""));
		}
		return new SASComm.PatternInfo();
	}

	@Override
	public boolean isInoperante() {
		if (properties.get(SASCommGeneralException.d("")) != null) {
			return (Boolean) properties.get(SASCommGeneralException.d(""));
		}
		return false;
	}

	@Override
	public void init() throws Exception {
		pendingCalls.add(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				delegate.init();
				return null;
			}
		});

	}

	@Override
	public boolean validaLicencaEmpresa() {
		if (properties.get(SASCommGeneralException.d("")) != null) {
			return (Boolean) properties.get(SASCommGeneralException.d(""));
		}
		return false;
	}

	@Override
	public void init(final SASComm.SASAddressesResolver resolver) throws Exception {

		pendingCalls.add(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				delegate.init(resolver);
				return null;
			}
		});
	}

	@Override
	public ServerInfo getServerInfo() {
		if (properties.get(SASCommGeneralException.d("")) != null) {
			return (ServerInfo) properties.get(SASCommGeneralException.d(""));
		}
		// With no cached value, a new ServerInfo is built on each call, with an empty client list
		// and a LicenseResumeInfo holding empty company and license lists, so those lists are set
		// rather than left unset.
		ServerInfo si = new ServerInfo();
		si.setClients(new ArrayList<>());
		LicenseResumeInfo lInfo = new LicenseResumeInfo();
		lInfo.setEmpresas(new ArrayList<>());
		lInfo.setLicenses(new ArrayList<>());
		si.setLicenses(lInfo);
		return si;
	}

	@Override
	public List<Integer> getProcedures() {
		if (properties.get(SASCommGeneralException.d("")) != null) {
			return (List<Integer>) properties.get(SASCommGeneralException.d(""));
		}
		return new ArrayList<Integer>();
	}

	@Override
	public boolean isSASDesatualizado() {
		if (properties.get(SASCommGeneralException.d("")) != null) {
			return (Boolean) properties.get(SASCommGeneralException.d(""));
		}
		return false;
	}

	@Override
	public boolean isBlocked() {
		if (properties.get(SASCommGeneralException.d("")) != null) {
			return (Boolean) properties.get(SASCommGeneralException.d(""));
		}
		return false;
	}

	@Override
	public boolean isConnectionOK() {
		if (properties.get(SASCommGeneralException.d("")) != null) {
			return (Boolean) properties.get(SASCommGeneralException.d(""));
		}
		return false;
	}

	@Override
	public boolean forceUpdate() {
		if (properties.get(SASCommGeneralException.d("")) != null) {
			return (Boolean) properties.get(SASCommGeneralException.d(""));
		}
		return false;
	}

	@Override
	public long getQtdRegisteredModules() {
		if (properties.get(SASCommGeneralException.d("")) != null) {
			// Must be stored as a Long; an Integer under this key fails the cast.
			return (Long) properties.get(SASCommGeneralException.d(""));
		}
		return 0;
	}

	@Override
	public Integer getLicensesByResource(final Integer resourceID) {
		// The key is fixed text followed by the resource id, so id 7 gives the text plus "7"; a
		// null id gives the text plus "null", since String.valueOf is used.
		if (properties.get(SASCommGeneralException.d("").concat(String.valueOf(resourceID))) != null) {
			return (Integer) properties.get(SASCommGeneralException.d("").concat(String.valueOf(resourceID)));
		}
		return 0;
	}

	@Override
	public Integer getStatus() {
		if (properties.get(SASCommGeneralException.d("")) != null) {
			return (Integer) properties.get(SASCommGeneralException.d(""));
		}
		return 0;
	}

	@Override
	public void resourceClosed(final String resourceID, final String sessionID) throws Exception {
		pendingCalls.add(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				delegate.resourceClosed(resourceID, sessionID);
				return null;
			}
		});
	}

	public void put(String key, Object value) {
		// Keys must be the same composed strings the getters build, including any id, host or
		// module suffix, or the getter falls back to its default.
		this.properties.put(key, value);
	}

	/** Drops the cached answers. */
	void clear() {
		// Only cached answers go; pendingCalls and delegate stay as they are.
		this.properties.clear();
	}

	@Override
	public Map<String, Date> getExpireDates() {
		if (properties.get(SASCommGeneralException.d("")) != null) {
			return (Map<String, Date>) properties.get(SASCommGeneralException.d(""));
		}
		return new HashMap<String, Date>();
	}

	@Override
	public void debug(final Exception ex) {
		pendingCalls.add(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				delegate.debug(ex);
				return null;
			}
		});

	}

	public void execute(ISasServerComm delegate) {
		// The delegate is set before any submission, so every Callable sees it when it runs.
		this.delegate = delegate;
		for (Callable pendingCall : pendingCalls) {
			// Submission only queues the work; execute returns without waiting, and an exception
			// thrown by a call stays in the discarded Future.
			executor.submit(pendingCall);
		}
		// Clearing keeps each recorded call from being submitted twice; calls made after this
		// collect in a new batch that runs only on the next execute.
		pendingCalls.clear();
	}

	@Override
	public void sessionTerminated(final String sessionID) throws Exception {

		pendingCalls.add(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				delegate.sessionTerminated(sessionID);
				return null;
			}
		});
	}

	@Override
	public void checkInitialization() {
		pendingCalls.add(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				delegate.checkInitialization();
				return null;
			}
		});
	}

	@Override
	public void debug(final String error) {
		pendingCalls.add(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				delegate.debug(error);
				return null;
			}
		});
	}

	@Override
	public String getCurrentAddress() {
		if (properties.get(SASCommGeneralException.d("")) != null) {
			return (String) properties.get(SASCommGeneralException.d(""));
		}
		return "";
	}

	@Override
	public boolean checkValidity(String hostName, String moduleName) throws Exception {
		// The key joins fixed text, the host name, a fixed separator and the module name; for host
		// "pc1" and module "m" it is the text, "pc1", the separator, then "m".
		if (properties.get(SASCommGeneralException.d("").concat(String.valueOf(hostName)).concat(SASCommGeneralException.d("")).concat(String.valueOf(moduleName))) != null) {
			return (Boolean) properties
					.get(SASCommGeneralException.d("").concat(String.valueOf(hostName)).concat(SASCommGeneralException.d("")).concat(String.valueOf(moduleName)));
		}
		return false;
	}

	@Override
	public boolean isOperational() {
		if (properties.get(SASCommGeneralException.d("")) != null) {
			return (Boolean) properties.get(SASCommGeneralException.d(""));
		}
		return false;
	}

	@Override
	public String getElapsedTime() {
		if (properties.get(SASCommGeneralException.d("")) != null) {
			return (String) properties.get(SASCommGeneralException.d(""));
		}
		return "";
	}

	@Override
	public Integer getDias() {
		if (properties.get(SASCommGeneralException.d("")) != null) {
			return (Integer) properties.get(SASCommGeneralException.d(""));
		}
		return 0;
	}

	@Override
	public boolean isActive() {
		if (properties.get(SASCommGeneralException.d("")) != null) {
			return (Boolean) properties.get(SASCommGeneralException.d(""));
		}
		return false;
	}

	@Override
	public Map<String, Object> getLicensedProducts() {
		if (properties.get(SASCommGeneralException.d("")) != null) {
			return (Map<String, Object>) properties.get(SASCommGeneralException.d(""));
		}
		return new HashMap<String, Object>();
	}

	@Override
	public boolean isControlledByProcedures() {
		if (properties.get(SASCommGeneralException.d("")) != null) {
			return (Boolean) properties.get(SASCommGeneralException.d(""));
		}
		return false;
	}

	@Override
	public SASComm.Result<Boolean, String> saveId(String customId) {
		if (properties.get(SASCommGeneralException.d("").concat(String.valueOf(customId))) != null) {
			// When no Result was cached for this id, a new empty Result is returned.
			return (SASComm.Result<Boolean, String>) properties.get(SASCommGeneralException.d("").concat(String.valueOf(customId)));
		}
		return new SASComm.Result<Boolean, String>();
	}

	@Override
	public Set<BigDecimal> getLicensedCnpjCpf() {
		if (properties.get(SASCommGeneralException.d("")) != null) {
			return (Set<BigDecimal>) properties.get(SASCommGeneralException.d(""));
		}
		return new HashSet<BigDecimal>();
	}

	@Override
	public boolean isHubConnection() {
		if (properties.get(SASCommGeneralException.d("")) != null) {
			return (Boolean) properties.get(SASCommGeneralException.d(""));
		}
		return false;
	}

	@Override
	public String getId() {
		// Unlike the other getters, a missing id gives null rather than an empty value.
		if (properties.get(SASCommGeneralException.d("")) != null) {
			return (String) properties.get(SASCommGeneralException.d(""));
		}
		return null;
	}

	@Override
	public void log(final String error) {
		pendingCalls.add(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				delegate.log(error);
				return null;
			}
		});
	}

	@Override
	public void setSkwVersion(final String skwVersion) {
		pendingCalls.add(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				delegate.setSkwVersion(skwVersion);
				return null;
			}
		});
	}

	@Override
	public Integer getContractVersion() {
		if (properties.get(SASCommGeneralException.d("")) != null) {
			return (Integer) properties.get(SASCommGeneralException.d(""));
		}
		return 0;
	}

	@Override
	public Map<Integer, Integer> getLicensesByResource() {
		if (properties.get(SASCommGeneralException.d("") ) != null) {
			// The value must be a Map, and the cast does not check its generic types; this
			// no-argument overload uses a single fixed key, unlike the Integer overload, which
			// appends the resource id.
			return (Map<Integer, Integer>) properties.get(SASCommGeneralException.d(""));
		}
		return new HashMap<Integer, Integer>();
	}

	@Override
	public boolean isNoConnection() {
		if (properties.get(SASCommGeneralException.d("")) != null) {
			return (Boolean) properties.get(SASCommGeneralException.d(""));
		}
		return false;
	}


}
