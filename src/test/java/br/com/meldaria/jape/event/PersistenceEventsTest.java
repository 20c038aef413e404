package br.com.meldaria.jape.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.meldaria.jape.PersistenceError;

import br.com.meldaria.jape.JapeTestDatabase;
import br.com.meldaria.jape.core.Jape;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.JapeWrapperImpl;

import java.util.ArrayList;
import java.util.List;

import javax.transaction.TransactionManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Persistence events of an entity with an <event-listener> (beforeUpdate excluded; the global
 * listener still gets it) and of the global listener named by global.event.listener.impl (META-INF/evt-jape-cfg.xml).
 */
class PersistenceEventsTest {
   static final List<String> EVENTS = new ArrayList<String>();

   @BeforeAll
   static void load() throws Exception {
      JapeTestDatabase.bind();
      Jape.init("evt");
   }

   @BeforeEach
   void emptyTable() throws Exception {
      JapeTestDatabase.prepare();
      EVENTS.clear();
   }

   @Test
   void listenersGetTheEventsOfCreateUpdateAndDelete() throws Exception {
      JapeWrapper produto = new JapeWrapperImpl("ProdutoEvt");
      produto.create().set("CODPROD", 1).set("DESCRPROD", "Caneta").save();
      produto.create().set("CODPROD", 2).set("DESCRPROD", "Lápis").save();
      produto.prepareToUpdateByPK(2).set("DESCRPROD", "Lápis B").update();
      produto.delete(1);
      assertEquals("[entity beforeInsert 1, global beforeInsert 1, entity afterInsert 1, global afterInsert 1, "
            + "entity beforeInsert 2, global beforeInsert 2, entity afterInsert 2, global afterInsert 2, "
            + "global beforeUpdate Lápis B, entity afterUpdate Lápis B, global afterUpdate Lápis B, "
            + "entity beforeDelete [1], global beforeDelete [1], entity afterDelete [1], global afterDelete [1]]", EVENTS.toString());
   }

   @Test
   void includeListFiltersOnlyTheEntityListenerAndAMissingListenerClassStopsTheInsert() throws Exception {
      new JapeWrapperImpl("ProdutoEvtInc").create().set("CODPROD", 5).set("DESCRPROD", "Régua").save();
      assertEquals("[global beforeInsert 5, entity afterInsert 5, global afterInsert 5]", EVENTS.toString());

      JapeWrapper bad = new JapeWrapperImpl("ProdutoEvtBad");
      PersistenceError e = assertThrows(PersistenceError.class, () -> bad.create().set("CODPROD", 6).set("DESCRPROD", "X").save());
      assertEquals("Erro ao instanciar EventListener para a entidade 'ProdutoEvtBad' :nao.Existe", e.getMessage());
      assertNull(bad.findByPK(6));
   }

   @Test
   void transactionListenerGetsTheKeysOfTheTransactionBeforeCommit() throws Exception {
      TransactionManager tm = JapeTestDatabase.transactionManager();
      JapeWrapper produto = new JapeWrapperImpl("ProdutoEvtTx");
      JapeSession.SessionHandle hnd = JapeSession.open();
      try {
         tm.begin();
         produto.create().set("CODPROD", 7).set("DESCRPROD", "Cola").save();
         produto.create().set("CODPROD", 8).set("DESCRPROD", "Clips").save();
         produto.prepareToUpdateByPK(7).set("DESCRPROD", "Cola branca").update();
         tm.commit();
      } finally {
         JapeSession.close(hnd);
      }
      assertEquals("[global beforeInsert 7, entity afterInsert 7, global afterInsert 7, global beforeInsert 8, entity afterInsert 8, "
            + "global afterInsert 8, global beforeUpdate Cola branca, entity afterUpdate Cola branca, global afterUpdate Cola branca, "
            + "beforeCommit [[7], [8]] [[7]] []]", EVENTS.toString());
   }

   /**
    * Records each callback with the row's key or new description.
    */
   public abstract static class Recorder implements PersistenceEventListener {
      private void record(String method, PersistenceEvent e) {
         Object what = e.getVo() == null ? ((EntityPrimaryKey) e.getSource().getPrimaryKey()).toString()
               : (e.getWhen() < 2 ? ((DynamicVO) e.getVo()).getProperty("CODPROD") : ((DynamicVO) e.getVo()).getProperty("DESCRPROD"));
         EVENTS.add(name() + " " + method + " " + what);
      }

      abstract String name();

      public void start() {
      }

      public void beforeInsert(PersistenceEvent e) {
         record("beforeInsert", e);
      }

      public void afterInsert(PersistenceEvent e) {
         record("afterInsert", e);
      }

      public void beforeDelete(PersistenceEvent e) {
         record("beforeDelete", e);
      }

      public void afterDelete(PersistenceEvent e) {
         record("afterDelete", e);
      }

      public void beforeUpdate(PersistenceEvent e) {
         record("beforeUpdate", e);
      }

      public void afterUpdate(PersistenceEvent e) {
         record("afterUpdate", e);
      }

      public void afterLoadValueObject(PersistenceEvent e) {
      }

      public void updateRequired(PersistenceEvent e) {
      }

      public void afterRetrieveValueObject(PersistenceEvent e) {
      }

      public void transferData(PersistenceEvent e) {
      }
   }

   public static class EntityListener extends Recorder {
      String name() {
         return "entity";
      }
   }

   public static class TxListener extends EntityListener implements TransactionListener {
      public void beforeCommit(TransactionContext ctx) {
         EVENTS.add("beforeCommit " + ctx.getInserted() + " " + ctx.getUpdated() + " " + ctx.getDeleted());
      }
   }

   public static class GlobalListener extends Recorder {
      String name() {
         return "global";
      }
   }
}
