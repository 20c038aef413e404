package br.com.meldaria.jape.bmp;

import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.RemoveException;

/**
 * A stored entity instance found or created through its DAO: loads its row on demand, stores the
 * properties set on a value object, and removes its row.
 */
public abstract class AbstractBMPEntity implements PersistentLocalEntity {
    private final EntityDAO dao;
    private final EntityPrimaryKey primaryKey;
    private DynamicVO loaded;
    private boolean removed;

    protected AbstractBMPEntity(EntityDAO dao, EntityPrimaryKey primaryKey, DynamicVO loaded) {
        this.dao = dao;
        this.primaryKey = primaryKey;
        this.loaded = loaded;
    }

    public EntityPrimaryKey getPrimaryKey() {
        return primaryKey;
    }

    public boolean isValid() {
        return !removed;
    }

    /**
     * A copy of the row's data; changes to it are saved only through setValueObject.
     */
    public EntityVO getValueObject() {
        if (removed) throw new PersistenceError("Instância removida: " + dao.getEntityName() + " " + primaryKey);
        try {
            if (loaded == null) loaded = dao.load(primaryKey);
        } catch (Exception e) {
            PersistenceError.throwMe(e);
        }
        DynamicVO copy = loaded.buildClone();
        copy.clearModifiedProperties();
        return copy;
    }

    public EntityVO getValueObject(String voName) {
        return getValueObject();
    }

    public void setValueObject(EntityVO vo) {
        try {
            if (dao.store(this, (DynamicVO) vo)) loaded = null;
        } catch (Exception e) {
            PersistenceError.throwMe(e);
        }
    }

    public void remove() throws RemoveException {
        dao.remove(this);
        removed = true;
    }

    public EJBLocalHome getEJBLocalHome() {
        throw new IllegalStateException("Entidade sem EJBLocalHome: " + dao.getEntityName());
    }

    public boolean isIdentical(EJBLocalObject o) {
        return o instanceof AbstractBMPEntity && ((AbstractBMPEntity) o).dao == dao && primaryKey.equals(((AbstractBMPEntity) o).primaryKey);
    }
}
