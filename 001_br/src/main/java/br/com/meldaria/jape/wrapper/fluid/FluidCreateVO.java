package br.com.meldaria.jape.wrapper.fluid;

import br.com.meldaria.jape.vo.DynamicVO;

/**
 * Fills a new row of an entity field by field, then creates it.
 */
public interface FluidCreateVO {

   FluidCreateVO set(String field, Object value);

   DynamicVO save() throws Exception;
}
