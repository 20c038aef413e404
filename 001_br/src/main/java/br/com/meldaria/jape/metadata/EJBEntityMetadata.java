package br.com.meldaria.jape.metadata;

import java.io.Serializable;

/**
 * What the EJB deployment tells of one entity bean: names, interfaces, JNDI name and commit
 * option.
 */
public class EJBEntityMetadata implements Serializable {
   private String name;
   private String local;
   private String localHome;
   private String ejbClass;
   private String localJndiName;
   private byte commitOption;

   public EJBEntityMetadata(String name, String local, String localHome, String ejbClass, String localJndiName,
         byte commitOption) {
      this.name = name;
      this.local = local;
      this.localHome = localHome;
      this.ejbClass = ejbClass;
      this.localJndiName = localJndiName;
      this.commitOption = commitOption;
   }

   public String getName() {
      return name;
   }
}
