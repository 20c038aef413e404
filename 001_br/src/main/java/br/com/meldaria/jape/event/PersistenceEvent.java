package br.com.meldaria.jape.event;

import br.com.meldaria.jape.bmp.AbstractBMPEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.EntityVO;

import java.util.Map;

/**
 * What a listener is told of one row: its value object, the moment (the codes of EventDispatcher),
 * the JDBC access of the operation, the entity instance, the fields changed and the entity's DAO.
 */
public class PersistenceEvent {
   private EntityVO vo;
   private int when;
   private JdbcWrapper jdbcWrapper;
   private AbstractBMPEntity source;
   private Map modifiedFields;
   private EntityDAO dao;
   private Map transferData;
   private TransactionContext transactionContext;

   public PersistenceEvent(EntityVO vo, int when, JdbcWrapper jdbcWrapper, AbstractBMPEntity source,
         Map modifiedFields, EntityDAO dao, Map transferData) {
      this.vo = vo;
      this.when = when;
      this.jdbcWrapper = jdbcWrapper;
      this.source = source;
      this.modifiedFields = modifiedFields;
      this.dao = dao;
      this.transferData = transferData;
   }

   public EntityVO getVo() {
      return vo;
   }

   public int getWhen() {
      return when;
   }

   public JdbcWrapper getJdbcWrapper() {
      return jdbcWrapper;
   }

   public AbstractBMPEntity getSource() {
      return source;
   }

   /**
    * Field name to its old value; null when the operation changes no fields.
    */
   public Map getModifiedFields() {
      return modifiedFields;
   }

   public EntityDAO getDao() {
      return dao;
   }

   public Map getTransferData() {
      return transferData;
   }

   /**
    * Null unless the listener is a TransactionListener inside a transaction.
    */
   public TransactionContext getTransactionContext() {
      return transactionContext;
   }

   public void setTransactionContext(TransactionContext transactionContext) {
      this.transactionContext = transactionContext;
   }
}
