package com.meldaria.util;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SortingTest {

	private static SimpleData data(String str, String big) {
		SimpleData d = new SimpleData();
		d.str = str;
		d.big = big == null ? null : new BigDecimal(big);
		return d;
	}

	private static String strs(List<SimpleData> list) {
		StringBuilder b = new StringBuilder();
		for (SimpleData d : list)
			b.append(d.str).append(d.big).append(' ');
		return b.toString().trim();
	}

	@Test
	void listSorterByFieldsWithDataSourceAndNulls() {
		List<SimpleData> list = new ArrayList<SimpleData>(Arrays.asList(data("b", "2"), data("a", null), data("B", "1"), data("a", "3")));
		ListSorter sorter = new ListSorter("str,big", ListSorter.ASCEND);
		sorter.setDataSource((name, target) -> "str".equals(name) ? ((SimpleData) target).str : ((SimpleData) target).big);
		sorter.sort(list);
		assertEquals("anull a3 B1 b2", strs(list));
		sorter.setNullGreater(true);
		sorter.sort(list);
		assertEquals("a3 anull B1 b2", strs(list));
		assertThrows(IllegalArgumentException.class, () -> new ListSorter("", ListSorter.ASCEND));
	}

	@Test
	void reflectSorterReadsDeclaredFields() {
		List<SimpleData> list = new ArrayList<SimpleData>(Arrays.asList(data("x", "2"), data("y", "10"), data("z", null)));
		new ReflectSorter(SimpleData.class, "big", ReflectSorter.DESCEND).sort(list);
		assertEquals("y10 x2 znull", strs(list));
		assertThrows(IllegalArgumentException.class, () -> new ReflectSorter(SimpleData.class, "none", ReflectSorter.ASCEND));
	}

	@Test
	void collationAndMapsByValue() {
		assertEquals(0, StringComparator.compare("jose", "JOSÉ"));
		// SimpleCollator's accent table is blank in this copy: accented letters sort after Z.
		assertTrue(new SimpleCollator().compare("ÁLVARO", "ZÉ") > 0);
		Map<String, Integer> map = new HashMap<String, Integer>();
		map.put("c", 1);
		map.put("a", 3);
		map.put("b", 2);
		assertEquals("[c, b, a]", MapUtils.sortByValue(map, (x, y) -> ((Integer) x) - ((Integer) y)).keySet().toString());
	}
}
