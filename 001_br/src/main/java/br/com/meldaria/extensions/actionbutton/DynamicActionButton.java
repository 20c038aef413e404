/*
 * Holds the data of one action button and offers a nested Builder to assemble it. The Builder
 * starts from a button whose fields are zero or empty, and each with call overwrites one field.
 * toRotinaJava sets several fields at once, turning an ActionConfig into XML through
 * MicroModulesHelper and storing that text as a char array in config. build hands back that same
 * instance rather than a copy.
 */
package br.com.meldaria.extensions.actionbutton;

import br.com.meldaria.actionbutton.IDynamicActionButton;
import br.com.meldaria.extensions.actionbutton.enums.ActionButtonTypeEnum;
import br.com.meldaria.extensions.actionbutton.enums.ControlaAcessoEnum;
import br.com.meldaria.micromodules.helpers.MicroModulesHelper;

import lombok.Data;

import java.math.BigDecimal;
import java.util.Arrays;

@Data
public class DynamicActionButton implements IDynamicActionButton {
	private BigDecimal idbtnacao;
	private String nomeInstancia;
	private String resourceID;
	private String descricao;
	private String tipo;
	/**
	 * Holds the serialized action configuration as characters; the Builder fills it from the XML
	 * text that withConfig produces.
	 */
	private char[] config;
	private String codModulo;
	private String ordem;
	private String controlaAcesso;
	private String teclaAtalho;
	private String className;

	@Override
	public String getClassName() {
		return className;
	}


	public BigDecimal getIdbtnacao() {
		return idbtnacao;
	}

	@Override
	public String getNomeInstancia() {
		return nomeInstancia;
	}

	@Override

	public String getResourceID() {
		return resourceID;
	}

	@Override
	public String getDescricao() {
		return descricao;
	}

	@Override
	public String getTipo() {
		return tipo;
	}

	/**
	 * Returns the held array itself, so a caller that edits it changes this button's config.
	 */
	@Override
	public char[] getConfig() {
		return config;
	}

	public String getCodModulo() {
		return codModulo;
	}

	@Override
	public String getOrdem() {
		return ordem;
	}

	@Override

	public String getControlaAcesso() {
		return controlaAcesso;
	}

	@Override
	public String getTeclaAtalho() {
		return teclaAtalho;
	}

	public void setIdbtnacao(BigDecimal idbtnacao) {
		this.idbtnacao = idbtnacao;
	}

	public void setNomeInstancia(String nomeInstancia) {
		this.nomeInstancia = nomeInstancia;
	}

	public void setResourceID(String resourceID) {
		this.resourceID = resourceID;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public void setConfig(char[] config) {
		this.config = config;
	}

	public void setCodModulo(String codModulo) {
		this.codModulo = codModulo;
	}

	public void setOrdem(String ordem) {
		this.ordem = ordem;
	}

	public void setControlaAcesso(String controlaAcesso) {
		this.controlaAcesso = controlaAcesso;
	}

	public void setTeclaAtalho(String teclaAtalho) {
		this.teclaAtalho = teclaAtalho;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public DynamicActionButton(BigDecimal idbtnacao, String nomeInstancia, String resourceID, String descricao, String tipo, char[] config, String codModulo, String ordem, String controlaAcesso, String teclaAtalho, String className) {
		this.idbtnacao = idbtnacao;
		this.nomeInstancia = nomeInstancia;
		this.resourceID = resourceID;
		this.descricao = descricao;
		this.tipo = tipo;
		this.config = config;
		this.codModulo = codModulo;
		this.ordem = ordem;
		this.controlaAcesso = controlaAcesso;
		this.teclaAtalho = teclaAtalho;
		this.className = className;
	}

	/**
	 * Wraps a single DynamicActionButton that every with call mutates, so reusing the Builder
	 * after build changes the button already returned.
	 */
	public static class Builder {
		private DynamicActionButton dynActBut;

		public Builder() {
			// Starts from a zero id, empty strings and an empty config array, so an unset field
			// reads as empty rather than null.
			this.dynActBut = new DynamicActionButton(BigDecimal.ZERO, "", "", "", "", "".toCharArray(), "", "", "", "", "");
		}

		/**
		 * Sets up a button that runs a Java routine, with type ROTINA_JAVA and access control NAO.
		 * Fields not touched here, such as id, resource, module, order and shortcut, keep their
		 * prior values. The declared Exception comes from withConfig.
		 */
		public Builder toRotinaJava(String description, String rootEntity, ActionConfig javaCall, String acaoClassName) throws Exception {
			this.withDescricao(description);
			this.withNomeInstancia(rootEntity);
			this.withConfig(javaCall);
			this.withClassName(acaoClassName);
			this.withTipo(ActionButtonTypeEnum.ROTINA_JAVA.getValor());
			this.withControlaAcesso(ControlaAcessoEnum.NAO.getValor());
			return this;
		}

		public Builder withIdBtnAcao(BigDecimal idbtnacao) {
			this.dynActBut.idbtnacao = idbtnacao;
			return this;
		}

		public Builder withNomeInstancia(String nomeInstancia) {
			this.dynActBut.nomeInstancia = nomeInstancia;
			return this;
		}

		public Builder withResourceId(String resourceID) {
			this.dynActBut.resourceID = resourceID;
			return this;
		}

		public Builder withDescricao(String descricao) {
			this.dynActBut.descricao = descricao;
			return this;
		}

		public Builder withTipo(String tipo) {
			this.dynActBut.tipo = tipo;
			return this;
		}

		public Builder withConfig(ActionConfig acConfig) throws Exception {
			// Serializes the config under its own root element name, which is javaCall for a
			// JavaCallActionConfig or script for a ScriptActionConfig. A null acConfig throws
			// NullPointerException before the helper runs.
			String config = MicroModulesHelper.buildActionConfigXML(acConfig, acConfig.getRootElemName());
			this.dynActBut.config = config.toCharArray();
			return this;
		}

		public Builder withCodModulo(String codModulo) {
			this.dynActBut.codModulo = codModulo;
			return this;
		}

		public Builder withOrdem(String ordem) {
			this.dynActBut.ordem = ordem;
			return this;
		}

		public Builder withControlaAcesso(String controlaAcesso) {
			this.dynActBut.controlaAcesso = controlaAcesso;
			return this;
		}

		public Builder withTeclaAtalho(String teclaAtalho) {
			this.dynActBut.teclaAtalho = teclaAtalho;
			return this;
		}

		public Builder withClassName(String className) {
			this.dynActBut.className = className;
			return this;
		}

		/**
		 * Returns the Builder's instance, so repeated calls yield the same object.
		 */
		public DynamicActionButton build() {
			return this.dynActBut;
		}
	}



}
