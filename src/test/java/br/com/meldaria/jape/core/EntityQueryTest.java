package br.com.meldaria.jape.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import br.com.meldaria.jape.JapeTestDatabase;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapperImpl;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * EntityQuery reads rows forward only, with parameters, order and a row limit, on MariaDB.
 */
class EntityQueryTest {
    private static EntityDAO dao;

    @BeforeAll
    static void rows() throws Exception {
        JapeTestDatabase.prepare();
        JapeWrapperImpl produto = new JapeWrapperImpl("Produto");
        for (int i = 1; i <= 4; i++) produto.create().set("CODPROD", i).set("DESCRPROD", "Item " + i).save();
        dao = JapeFactory.getEntityFacade().getDAOInstance("Produto");
    }

    @Test
    void resultGivesTheFirstRowInOrder() throws Exception {
        assertEquals("Item 4", EntityQuery.build(dao).where("CODPROD > ?").param(1).orderBy("CODPROD DESC").maxResults(2).result().getProperty("DESCRPROD"));
        assertNull(EntityQuery.build(dao).where("CODPROD > ?").param(10).result());
    }

    @Test
    void iterationStopsAtTheRowLimitOrWhenTheCallbackSaysSo() throws Exception {
        final List<Object> seen = new ArrayList<Object>();
        EntityQuery.build(dao).where("CODPROD >= ?").param(2).orderBy("CODPROD").maxResults(2).iterateOnResult(vo -> seen.add(vo.getProperty("CODPROD")) || true);
        assertEquals(2, seen.size());
        seen.clear();
        EntityQuery.build(dao).orderBy("CODPROD").iterateOnResult(vo -> seen.add(vo.getProperty("CODPROD")) && seen.size() < 3);
        assertEquals(3, seen.size());
    }
}
