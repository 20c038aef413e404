package br.com.meldaria.parameter.client;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ListBuilderTest {

	@Test
	void parameterTextBecomesListAndMap() {
		assertEquals(Arrays.asList(new BigDecimal("1"), new BigDecimal("2"), new BigDecimal("3.5"), new BigDecimal("4")),
				ListBuilder.buildNumericListFromParameter("1,2;3.5\r\n 4 \n,,"));
		assertTrue(ListBuilder.buildNumericListFromParameter(null).isEmpty());

		Map<BigDecimal, BigDecimal> expected = new HashMap<>();
		expected.put(new BigDecimal("1"), new BigDecimal("10"));
		expected.put(new BigDecimal("2"), new BigDecimal("30"));
		assertEquals(expected, ListBuilder.buildNumericMapFromParameter("1=10\r\nno pair\n2 = 20\n2=30"));
		assertThrows(NumberFormatException.class, () -> ListBuilder.buildNumericMapFromParameter("1=2=3"));
	}
}
