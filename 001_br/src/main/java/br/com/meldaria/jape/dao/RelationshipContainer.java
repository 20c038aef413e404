package br.com.meldaria.jape.dao;

import java.util.HashMap;
import java.util.Map;

/**
 * What was last loaded through the references of one row: the target keys by reference name.
 */
public class RelationshipContainer {
   private Map<String, RelationshipLoad> oneToMany = new HashMap<String, RelationshipLoad>();
   private Map<String, EntityPrimaryKey> oneToOne = new HashMap<String, EntityPrimaryKey>();

   RelationshipLoad getOneToManyReferenceKeys(String referenceName) {
      return oneToMany.get(referenceName);
   }

   void setOneToManyReferenceKeys(String referenceName, RelationshipLoad load) {
      oneToMany.put(referenceName, load);
   }

   public EntityPrimaryKey getOneToOneReferenceKey(String referenceName) {
      return oneToOne.get(referenceName);
   }

   public void setOneToOneReferenceKey(String referenceName, EntityPrimaryKey key) {
      oneToOne.put(referenceName, key);
   }
}
