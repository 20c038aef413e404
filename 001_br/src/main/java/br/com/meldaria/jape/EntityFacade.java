/*
 * Routes persistence calls for named entities to the EntityDAO registered in EntityDAOLocator. The
 * lookup uses the bare entity name, or "provider:entity" when a provider is set. Finder, create
 * and key-lookup methods fetch the DAO's EntityInvocation and invoke the matching home method
 * reflectively on its home object. The AsVO variants then read the entity's value object and can
 * wrap it in an interface. registryEntity, unregistryEntity and restartEntity keep the
 * MetaDataProvider's entity list and the locator's DAO registry in step, and every constructor
 * runs Jape.initialize() first.
 */
package br.com.meldaria.jape;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.Jape;
import br.com.meldaria.jape.dao.DataSourceDescriptor;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityDAOLocator;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.ejbcontainer.EntityContainer;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityMetadataImpl;
import br.com.meldaria.jape.metadata.MetaDataProvider;
import br.com.meldaria.jape.metadata.MetaDataProviderFactory;
import br.com.meldaria.jape.util.DataSourceWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.Reflector;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;

import org.jdom.Element;

/**
 * <p>
 * Fachada para acesso aos Daos.
 */
public class EntityFacade implements Serializable {
    /**
     * Shared instance created on the first getSingleton call with a null provider, so its lookups
     * use bare entity names and getDSDescriptor and registryEntity reject it.
     */
    private static transient EntityFacade singleton;
    /**
     * Fixed at construction; null selects bare-name DAO lookup, otherwise DAO names are qualified
     * as provider:entity.
     */
    private String providerName;

    /**
     * @return the singleton
     */
    public static EntityFacade getSingleton() {
        if (singleton == null) singleton = new EntityFacade();
        return singleton;
    }

    public EntityFacade() {
        this(null);
    }

    public EntityFacade(String provider) {
        providerName = provider;
        // Runs on each construction, including every getInstance call, before any DAO lookup can
        // happen.
        Jape.initialize();
    }

    public static EntityFacade getInstance(String provider) {
        // Builds a new facade on every call; unlike getSingleton, nothing is cached.
        return new EntityFacade(provider);
    }

    public void clearSessionCache(String entityName) throws Exception {
        EntityDAO dao = getDao(entityName);
        // Only the session cache of this entity's container is cleared; the DAO itself stays
        // registered.
        dao.getEntityContainer().cleanSessionCache();
    }

    public PersistentLocalEntity createEntity(String entityName, EntityVO vo) throws Exception {
        EntityDAO.EntityInvocation invocation = getInvocation(entityName);

        Method mi = invocation.getCreateEntityMethod();
        // The vo is the single argument to the home's create method, and the result is cast to
        // PersistentLocalEntity.
        return (PersistentLocalEntity) Reflector.invokeMethod(mi, invocation.getHomeObject(), new Object[]{vo});
    }

    public Collection findByDynamicFilter(String entityName, String filter) throws Exception {
        EntityDAO.EntityInvocation invocation = getInvocation(entityName);

        Method mi = invocation.getFindByDynamicFilterMethod();
        // The raw filter string goes unchanged to the home's dynamic-filter finder.
        return (Collection) Reflector.invokeMethod(mi, invocation.getHomeObject(), new Object[]{filter});
    }

    public Collection findByDynamicFinder(String entityName, FinderWrapper finder) throws Exception {
        EntityDAO.EntityInvocation invocation = getInvocation(entityName);

        Method mi = invocation.getFindByDynamicFinderMethod();
        return (Collection) Reflector.invokeMethod(mi, invocation.getHomeObject(), new Object[]{finder});
    }

    public Collection findByDynamicFinder(FinderWrapper finder) throws Exception {
        // The entity name comes from the finder itself, so the finder must name its entity.
        EntityDAO.EntityInvocation invocation = getInvocation(finder.getEntity());

        Object home = invocation.getHomeObject();
        Method mi = invocation.getFindByDynamicFinderMethod();
        return (Collection) Reflector.invokeMethod(mi, home, new Object[]{finder});
    }

