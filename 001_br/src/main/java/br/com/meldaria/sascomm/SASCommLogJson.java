/*
 * Mutable record describing a license session event: an error text, resource, product, session,
 * user, host, a session count, two sets of SASConnectionInfo and a map of LicenseItem entries. The
 * no-argument constructor starts with empty collections and a formatted creation time. The full
 * constructor stores the given collections as they are and leaves formattedDate null.
 */
package br.com.meldaria.sascomm;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SASCommLogJson {
	/**
	 * Like the other collections, its getter returns this same object, so changes made by a caller
	 * alter the record.
	 */
	private Set<SASConnectionInfo> listaSessaoSaSComm;

	private Set<SASConnectionInfo> listaSessaoAtual;

	/**
	 * LicenseItem entries keyed by string; it is null after the full constructor if null was
	 * passed.
	 */
	private Map<String, LicenseItem> listaSessoesSaS;

	private String session;

	private String resourceId;

	private String produto;

	private String mensagemErro;

	private String usuario;

	private String host;

	/**
	 * Held as text, not a number, so no parsing or range check happens here.
	 */
	private String qtdSessoesTodosModulos;

	/**
	 * Set only by the no-argument constructor, from the time of construction.
	 */
	private String formattedDate;

	public Set<SASConnectionInfo> getListaSessaoAtual() {
		return listaSessaoAtual;
	}

	public void setMensagemErro(String erro) {
		mensagemErro = erro;
	}

	public String getMensagemErro() {
		return mensagemErro;
	}

	public void setQtdSessoesTodosModulos(String qtdSessoesTodosModulos) {
		this.qtdSessoesTodosModulos = qtdSessoesTodosModulos;
	}

	public void setUsuario(String usuario) {
		this.usuario = usuario;
	}

	public void setSession(String session) {
		this.session = session;
	}

	/**
	 * No defensive copies are made: the passed sets and map are shared with the caller, and null
	 * arguments stay null.
	 */
	public SASCommLogJson(String erro, String resourceId, String produto, String session, String usuario, String host,
			String qtdSessoesTodosModulos, Set<SASConnectionInfo> listaSessaoSaSComm,
			Map<String, LicenseItem> listaSessoesSaS, Set<SASConnectionInfo> listaSessaoAtual) {
		mensagemErro = erro;
		this.resourceId = resourceId;
		this.produto = produto;
		this.session = session;
		this.usuario = usuario;
		this.host = host;
		this.qtdSessoesTodosModulos = qtdSessoesTodosModulos;
		this.listaSessaoSaSComm = listaSessaoSaSComm;
		this.listaSessoesSaS = listaSessoesSaS;
		this.listaSessaoAtual = listaSessaoAtual;
	}

	public void setListaSessaoAtual(Set<SASConnectionInfo> listaSessaoAtual) {
		this.listaSessaoAtual = listaSessaoAtual;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setListaSessoesSaS(Map<String, LicenseItem> listaSessoesSaS) {
		this.listaSessoesSaS = listaSessoesSaS;
	}

	public Set<SASConnectionInfo> getListaSessaoSaSComm() {
		return listaSessaoSaSComm;
	}

	public String getQtdSessoesTodosModulos() {
		return qtdSessoesTodosModulos;
	}

	public String getSession() {
		return session;
	}

	/**
	 * The date pattern comes from d with this constructor as the caller, so the timestamp is fixed
	 * when the object is created.
	 */
	public SASCommLogJson() {
		formattedDate = new SimpleDateFormat(SASCommGeneralException.d(""))
				.format(new Date());

		listaSessaoAtual = new HashSet<>();
		listaSessaoSaSComm = new HashSet<>();
		listaSessoesSaS = new HashMap<>();
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public void setListaSessaoSaSComm(Set<SASConnectionInfo> listaSessaoSaSComm) {
		this.listaSessaoSaSComm = listaSessaoSaSComm;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setProduto(String produto) {
		this.produto = produto;
	}

	public String getProduto() {
		return produto;
	}

	public String getHost() {
		return host;
	}

	public String getUsuario() {
		return usuario;
	}

	public Map<String, LicenseItem> getListaSessoesSaS() {
		return listaSessoesSaS;
	}
}
