package br.com.meldaria.jape;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.jape.dao.EntityDAOLocator;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;

import java.math.BigDecimal;
import java.util.Collection;

import javax.ejb.DuplicateKeyException;
import javax.ejb.ObjectNotFoundException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * EntityFacade jobs on the example entity Produto, on MariaDB: bootstrap, find, create, save,
 * remove by criteria, and their not-found and duplicate-key paths.
 */
class EntityFacadeTest {
    private EntityFacade facade;

    public interface ProdutoVO extends DynamicVO {
        BigDecimal getCodProd();

        double getVlrVenda();

        void setDescrProd(String descr);
    }

    @BeforeEach
    void rows() throws Exception {
        JapeTestDatabase.prepare();
        facade = JapeFactory.getEntityFacade();
        create(10, "Mesa", "300.00");
        create(11, "Cadeira", "120.00");
    }

    private void create(int cod, String descr, String valor) throws Exception {
        DynamicVO vo = (DynamicVO) facade.getDefaultValueObjectInstance("Produto");
        vo.setProperty("CODPROD", cod);
        vo.setProperty("DESCRPROD", descr);
        vo.setProperty("VLRVENDA", new BigDecimal(valor));
        facade.createEntity("Produto", vo);
    }

    @Test
    void initializeLoadsTheProviderNamedInJapeCfg() throws Exception {
        assertNotNull(EntityDAOLocator.getSingleton().findEntityDAO("example", "Produto"));
        // Only a provider-bound facade finds entities: the bare entity name is refused.
        assertThrows(IllegalStateException.class, () -> EntityFacade.getSingleton().findEntityByPrimaryKey("Produto", 10));
    }

    @Test
    void findsByKeyAndByFinder() throws Exception {
        DynamicVO vo = (DynamicVO) facade.findEntityByPrimaryKeyAsVO("Produto", new EntityPrimaryKey(new Object[]{11}));
        assertEquals("Cadeira", vo.getProperty("DESCRPROD"));
        ProdutoVO typed = (ProdutoVO) facade.findEntityByPrimaryKeyAsVO("Produto", new EntityPrimaryKey(new Object[]{11}), ProdutoVO.class);
        assertEquals(new BigDecimal("11"), typed.getCodProd());
        typed.setDescrProd("Cadeira alta");
        assertEquals("Cadeira alta", typed.getProperty("DESCRPROD"));
        assertEquals(120.0, typed.getVlrVenda());
        ProdutoVO fresh = (ProdutoVO) ((DynamicVO) facade.getDefaultValueObjectInstance("Produto")).wrapInterface(ProdutoVO.class);
        assertEquals(0.0, fresh.getVlrVenda());
        FinderWrapper finder = new FinderWrapper("Produto", "VLRVENDA > ?", new Object[]{new BigDecimal("100")});
        finder.setOrderBy("CODPROD DESC");
        Collection<DynamicVO> found = facade.findByDynamicFinderAsVO(finder);
        assertEquals(11, ((Number) found.iterator().next().getProperty("CODPROD")).intValue());
        assertEquals(2, facade.findByDynamicFilter("Produto", "DESCRPROD LIKE 'M%' OR CODPROD = 11").size());
    }

    @Test
    void saveUpdatesAnExistingKeyAndCreatesANewOne() throws Exception {
        DynamicVO vo = (DynamicVO) facade.getDefaultValueObjectInstance("Produto");
        vo.setProperty("CODPROD", 10);
        vo.setProperty("VLRVENDA", new BigDecimal("280.00"));
        facade.saveEntity("Produto", vo);
        DynamicVO saved = (DynamicVO) facade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{10});
        assertEquals(new BigDecimal("280.00"), saved.getProperty("VLRVENDA"));
        assertEquals("Mesa", saved.getProperty("DESCRPROD"));

        vo.setProperty("CODPROD", 12);
        vo.setProperty("DESCRPROD", "Estante");
        facade.saveEntity("Produto", vo);
        assertEquals("Estante", ((DynamicVO) facade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{12})).getProperty("DESCRPROD"));
    }

    @Test
    void removesByKeyAndByCriteria() throws Exception {
        create(13, "Banco", "40.00");
        facade.removeEntity("Produto", new Object[]{13});
        FinderWrapper finder = new FinderWrapper("Produto", "CODPROD IN (?, ?)", new Object[]{10, 11});
        finder.setMaxResults(1);
        assertEquals(2, facade.removeByCriteria(finder));
        assertEquals(1, finder.getMaxResults());
        assertTrue(facade.findByDynamicFilter("Produto", null).isEmpty());
    }

    @Test
    void missingKeyAndDuplicateKeyRaiseTheCallersExceptions() throws Exception {
        assertThrows(ObjectNotFoundException.class, () -> facade.findEntityByPrimaryKey("Produto", new Object[]{99}));
        assertThrows(ObjectNotFoundException.class, () -> facade.removeEntity("Produto", new Object[]{99}));
        assertThrows(DuplicateKeyException.class, () -> create(10, "Outra mesa", "1.00"));
        assertEquals("Mesa", ((DynamicVO) facade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{10})).getProperty("DESCRPROD"));
    }
}
