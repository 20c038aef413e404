/*
 * Shared constants for event codes, environment types and reference status values. Lookups map an
 * event code to a table name and an environment type to a reference-date column name. A check
 * rejects environment type "3". Three mutable public static fields hold state shared by every
 * caller in the JVM.
 */
package com.meldaria.util;

public class ReinfUtils {
	
	public static final String REMOVER_CONTRIBUINTE = "RemoverContribuinte";
	public static final int    LIMPAR_BASE_DADOS   = 0;
	
	/**
	 * Public mutable static state, visible to all threads. Nothing in this class reads or writes
	 * these fields.
	 */
	public static String ultimaChaveProcFila = "";
	public static String ultimaChaveProcLote = "";
	public static boolean ultimoProcessoFinalizado = true;

	/**
	 * Codes are strings, "1" to "3", compared with equals by the methods below.
	 */
	public interface TipoAmbiente {
	    public static final String PRODUCAO = "1";
	    public static final String PRE_PRODUCAO_DADOS_REAIS = "2";
	    public static final String PRE_PRODUCAO_DADOS_FICTICIOS = "3";
	}

	/**
	 * Status codes run from 0 to 10.
	 */
	public interface Status {
	    public static final int REFERENCIA_NAO_INICIADA = 0;
	    public static final int EVENTOS_PENDENTES_PARA_O_ENVIO = 1;
	    public static final int EVENTOS_ENVIADOS_SUCESSO_PENDENTES_FINALIZACAO = 2;
	    public static final int EVENTOS_AGUARDANDO_CORRECAO = 3;
	    public static final int EVENTOS_FINALIZADOS_SUCESSO_PENDENTES_FECHAMENTO = 4;
	    public static final int REFERENCIA_FINALIZADA_ALTERACOES_APOS_FECHAMENTO = 5;
	    public static final int EM_PROCESSO_DE_FECHAMENTO = 6;
	    public static final int REFERENCIA_FECHADA_COM_SUCESSO = 7;
	    public static final int EM_PROCESSO_DE_REABERTURA = 8;
	    public static final int REFERENCIA_REABERTA_COM_SUCESSO = 9;
	    public static final int ALTERACOES_PENDENTES_DE_GERACAO = 10;
	}
	
	public interface Evento {
	    public static final String R1000 = "R1000";
	    public static final String R1050 = "R1050";
	    public static final String R1070 = "R1070";
	    public static final String R2010 = "R2010";
	    public static final String R2020 = "R2020";
	    public static final String R2030 = "R2030";
	    public static final String R2040 = "R2040";
	    public static final String R2050 = "R2050";
	    public static final String R2055 = "R2055";
	    public static final String R2060 = "R2060";
	    public static final String R2098 = "R2098";
	    public static final String R2099 = "R2099";
	    public static final String R4010 = "R4010";
	    public static final String R4020 = "R4020";
	    public static final String R4040 = "R4040";
	    public static final String R4080 = "R4080";
	    public static final String R4099 = "R4099";
	    public static final String TODOS = "TODOS";
	}
	
	/**
	 * The match is case-sensitive. Null, "r1000" or any code not listed returns "" rather than
	 * throwing.
	 */
	public static String getTableNameFromEventName(String event) throws Exception {
		String tableName = "";
		
		if ("R1000".equals(event)) {
			tableName = "TRIICR";
		} else if ("R1050".equals(event)) {
			tableName = "TRITEL";
		} else if ("R1070".equals(event)) {
			tableName = "TRIPAJR";
		} else if ("R2010".equals(event)) {
			tableName = "TRIRCST";
		} else if ("R2020".equals(event)) {
			tableName = "TRIRCSP";
		} else if ("R2030".equals(event)) {
			tableName = "TRIREAD";
		} else if ("R2040".equals(event)) {
			tableName = "TRIRRAD";
		} else if ("R2050".equals(event)) {
			tableName = "TRICPPR";
		} else if ("R2055".equals(event)) {
			tableName = "TRIAQPR";
		} else if ("R2060".equals(event)) {
			tableName = "TRICPRB";
		} else if ("R2098".equals(event)) {
			tableName = "TRIREP";
		} else if ("R2099".equals(event)) {
			tableName = "TRIFEP";
		} else if ("R4010".equals(event)) {
			tableName = "TRIPPF";
		} else if ("R4020".equals(event)) {
			tableName = "TRIPPJ";
		} else if ("R4040".equals(event)) {
			tableName = "TRIPNI";
		} else if ("R4080".equals(event)) {
			tableName = "TRIRRC";
		} else if ("R4099".equals(event)) {
			tableName = "TRIFEREP";
		}
		
		return tableName;
	}
	
	/**
	 * Uses the column variant selected by isFechamento2000 = true.
	 */
	public static String getNomeColunaReferenciaPeloAmbiente(String tipoAmbiente) throws Exception {
		return getNomeColunaReferenciaPeloAmbiente(tipoAmbiente, true);
	}
	
	/**
	 * For example, ("1", false) gives DTREFPRODREINFG4000. Type "3" gives DTREFPREPRODFICTREINF
	 * whatever the flag is, and any other value gives "".
	 */
	public static String getNomeColunaReferenciaPeloAmbiente(String tipoAmbiente, boolean isFechamento2000) throws Exception {
		String nomeColuna = "";

		if (ReinfUtils.TipoAmbiente.PRODUCAO.equals(tipoAmbiente)) {
			nomeColuna = (isFechamento2000 ? "DTREFPRODREINF" : "DTREFPRODREINFG4000");
		} else if (ReinfUtils.TipoAmbiente.PRE_PRODUCAO_DADOS_REAIS.equals(tipoAmbiente)) {
			nomeColuna = (isFechamento2000 ? "DTREFPREPRODREAISREINF" : "DTREFPREPRODREAISREINFG4000");
		} else if (ReinfUtils.TipoAmbiente.PRE_PRODUCAO_DADOS_FICTICIOS.equals(tipoAmbiente)) {
			nomeColuna = "DTREFPREPRODFICTREINF";
		}
		
		return nomeColuna;
	}

	public static void validarTipoAmbiente(String ambienteStr) throws Exception {
		String defaultMessage ="A partir da versão 1.3.02 do leiaute da EFD-Reinf o tipo de ambiente Produção restrita - dados fictícios não é mais recepcionado.";
		validarTipoAmbiente(ambienteStr, defaultMessage);
	}

	/**
	 * Only the literal "3" is rejected. Null and every other value pass without error.
	 */
	public static void validarTipoAmbiente(String ambienteStr, String msgErro) throws Exception {
		if ("3".equals(ambienteStr)) {
			throw new Exception(msgErro);
		}
	}
}