    public Collection findByDynamicFinderAsVO(FinderWrapper finder) throws Exception {
        return findByDynamicFinderAsVO(finder, null);
    }

    public Collection findByDynamicFinderAsVO(FinderWrapper finder, Class wrapperInterface) throws Exception {
        Collection result = findByDynamicFinder(finder);
        // A forward-only collection is returned as it is, receiving the wrapper interface only
        // when one is given; any other collection is converted by ValueObjectManager, which also
        // receives the possibly null wrapper.
        if (result instanceof EntityDAO.ForwardOnlyVOCollection) {
            if (wrapperInterface != null) {
                ((EntityDAO.ForwardOnlyVOCollection) result).setWrapperInterface(wrapperInterface);
            }
            return result;
        }
        return ValueObjectManager.getSingleton().getValueObjects(result, wrapperInterface);
    }

    public PersistentLocalEntity findEntityByPrimaryKey(String entityName, Object[] keyValues) throws Exception {
        return findEntityByPrimaryKey(entityName, new EntityPrimaryKey(keyValues));
    }

    public PersistentLocalEntity findEntityByPrimaryKey(String entityName, final EntityPrimaryKey key) throws Exception {
        EntityDAO.EntityInvocation invocation = getInvocation(entityName);

        Method mi = invocation.getFindByPkMethod();
        PersistentLocalEntity persistentEntity = (PersistentLocalEntity) Reflector.invokeMethod(mi, invocation.getHomeObject(), new Object[]{key});

        // With entity beans, an entity that comes back invalid is checked by loading its value
        // object. A failure becomes ObjectNotFoundException naming the entity and key; a success
        // leads to a second lookup whose result is returned. Without entity beans, the first
        // result is returned unchecked.
        if (invocation.getUseEntityBean() && !persistentEntity.isValid()) {
            try {
                persistentEntity.getValueObject();
            } catch (Exception e) {
                throw (new ObjectNotFoundException("Instância de entidade '" + entityName + "' não encontrada: " + key));
            }
            persistentEntity = (PersistentLocalEntity) Reflector.invokeMethod(mi, invocation.getHomeObject(), new Object[]{key});
        }
        return persistentEntity;
    }

    public PersistentLocalEntity findEntityByPrimaryKey(String entityName, Object keyValue) throws Exception {
        // A single key value becomes a one-element EntityPrimaryKey.
        return findEntityByPrimaryKey(entityName, new EntityPrimaryKey(new Object[]{keyValue}));
    }

    public EntityVO findEntityByPrimaryKeyAsVO(String entityName, EntityPrimaryKey key) throws Exception {
        // Any lookup failure propagates before getValueObject is reached.
        return findEntityByPrimaryKey(entityName, key).getValueObject();
    }

    public EntityVO findEntityByPrimaryKeyAsVO(String entityName, Object[] keyValues) throws Exception {
        return findEntityByPrimaryKey(entityName, new EntityPrimaryKey(keyValues)).getValueObject();
    }

    public EntityVO findEntityByPrimaryKeyAsVO(String entityName, Object keyValue) throws Exception {
        // An EntityPrimaryKey passed as a plain Object is used directly instead of being nested
        // inside a new one-element key.
        return findEntityByPrimaryKey(entityName, (keyValue instanceof EntityPrimaryKey ? (EntityPrimaryKey) keyValue : new EntityPrimaryKey(new Object[]{keyValue}))).getValueObject();
    }

    public EntityVO findEntityByPrimaryKeyAsVO(String entityName, EntityPrimaryKey key, Class voClass) throws Exception {
        // The value object must be a DynamicVO, otherwise the cast throws ClassCastException;
        // wrapInterface then exposes it through voClass.
        return ((DynamicVO) findEntityByPrimaryKey(entityName, key).getValueObject()).wrapInterface(voClass);
    }

    public EntityVO findEntityByPrimaryKeyAsVO(String entityName, Object[] keyValues, Class voClass) throws Exception {
        return ((DynamicVO) findEntityByPrimaryKey(entityName, new EntityPrimaryKey(keyValues)).getValueObject()).wrapInterface(voClass);
    }

