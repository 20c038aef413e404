package br.com.meldaria.jape.util;

import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.ListSorter;

public class DynamicVOSorterBuilder {

	/**
	 * Construtor de uma {@link ListSorter} à partir de uma string e um
	 * direction.
	 * 
	 * @param criteria
	 * @param order
	 */
	public static ListSorter buildSorter(String criteria, int order) {
		// Builds a ListSorter over DynamicVO items, reading each sort property by name; targets
		// must be DynamicVO or a ClassCastException follows.
		ListSorter sorter = new ListSorter(criteria, order);
		sorter.setDataSource(new ListSorter.DataSource() {
			@Override
			public Object getPropertyValue(String name, Object target) {
				return ((DynamicVO) target).getProperty(name);
			}
		});
		return sorter;
	}

}
