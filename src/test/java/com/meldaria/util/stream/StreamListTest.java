package com.meldaria.util.stream;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import com.meldaria.util.stream.util.transformers.ToBigDecimalTransformer;
import com.meldaria.util.stream.util.transformers.ToStringTransformer;

import org.junit.jupiter.api.Test;

class StreamListTest {

	@Test
	void listOperationsChain() {
		StreamList<String> names = new StreamList<String>("ana", "bia", "ana", "carlos", "bruno");
		assertEquals("[ana, bia, carlos, bruno]", names.distinct().toString());
		assertEquals("[bruno, bia]", names.filter(s -> s.startsWith("b")).sort().reverse().toString());
		ToStringTransformer<String> initial = s -> s.substring(0, 1);
		assertEquals("{a=2, b=2, c=1}", new java.util.TreeMap<String, Integer>(names.count(initial)).toString());
		assertEquals("[bia, bruno]", names.group(initial).get("b").toString());
		ToBigDecimalTransformer<String> length = s -> new BigDecimal(s.length());
		assertEquals(new BigDecimal(20), names.sum(length));
		StringBuilder all = new StringBuilder();
		names.forEach(new EachIterator<String>() {
			public void next(String s) {
				all.append(s.charAt(0));
			}
		});
		assertEquals("abacb", all.toString());
	}

	@Test
	void numberListsSumAndAverage() {
		ToBigDecimalTransformer<String> value = BigDecimal::new;
		NumberStreamList<BigDecimal> values = new StreamList<String>("12345678901234567.89", "1").mapToBigDecimal(value);
		assertEquals(0, new BigDecimal("12345678901234568.89").compareTo(values.sum()));
		assertEquals(new BigDecimal("0.5"), new NumberStreamList<Integer>(0, 1).avg());
		assertEquals(0, new BigDecimal(1).divide(new BigDecimal(3), NumberStreamList.MATH_CTX).compareTo(new NumberStreamList<Integer>(0, 0, 1).avg()));
		assertThrows(ArithmeticException.class, () -> new NumberStreamList<Integer>().avg());
	}
}