    public EntityVO findEntityByPrimaryKeyAsVO(String entityName, Object keyValue, Class voClass) throws Exception {
        return ((DynamicVO) findEntityByPrimaryKey(entityName, new EntityPrimaryKey(new Object[]{keyValue})).getValueObject()).wrapInterface(voClass);
    }

    /**
     * Cria um JdbcWrapper para outra fonte de dados, prefixando o nome JNDI com "java:/" quando necessário.
     */
    public static JdbcWrapper getJdbcWrapperFromOtherDataSource(String dsName) throws Exception {
        try {
            String jndiName = dsName;
            // For example "jdbc/Other" becomes "java:/jdbc/Other", while "java:/jdbc/Other" is
            // kept as given.
            if (!jndiName.startsWith("java:/")) {
                jndiName = "java:/" + jndiName;
            }
            DataSourceWrapper dataSourceWrapper = new DataSourceWrapper(jndiName);
            // The dialect here is always the Oracle one, whatever database the data source points
            // to.
            DataSourceDescriptor dsDescriptor = new DataSourceDescriptor(dataSourceWrapper, jndiName, EntityMetaData.ORACLE_DIALECT);
            return new JdbcWrapper(dsDescriptor, 0, 0);
        } catch (Exception e) {
            // Any failure is rethrown as a checked Exception naming dsName, with the original as
            // its cause; this includes a null dsName failing on startsWith.
            Exception error = new Exception("Erro ao iniciar fonte de dados de outro BD. Verifique se o DataSource está corretamente configurado: " + dsName);
            error.initCause(e);
            throw error;
        }
    }

    public EntityDAO getDAOInstance(String entityName) throws Exception {
        return getDao(entityName);
    }

    /**
     * Retorna o DataSourceDescriptor - ou descritor da fonte de dados para este provider. Se o provider não estiver definido, lança PersistenceError.
     */
    public DataSourceDescriptor getDSDescriptor() {
        try {
            // This IllegalStateException is caught just below, so callers see it only as the cause
            // of a PersistenceError.
            if (providerName == null) throw new IllegalStateException("Provider não definido.");
            MetaDataProvider prov = MetaDataProviderFactory.getInstance().getMetaDataProvider(providerName);
            // The same data source name serves both the wrapper and the descriptor, and Math.max
            // raises any provider dialect lower than the Oracle constant up to it.
            return new DataSourceDescriptor(new DataSourceWrapper(prov.getDataSourceName()), prov.getDataSourceName(), Math.max(prov.getDialect(), EntityMetaData.ORACLE_DIALECT));
        } catch (Exception e) {
            // PersistenceError is thrown without a throws clause, so it is unchecked and reaches
            // callers such as getJdbcWrapper() undeclared.
            PersistenceError error = new PersistenceError("Erro ao inicializar datasource para provider " + providerName + ".");
            error.initCause(e);
            throw error;
        }
    }

    public EntityVO getDefaultValueObjectInstance(String entityName) throws Exception {
        return getDao(entityName).getDefaultValueObjectInstance();
    }

    public EntityVO getDefaultValueObjectInstance(String entityName, Class wrapperInterface) throws Exception {
        EntityVO vo = getDao(entityName).getDefaultValueObjectInstance();
        // A null wrapperInterface returns the DAO's default value object unwrapped.
        return (wrapperInterface == null ? vo : ((DynamicVO) vo).wrapInterface(wrapperInterface));
    }

    public JdbcWrapper getJdbcWrapper() {
        // A fresh wrapper is built on each call from the provider's descriptor, so it fails the
        // same way when no provider is set.
        return new JdbcWrapper(getDSDescriptor(), 0, 0);
    }

    public JdbcWrapper getJdbcWrapper(String entityName) throws Exception {
        // Unlike getJdbcWrapper(), this wrapper comes from the entity's own DAO.
        return getDao(entityName).buildJdbcWrapper();
    }

    public EntityPrimaryKey getPrimaryKeyFromXMLElement(String entityName, Element pkElement) throws Exception {
        return getDao(entityName).getPrimaryKeyFromXMLElement(pkElement);
    }

