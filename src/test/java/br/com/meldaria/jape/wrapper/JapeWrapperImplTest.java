package br.com.meldaria.jape.wrapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.jape.JapeTestDatabase;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The JapeWrapper jobs on the example entity Produto, on MariaDB.
 */
class JapeWrapperImplTest {
    private final JapeWrapper produto = new JapeWrapperImpl("Produto");

    @BeforeEach
    void rows() throws Exception {
        JapeTestDatabase.prepare();
        produto.create().set("CODPROD", 1).set("DESCRPROD", "Caneta").set("VLRVENDA", new BigDecimal("2.50")).save();
        produto.create().set("CODPROD", 2).set("DESCRPROD", "Borracha").set("VLRVENDA", new BigDecimal("1.00")).save();
        produto.create().set("CODPROD", 3).set("DESCRPROD", "Caderno").set("VLRVENDA", new BigDecimal("15.90")).save();
    }

    @Test
    void createGeneratesTheNextKeyAndReturnsTheStoredRow() throws Exception {
        DynamicVO vo = produto.create().set("DESCRPROD", "Lápis").save();
        assertEquals(0, new BigDecimal("4").compareTo(new BigDecimal(vo.getProperty("CODPROD").toString())));
        assertEquals("Lápis", produto.findByPK(4).getProperty("descrprod"));
    }

    @Test
    void findsByKeyOneAndMany() throws Exception {
        assertEquals("Borracha", produto.findByPK(2).getProperty("DESCRPROD"));
        assertNull(produto.findByPK(99));
        assertEquals("Caderno", produto.findOne("DESCRPROD LIKE ?", "Cad%").getProperty("DESCRPROD"));
        assertNull(produto.findOne("CODPROD > ?", 10));
        assertEquals(2, produto.find("VLRVENDA < ?", new BigDecimal("10")).size());
        assertEquals(3, produto.find("1 = 1").size());
        assertEquals(list("Caderno", "Caneta", "Borracha"), names(produto.findAndOrderBy("VLRVENDA > ?", "VLRVENDA DESC", 0)));
    }

    @Test
    void updatesOnlyTheFieldsSet() throws Exception {
        produto.prepareToUpdateByPK(1).set("VLRVENDA", new BigDecimal("3.10")).update();
        DynamicVO vo = produto.findByPK(1);
        assertEquals(new BigDecimal("3.10"), vo.getProperty("VLRVENDA"));
        assertEquals("Caneta", vo.getProperty("DESCRPROD"));
        produto.prepareToUpdate(vo).set("DESCRPROD", "Caneta azul").update();
        assertEquals("Caneta azul", produto.findByPK(1).getProperty("DESCRPROD"));
    }

    @Test
    void deletesByKeyAndByCriteria() throws Exception {
        assertTrue(produto.delete(1));
        assertFalse(produto.delete(1));
        assertEquals(2, produto.deleteByCriteria("CODPROD >= ?", 2));
        assertTrue(produto.find("1 = 1").isEmpty());
    }

    private static List<String> list(String... s) {
        return java.util.Arrays.asList(s);
    }

    private static List<String> names(Collection<DynamicVO> vos) {
        List<String> r = new ArrayList<String>();
        for (DynamicVO vo : vos) r.add((String) vo.getProperty("DESCRPROD"));
        return r;
    }
}
