package br.com.meldaria.jape.wrapper.fluid.impl;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;

import java.util.LinkedHashMap;
import java.util.Map;

public class FluidUpdateVOImpl implements FluidUpdateVO {
   private final String entityName;
   private final EntityPrimaryKey key;
   private final Map<String, Object> values = new LinkedHashMap<String, Object>();

   public FluidUpdateVOImpl(String entityName, EntityPrimaryKey key) {
      this.entityName = entityName;
      this.key = key;
   }

   @Override
   public FluidUpdateVO set(String field, Object value) {
      values.put(field, value);
      return this;
   }

   /**
    * A key with no row fails here with the facade's not-found exception.
    */
   @Override
   public void update() throws Exception {
      PersistentLocalEntity entity = JapeFactory.getEntityFacade().findEntityByPrimaryKey(entityName, key);
      DynamicVO vo = (DynamicVO) entity.getValueObject();
      for (Map.Entry<String, Object> value : values.entrySet()) {
         vo.setProperty(value.getKey(), value.getValue());
      }
      entity.setValueObject(vo);
   }
}
