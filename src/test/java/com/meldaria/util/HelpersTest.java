package com.meldaria.util;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.util.Calendar;

import org.junit.jupiter.api.Test;

/** Timestamp parsing and cause iteration, as XMLUtils and the broker use them. */
class HelpersTest {

	@Test
	void timestampsReadWhatXmlUtilsWrites() {
		Timestamp t = TimeUtils.buildTimestamp("31/12/2020 23:59:58");
		Calendar c = Calendar.getInstance();
		c.setTime(t);
		assertEquals(2020, c.get(Calendar.YEAR));
		assertEquals(58, c.get(Calendar.SECOND));
		assertEquals(TimeUtils.toDate("01/01/2021"), TimeUtils.add(TimeUtils.toDate("31/12/2020"), 1, Calendar.DAY_OF_MONTH));
		assertThrows(IllegalArgumentException.class, () -> TimeUtils.buildTimestamp("31/02/2020"));
		assertThrows(IllegalArgumentException.class, () -> TimeUtils.buildTimestamp("2020-12-31"));
	}

	@Test
	void causeIterationReturnsTheAcceptedCauseOrTheOriginal() {
		IllegalStateException root = new IllegalStateException("  ");
		RuntimeException mid = new RuntimeException("deep message", root);
		Exception top = new Exception(mid);
		assertSame(mid, ExceptionIterator.iterate(top, e -> e.getMessage() != null && e.getMessage().startsWith("deep")));
		assertSame(top, ExceptionIterator.iterate(top, e -> false));
		assertEquals("deep message", ExceptionNavigator.getLastNotEmptyMessage(top));
		assertNull(ExceptionNavigator.getLastNotEmptyMessage(new Exception()));
	}
}
