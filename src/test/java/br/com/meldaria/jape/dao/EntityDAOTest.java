package br.com.meldaria.jape.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.meldaria.jape.JapeTestDatabase;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapperImpl;

import java.util.Collection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules the CRUD jobs rest on: the finder's SQL and row limit, and what a save may not
 * change.
 */
class EntityDAOTest {
    private static EntityDAO dao;

    @BeforeAll
    static void rows() throws Exception {
        JapeTestDatabase.prepare();
        JapeWrapperImpl produto = new JapeWrapperImpl("Produto");
        for (int i = 1; i <= 3; i++) produto.create().set("CODPROD", i).set("DESCRPROD", "Item " + i).save();
        dao = JapeFactory.getEntityFacade().getDAOInstance("Produto");
    }

    @Test
    void finderSqlJoinsWhereOrderAndLockAndTheRowLimitApplies() throws Exception {
        assertEquals("SELECT CODPROD, DESCRPROD, VLRVENDA, DTALTER FROM PRODUTO WHERE (CODPROD > ?) ORDER BY CODPROD DESC FOR UPDATE",
                dao.buildSelect("CODPROD > ?", "CODPROD DESC", true));
        assertEquals("SELECT CODPROD, DESCRPROD, VLRVENDA, DTALTER FROM PRODUTO", dao.buildSelect(" ", null, false));
        FinderWrapper finder = new FinderWrapper("Produto", "CODPROD > ?", new Object[]{0});
        finder.setOrderBy("CODPROD DESC");
        finder.setMaxResults(2);
        Collection<?> found = dao.findEntities(finder);
        assertEquals(2, found.size());
        assertEquals(3, ((Number) ((DynamicVO) found.iterator().next()).getProperty("CODPROD")).intValue());
    }

    @Test
    void aSaveCannotChangeTheKeyNorSetUnknownFields() {
        JapeWrapperImpl produto = new JapeWrapperImpl("Produto");
        assertThrows(IllegalArgumentException.class, () -> produto.prepareToUpdateByPK(1).set("CODPROD", 9).update());
        assertThrows(IllegalArgumentException.class, () -> produto.prepareToUpdateByPK(1).set("NAOEXISTE", 9).update());
    }
}
