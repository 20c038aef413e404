package com.meldaria.util;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AccessAndPasswordTest {

	@Test
	void accessRightsMergeUserAndGroup() throws Exception {
		MGEAcesso acesso = new MGEAcesso(1, 30);
		assertTrue(acesso.getPermissao(MGEAcesso.CONSULTA));
		assertTrue(acesso.getPermissao(MGEAcesso.INCLUSAO | MGEAcesso.ALTERACAO));
		assertFalse(acesso.getPermissao(MGEAcesso.EXCLUSAO));
		assertFalse(new MGEAcesso(0, 0).temPermissao());
		assertEquals(new BigInteger("1011000011", 2), AuthorizationUtils.shiftBitMapDomains(new BigInteger("101111", 2), 2, 2, 2));
		assertEquals("TRIPPF", ReinfUtils.getTableNameFromEventName(ReinfUtils.Evento.R4010));
		assertEquals("DTREFPRODREINFG4000", ReinfUtils.getNomeColunaReferenciaPeloAmbiente("1", false));
		assertThrows(Exception.class, () -> ReinfUtils.validarTipoAmbiente(ReinfUtils.TipoAmbiente.PRE_PRODUCAO_DADOS_FICTICIOS));
		assertTrue(WrapperUtils.getBooleanOrFalse("TRUE") && !WrapperUtils.getBooleanOrFalse(null));
		assertTrue(ObjectUtils.safelyEquals(new java.math.BigDecimal("1.0"), new java.math.BigDecimal("1")));
		Map<String, Integer> m = new LinkedHashMap<String, Integer>();
		m.put("a", 1);
		m.put("b", 2);
		StringBuilder seen = new StringBuilder();
		new MapIterator(m).iterate((k, v) -> seen.append(k).append(v).length() < 2);
		new CollectionIterator(Arrays.asList("x", "y")).iterate(o -> seen.append(o) == null);
		assertEquals("a1x", seen.toString());
	}
}