    public EntityPrimaryKey getPrimaryKeyFromMap(String entityName, Map data) throws Exception {
        return getDao(entityName).getPrimaryKeyFromMap(data);
    }

    public void registryEntity(EntityMetaData entity) {
        // Both shorter overloads pass null for the container and for the previous DAO.
        registryEntity(entity, null);
    }

    public void registryEntity(EntityMetaData entity, EntityContainer entityContainer) {
        registryEntity(entity, entityContainer, null);
    }

    public void registryEntity(EntityMetaData entity, EntityContainer entityContainer, EntityDAO oldDaoInstance) {
        try {
            // This error and every other failure below are caught and handed to
            // PersistenceError.throwMe.
            if (providerName == null)
                throw new PersistenceError("Não existe um MetadataProvider definido para registro de entidade.");

            MetaDataProvider provider = MetaDataProviderFactory.getInstance().getMetaDataProvider(providerName);
            if (provider == null) throw new PersistenceError("Provider '" + providerName + "' não encontrado.");
            // The metadata joins the provider first; the provider's listener, if any, then sees it
            // before any DAO exists for it.
            provider.addEntity(entity);

            if (provider.getListener() != null) provider.getListener().afterLoadEntity(entity);

            EntityDAO dao = EntityDAOLocator.getSingleton().findEntityDAO(providerName, entity.getName(), false);
            // Any DAO already registered under this entity name is unregistered, so the new one
            // replaces it.
            if (dao != null) EntityDAOLocator.getSingleton().unregistryDAO(dao);

            if (oldDaoInstance == null) {
                dao = new EntityDAO(entity, entityContainer, null);
            } else {
                // Reusing the old DAO's script class loader carries it across a restart, which is
                // what restartEntity relies on when it passes its old DAO.
                dao = new EntityDAO(entity, entityContainer, oldDaoInstance.getCtxScriptClassLoader());
            }
            // The DAO is registered before initializeDAO, japeInitialized and lazyInitialization
            // run in that order, so a failure in any of them leaves it registered.
            EntityDAOLocator.getSingleton().registryDAO(dao);
            dao.initializeDAO();
            dao.japeInitialized();

            dao.lazyInitialization();
        } catch (Exception e) {
            PersistenceError.throwMe(e);
        }
    }

    public int removeByCriteria(FinderWrapper finder) throws Exception {
        // The caller's max-results value is saved, set to -1 for this query, and restored right
        // after it, so the finder comes back unchanged.
        int oldMaxRows = finder.getMaxResults();
        finder.setMaxResults(-1);

        Collection c = findByDynamicFinder(finder);

        finder.setMaxResults(oldMaxRows);

        // Entities are removed one at a time through their own remove, and the returned count is
        // the collection's size, so three matches return 3.
        Iterator ite = c.iterator();
        while (ite.hasNext()) {
            PersistentLocalEntity entity = (PersistentLocalEntity) ite.next();
            entity.remove();
        }

        return c.size();
    }

    public void removeEntity(String entityName, Object[] keyValues) throws Exception {
        removeEntity(entityName, new EntityPrimaryKey(keyValues));
    }

    public void removeEntity(String entityName, EntityPrimaryKey key) throws Exception {
        // Removal needs a successful lookup first, so a missing key raises the lookup's exception
        // instead of being ignored.
        findEntityByPrimaryKey(entityName, key).remove();
    }

