package br.com.meldaria.jape.wrapper.fluid;

/**
 * Sets fields of a row found by its key, then stores them.
 */
public interface FluidUpdateVO {

   FluidUpdateVO set(String field, Object value);

   void update() throws Exception;
}
