/*
 * Stand-in for the licence server (an outside host, not rebuilt here): answers every question of
 * ISasServerComm as a server that grants nothing would. No licence, no product, no seat, blocked;
 * never a key and never a pass. Register it with SASComm.registerInstance(..).
 */
package br.com.meldaria.sasserver;

import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.sascomm.SASCommGeneralException;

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

import license.LicenseResumeInfo;

public class RefusingSasServerComm implements ISasServerComm {

	public static final String REFUSAL = "licence server stand-in: not licensed";

	public String getId() {
		return null;
	}

	public String getCurrentAddress() {
		return "";
	}

	public boolean isSASDesatualizado() {
		return true;
	}

	public boolean validaLicencaEmpresa() {
		return false;
	}

	public boolean isInoperante() {
		return true;
	}

	public String getElapsedTime() {
		return "";
	}

	public boolean isConnectionOK() {
		return false;
	}

	public boolean isActive() {
		return false;
	}

	public void setSASLicenseUpdatedListener(SASComm.SASLicenseUpdatedListener listener) {
	}

	public boolean isDesconhecido() {
		return true;
	}

	public boolean forceUpdate() {
		return false;
	}

	public boolean isOperational() {
		return false;
	}

	public boolean isHubConnection() {
		return false;
	}

	public void stop() throws Exception {
	}

	public boolean isControlledByProcedures() {
		return false;
	}

	public boolean checkValidity(String resourceId, String moduleName) throws Exception {
		return false;
	}

	public void init() throws Exception {
	}

	public boolean isNoConnection() {
		return true;
	}

	public Timestamp getDtInclusao() {
		return null;
	}

	public String getSasVersion() {
		return "";
	}

	public Set<BigDecimal> getLicensedCnpjCpf() {
		return new HashSet<BigDecimal>();
	}

	public List<Integer> getProcedures() {
		return new ArrayList<Integer>();
	}

	public void init(SASComm.SASAddressesResolver resolver) throws Exception {
	}

	public Integer getStatus() {
		return 0;
	}

	public boolean isInadimplente() {
		return true;
	}

	public Integer getDias() {
		return 0;
	}

	public SASComm.Result<Boolean, String> saveId(String id) {
		SASComm.Result<Boolean, String> result = new SASComm.Result<Boolean, String>();
		result.setChave(Boolean.FALSE);
		result.setValor(REFUSAL);
		return result;
	}

	public void setSkwVersion(String skwVersion) {
	}

	public void checkInitialization() {
		throw new SASCommGeneralException(REFUSAL);
	}

	public Map<String, Date> getExpireDates() {
		return new HashMap<String, Date>();
	}

	public SASComm.PatternInfo getPatternInfo() {
		return new SASComm.PatternInfo();
	}

	public ServerInfo getServerInfo() {
		ServerInfo si = new ServerInfo();
		si.setClients(new ArrayList<>());
		LicenseResumeInfo lInfo = new LicenseResumeInfo();
		lInfo.setEmpresas(new ArrayList<>());
		lInfo.setLicenses(new ArrayList<>());
		si.setLicenses(lInfo);
		return si;
	}

	public long getQtdRegisteredModules() {
		return 0;
	}

	public Map<String, Object> getLicensedProducts() {
		return new HashMap<String, Object>();
	}

	public void resourceOpened(String resourceId, String sessionId, String moduleName, String idBanco, String version,
			String digest) throws Exception {
		throw new SASCommGeneralException(REFUSAL);
	}

	public void sessionTerminated(String sessionId) throws Exception {
	}

	public boolean isBlocked() {
		return true;
	}

	public void debug(String message) {
	}

	public void debug(String message, Exception e) {
	}

	public void debug(Exception e) {
	}

	public void log(String message) {
	}

	public void resourceClosed(String resourceId, String sessionId) throws Exception {
	}

	public void sessionTerminated(String sessionId, boolean force) throws Exception {
	}

	public Map<Integer, Integer> getLicensesByResource() {
		return new HashMap<Integer, Integer>();
	}

	public Integer getLicensesByResource(Integer resource) {
		return 0;
	}

	public Integer getContractVersion() {
		return 0;
	}
}
