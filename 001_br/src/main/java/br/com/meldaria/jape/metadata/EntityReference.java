/*
 * Describes one reference from an entity to another entity. It covers the relation type, the load
 * policy and period, cascade flags, member links, criteria and condition text, named parameters,
 * and map and sort settings. The cascade codes are separate bits, so one int can carry several of
 * them.
 */
package br.com.meldaria.jape.metadata;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

public abstract interface EntityReference extends Serializable {
   /**
    * Values for getRelationType.
    */
   public static final int ONE_TO_ONE_RELATION = 0;
   public static final int ONE_TO_MANY_RELATION = 1;
   /**
    * Values for getLoadPolicy: LOAD_ONCE is 0 even though it is declared third.
    */
   public static final int LOAD_ALWAYS = 1;
   public static final int LOAD_CASCADE = 2;
   public static final int LOAD_ONCE = 0;
   public static final int LOAD_PERIODICALY = 3;
   /**
    * Bit flags for getCascade that combine with OR; for example DELETE_CASCADE | INSERT_CASCADE
    * gives 5, and testing (cascade & UPDATE_CASCADE) != 0 on 5 gives false.
    */
   public static final int DELETE_CASCADE = 1;
   public static final int UPDATE_CASCADE = 2;
   public static final int INSERT_CASCADE = 4;

   public abstract void addMember(ReferenceLink value);

   public abstract int getCascade();

   public abstract String getCondition();

   public abstract String getCriteria();

   public abstract String getElementName();

   public abstract int getLoadPeriod();

   public abstract int getLoadPolicy();

   public abstract String getMapKey();

   public abstract String getMapType();

   public abstract Collection getMembers();

   public abstract String getName();

   public abstract Map getParameters();

   public abstract Object getParameter(String paramName);

   public abstract String getProviderName();

   public abstract int getRelationType();

   public abstract boolean isForceOneToOneCardinality();

   public abstract boolean isLazyLoad();

   public abstract boolean isNullable();

   public abstract void putParameter(String name, Object parameter);

   public abstract void setCriteria(String value);

   public abstract String getDescription();

   public abstract String getTargetEntity();

   public abstract String getSortedBy();

   public abstract String getValueObjectName();

   /**
    * Returns true unless an implementation overrides it.
    */
   default boolean isSameDomain() {
      return true;
   }
}
