package br.com.meldaria.jape.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.jape.JapeTestDatabase;
import br.com.meldaria.jape.core.Jape;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeWrapperImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Lazy references declared in the entity XML (src/test/resources/.../ref-provider.xml): a 1:N from
 * RefProduto to its RefItems, a 1:1 from RefItem to the example's Produto and one back to RefProduto.
 */
class ReferencesTest {

   @Test
   void proxiesLoadOneToManyAndOneToOneReferences() throws Exception {
      JapeTestDatabase.prepare();
      JapeTestDatabase.execute("CREATE TABLE IF NOT EXISTS REFITEM (NUMITEM INT PRIMARY KEY, CODPROD INT)");
      JapeTestDatabase.execute("DELETE FROM REFITEM");
      JapeTestDatabase.execute("INSERT INTO PRODUTO (CODPROD, DESCRPROD) VALUES (1, 'Caneta'), (2, 'Lapis')");
      JapeTestDatabase.execute("INSERT INTO REFITEM VALUES (10, 1), (11, 1), (12, 2), (13, 99)");
      Jape.init("ref");

      DynamicVO produto = new JapeWrapperImpl("RefProduto").findByPK(1);
      ReferenceProxy itens = (ReferenceProxy) produto.getProperty("Itens");
      Collection loaded = (Collection) itens.getReference(false);
      List<Object> keys = new ArrayList<Object>();
      for (Object item : loaded) {
         keys.add(((DynamicVO) item).getProperty("NUMITEM"));
         assertTrue(((DynamicVO) item).getProperty("PRODUTO") instanceof ReferenceProxy);
      }
      assertEquals("[11, 10]", keys.toString());

      // Resolving the value object loads its references, and theirs.
      produto.resolveProxies();
      DynamicVO item = (DynamicVO) ((List) produto.getProperty("Itens")).get(0);
      assertEquals("Caneta", ((DynamicVO) item.getProperty("Produto")).getProperty("DESCRPROD"));
      // A reference back to a value object being resolved gets that object, so the cycle ends.
      assertSame(produto, item.getProperty("Pai"));

      // A 1:1 whose target row is missing gives null; a 1:N without rows an empty collection.
      DynamicVO orphan = new JapeWrapperImpl("RefItem").findByPK(13);
      assertNull(((ReferenceProxy) orphan.getProperty("Produto")).getReference(true));
      JapeTestDatabase.execute("DELETE FROM REFITEM WHERE CODPROD = 2");
      assertTrue(((Collection) ((ReferenceProxy) new JapeWrapperImpl("RefProduto").findByPK(2).getProperty("Itens")).getReference(true)).isEmpty());
   }
}