    public void restartEntity(String entityName) throws Exception {
        // A missing provider raises PersistenceError, and a provider without a listener makes the
        // restart a silent no-op.
        MetaDataProvider provider = MetaDataProviderFactory.getInstance().getMetaDataProvider(providerName);
        if (provider == null) throw new PersistenceError("Provider '" + providerName + "' não encontrado.");

        if (provider.getListener() == null) return;

        EntityDAO dao = EntityDAOLocator.getSingleton().findEntityDAO(providerName, entityName, false);
        // A restart needs a DAO already registered for provider:entity; without one it fails with
        // IllegalStateException.
        if (dao == null)
            throw (new IllegalStateException("Não existe objeto de acesso a dados para a entidade: '" + providerName + ":" + entityName + "'."));

        //Resgata informações necessárias dos metadados da entidade.
        EntityMetaData entity = dao.getEntity();
        // Both the metadata and the container are read before unregistering, because they are
        // taken from the DAO being discarded.
        EntityContainer entityContainer = dao.getEntityContainer();

        //destrói a dao para a entidade, removendo-a do provider e a substitui pela nova instanciada.
        EntityDAOLocator.getSingleton().unregistryDAO(dao);
        provider.removeEntity(entityName);

        // A fresh EntityMetadataImpl under the same name receives only the properties copied
        // below; nothing else from the old metadata is transferred.
        EntityMetadataImpl newEntity = new EntityMetadataImpl(entity.getName());
        newEntity.setMainObject(entity.getMainObject());
        newEntity.setUseEntityBean(entity.useEntityBean());
        newEntity.setCommitType(entity.getCommitType());
        newEntity.setRuntime(entity.getRuntimeInfo());
        newEntity.setEventListeners(entity.getEventListeners());
        newEntity.setFinderListenerName(entity.getFinderListenerName());
        newEntity.setDatasourceForData(entity.getDatasourceForData());


        // View entities also keep their entity key and view flag; other entities get neither.
        if (entity.isView()) {
            newEntity.setEntityKey(entity.getEntityKey());
            newEntity.setView(true);
        }

        // Passing the old DAO keeps its script class loader, and the reused container, for the
        // replacement DAO.
        registryEntity(newEntity, entityContainer, dao);
    }

    public void transferDataToValueObject(String entityName, EntityVO vo, Map data) throws Exception {
        getDao(entityName).transferDataToValueObject(vo, data);
    }

    public void unregistryEntity(String entityName) {
        try {
            if (providerName == null)
                throw new PersistenceError("Não existe um MetadataProvider definido para registro de entidade.");
            MetaDataProvider provider = MetaDataProviderFactory.getInstance().getMetaDataProvider(providerName);
            if (provider == null) throw new PersistenceError("Provider '" + providerName + "' não encontrado.");

            // The DAO is dropped, if one exists, before the provider forgets the entity; unlike in
            // restartEntity, an absent DAO is not an error here.
            EntityDAO dao = EntityDAOLocator.getSingleton().findEntityDAO(providerName, entityName, false);
            if (dao != null) EntityDAOLocator.getSingleton().unregistryDAO(dao);

            provider.removeEntity(entityName);
        } catch (Exception e) {
            PersistenceError.throwMe(e);
        }
    }


    private EntityDAO getDao(String entityName) throws Exception {
        EntityDAO dao = null;
        // With no provider the name is looked up as given; otherwise provider "prov" and entity
        // "Pedido" give "prov:Pedido".
        if (providerName == null) {
            dao = EntityDAOLocator.getSingleton().findEntityDAOByName(entityName);
        } else {
            dao = EntityDAOLocator.getSingleton().findEntityDAOByName(providerName + ":" + entityName);
        }
        return dao;
    }

    private EntityDAO.EntityInvocation getInvocation(String entityName) throws Exception {
        // Each reflective call above starts from this invocation, which supplies the home object
        // and the Method objects to invoke on it.
        return getDao(entityName).getInvocation();
    }


    public PersistentLocalEntity saveEntity(String entityName, EntityVO vo) throws Exception {
        PersistentLocalEntity ple = null;
        try {
            EntityDAO dao = getDao(entityName);

            // The key is derived from the incoming value object, so the vo must be a DynamicVO
            // carrying its key fields.
            ple = findEntityByPrimaryKey(entityName, dao.getPrimaryKeyFromValueObject((DynamicVO) vo));
            EntityVO voDest = ple.getValueObject();
            // The incoming values are copied onto the stored value object, and the merged result
            // is then passed back to the entity through setValueObject.
            ValueObjectManager.getSingleton().copyValueObject((DynamicVO) vo, (DynamicVO) voDest);
            ple.setValueObject(voDest);
        } catch (FinderException ignored) {// nao encontrou, criar
            ple = createEntity(entityName, vo);
        }
        return ple;
    }
}
