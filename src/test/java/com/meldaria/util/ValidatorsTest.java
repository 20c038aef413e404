package com.meldaria.util;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class ValidatorsTest {

	@Test
	void fiscalCodesCheckTheirDigitAndTheIbgeTable() throws Exception {
		assertTrue(ValidadorSUFRAMA.isValid("550309012"));
		assertFalse(ValidadorSUFRAMA.isValid("550309013"));
		assertTrue(ValidadorMunicipioDomicilioFiscal.isValid(new BigDecimal(3550308)));
		assertFalse(ValidadorMunicipioDomicilioFiscal.isValid(new BigDecimal(3550307)));
		assertFalse(ValidadorMunicipioDomicilioFiscal.isValid(new BigDecimal(4300001)));
		assertTrue(ValidadorMunicipioDomicilioFiscal.isValid(new BigDecimal(4305871)));
		assertFalse(ValidadorMunicipioDomicilioFiscal.isValid(new BigDecimal(43058710)));
		assertEquals("São Paulo", ValidadorMunicipioDomicilioFiscal.getMunicipioIBGE(new BigDecimal(3550308)));
		assertTrue(ValidadorMunicipioDomicilioFiscal.isValidForTable("5300108"));
		assertFalse(ValidadorMunicipioDomicilioFiscal.isValidForTable("5300109"));
	}

	@Test
	void phoneNumbersSplitIntoAreaAndNumber() throws Exception {
		NumeroTelefone t = NumeroTelefone.parse("(11) 12345678");
		assertEquals(11, t.ddd);
		assertEquals(12345678L, t.numero);
		t = NumeroTelefone.parse("(47)33331234");
		assertEquals(47, t.ddd);
		assertEquals(33331234L, t.numero);
		assertNull(NumeroTelefone.parse("  "));
	}
}
