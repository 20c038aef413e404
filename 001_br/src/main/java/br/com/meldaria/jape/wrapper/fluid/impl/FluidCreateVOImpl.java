package br.com.meldaria.jape.wrapper.fluid.impl;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;

import java.util.LinkedHashMap;
import java.util.Map;

public class FluidCreateVOImpl implements FluidCreateVO {
   private final String entityName;
   private final Map<String, Object> values = new LinkedHashMap<String, Object>();

   public FluidCreateVOImpl(String entityName) {
      this.entityName = entityName;
   }

   @Override
   public FluidCreateVO set(String field, Object value) {
      values.put(field, value);
      return this;
   }

   /**
    * Starts from the entity's default value object, so fields not set keep their defaults.
    */
   @Override
   public DynamicVO save() throws Exception {
      DynamicVO vo = (DynamicVO) JapeFactory.getEntityFacade().getDefaultValueObjectInstance(entityName);
      for (Map.Entry<String, Object> value : values.entrySet()) {
         vo.setProperty(value.getKey(), value.getValue());
      }
      return (DynamicVO) JapeFactory.getEntityFacade().createEntity(entityName, vo).getValueObject();
   }
}
