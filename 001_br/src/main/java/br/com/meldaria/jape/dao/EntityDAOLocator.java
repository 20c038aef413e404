/*
 * Keeps one registry of entity DAOs and indexes it by metadata provider, by bean class, by simple
 * entity name, by table and by deployment context. It resolves a DAO by walking the provider
 * hierarchy, and childsByProvider holds the parent-to-child provider links for that walk.
 * registryDAO fills the indexes. The find methods check the fastFind cache, then the requested
 * provider, its children, and each ancestor in turn, and cache what they resolve. Registering or
 * unregistering clears fastFind. Context-scoped registrations can be marked undeployed and are
 * later replaced by a redeploy or removed by force together with their providers.
 */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.Jape;
import br.com.meldaria.jape.ejbcontainer.EntityContainer;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.MetaDataProvider;
import br.com.meldaria.jape.metadata.MetaDataProviderFactory;
import br.com.meldaria.jape.util.InMemoryDataSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Esta classe implementa o registrador de DAOS para entidades. Estes DAOS
 * devem ser carregados usando o método registryDAO() na inicialização.
 */

public class EntityDAOLocator {

    // implementando singleton
    private static EntityDAOLocator singleton;

    // variáveis de instância
    private Map childsByProvider;
    /**
     * Bean class name to DAO, filled only for entities that use entity beans. registryDAO rejects
     * a second DAO for the same class.
     */
    private Map entityDAOsByClasse;
    /**
     * Simple entity name to the most recently registered DAO with that name. Same-named entities
     * in different providers only produce a logged warning.
     */
    private Map entityDAOsByName;
    /**
     * Provider name to a map of entity name to DAO. This is the primary index, and every bulk
     * operation iterates it.
     */
    private Map entityDAOsByProvider;
    /**
     * Upper-cased table name to the list of DAOs that use that table. registryTableUses fills it
     * and unregistryDAO prunes it.
     */
    private Map entityDAOsPerTable;
    /**
     * Cache keyed "provider@dao", so provider "A" with DAO "B" gives "A@B". findEntityDAO may
     * store null here, and a null entry simply reads as a miss.
     */
    private Map fastFind;
    /**
     * Deployment context to the EntityDAOInfo records of the DAOs registered under that context,
     * used for undeploy and redeploy.
     */
    private Map<String, Collection<EntityDAOInfo>> entityDAOsPerCtx;

    /**
     * Colocando o construtor como privado para forçar uso do singleton.
     */
    private EntityDAOLocator() {
        // Each index is a synchronizedMap, so a single get, put or remove is serialized per map.
        // Sequences of calls across several maps are not made atomic by this.
        entityDAOsByClasse = Collections.synchronizedMap(new HashMap());
        entityDAOsByName = Collections.synchronizedMap(new HashMap());
        entityDAOsByProvider = Collections.synchronizedMap(new HashMap());
        childsByProvider = Collections.synchronizedMap(new HashMap());
        entityDAOsPerTable = Collections.synchronizedMap(new HashMap());
        fastFind = Collections.synchronizedMap(new HashMap());
        entityDAOsPerCtx = Collections.synchronizedMap(new HashMap<>());
    }

    /**
     * Retorna o singleton do localizador de DAOs.
     *
     * @return EntityDAOLocator
     */
    public static EntityDAOLocator getSingleton() {
        // The instance is created on the first call. After clearSingleton the next call builds a
        // fresh, empty locator.
        if (singleton == null) {
            singleton = new EntityDAOLocator();
        }

        return singleton;
    }

    /**
     * Limpa o singleton.
     */
    public static void clearSingleton() {
        // Only the static reference is dropped. Any caller still holding the old instance keeps
        // its populated maps.
        singleton = null;
    }

    /**
     * Limpa todos os DAOs carregados.
     */
    public void clean() {
        // Clears five of the indexes. entityDAOsPerTable and fastFind keep their contents.
        entityDAOsByClasse.clear();
        entityDAOsByName.clear();
        entityDAOsByProvider.clear();
        childsByProvider.clear();
        entityDAOsPerCtx.clear();
    }

    /**
     * Limpa o cache de referências circulares de todos os DAOs.
     */
    public void cleanDAOSCircularReferenceCache() throws IllegalArgumentException {
        // Visits every DAO in every provider container.
        Iterator ite = entityDAOsByProvider.entrySet().iterator();
        Map daos;
        Iterator iteDao;
        EntityDAO dao;

        while (ite.hasNext()) {
            daos = (Map) ((Map.Entry) ite.next()).getValue();
            iteDao = daos.entrySet().iterator();

            while (iteDao.hasNext()) {
                dao = (EntityDAO) ((Map.Entry) iteDao.next()).getValue();
                dao.cleanCircularReferenceCache();
            }
        }
    }

    /**
     * Retorna um DAO para o nome de entidade e nome de provider informados.
     *
     * @param providerName nome do provider
     * @param daoName      nome do DAO
     * @return EntityDAO
     * @throws Exception
     */
    public EntityDAO findEntityDAO(String providerName, String daoName) throws Exception {
        // Delegates with initialize set to true, so a DAO returned here has had lazyInitialization
        // called.
        return findEntityDAO(providerName, daoName, true);
    }

    /**
     * Retorna um DAO para o nome de entidade e nome de provider informados.
     *
     * @param providerName   nome do provider
     * @param daoName        nome do DAO
     * @param initialize     inicializar DAO
     * @return EntityDAO
     * @throws Exception
     */
    public EntityDAO findEntityDAO(String providerName, String daoName, boolean initialize) throws Exception {
        MetaDataProvider provider;
        Map daoContainer;
        String childName;
        Map childs;

        // A provider with no container of its own ends the search at once with null. Neither the
        // cache nor the hierarchy is consulted in that case.
        daoContainer = (Map) entityDAOsByProvider.get(providerName);

        if (daoContainer == null) {
            return null;
        }

        // On a cache hit the container lookup below is skipped. The key format matches
        // findEntityDAOByName, so both methods share hits.
        EntityDAO dao = (EntityDAO) fastFind.get(providerName + '@' + daoName);

        if (dao == null) {
            dao = (EntityDAO) daoContainer.get(daoName);
        }

        // verifica se o DAO pertence a algum filho
        if (dao == null) {
            // The child map's values are child provider names, which are read as names here. The
            // search stops at the first child holding daoName, in HashMap iteration order.
            childs = (Map) childsByProvider.get(providerName);

            if (childs != null) {
                Iterator ite = childs.entrySet().iterator();

                while ((dao == null) && ite.hasNext()) {
                    childName = (String) ((Map.Entry) ite.next()).getValue();
                    daoContainer = (Map) entityDAOsByProvider.get(childName);

                    if (daoContainer != null) {

                        dao = (EntityDAO) daoContainer.get(daoName);
                    }
                }
            }

            // verifica se o DAO pertence a algum pai
            if (dao == null) {
                // The ancestor walk starts at the parent of providerName. The factory must know
                // providerName here, and the loop ends when the factory returns null for the next
                // parent.
                provider = MetaDataProviderFactory.getInstance().getMetaDataProvider(providerName);
                provider = MetaDataProviderFactory.getInstance().getMetaDataProvider(provider.getParentName());

                // Example: for provider C with parent P, whose parent is R, the order is C, C's
                // children, then P, P's children (C again among them), then R and R's children.
                while ((dao == null) && (provider != null)) {
                    daoContainer = (Map) entityDAOsByProvider.get(provider.getName());

                    if (daoContainer != null) {

                        dao = (EntityDAO) daoContainer.get(daoName);
                    }

                    if (dao == null) {
                        childs = (Map) childsByProvider.get(provider.getName());

                        if (childs != null) {
                            Iterator ite = childs.entrySet().iterator();

                            while ((dao == null) && ite.hasNext()) {
                                childName = (String) ((Map.Entry) ite.next()).getValue();
                                daoContainer = (Map) entityDAOsByProvider.get(childName);

                                if (daoContainer != null) {

                                    dao = (EntityDAO) daoContainer.get(daoName);
                                }
                            }
                        }
                    }

                    provider = MetaDataProviderFactory.getInstance().getMetaDataProvider(provider.getParentName());
                }
            }
        }

        // Initialization is skipped when nothing was found or when the caller asked for an
        // uninitialized DAO.
        if (dao != null && initialize) {
            dao.lazyInitialization();
        }

        // Even a null result is cached. Because a null entry reads as a miss, the next call
        // repeats the full search.
        fastFind.put(providerName + '@' + daoName, dao);
        return dao;
    }

    /**
     * Retorna um DAO para a classe bmp informada.
     *
     * @param bmpClassName nome da classe bmp
     * @return EntityDAO
     * @throws PersistenceException
     */
    public EntityDAO findEntityDAOByClass(String bmpClassName) throws PersistenceException {
        // Only entity-bean DAOs are in this index. An unknown class raises PersistenceException
        // instead of returning null.
        EntityDAO dao = (EntityDAO) entityDAOsByClasse.get(bmpClassName);

        if (dao == null) {
            throw new PersistenceException("Não foi encontrado objeto de acesso a dados para este BMP: " + bmpClassName);
        } else {
            dao.lazyInitialization();
        }

        return dao;
    }

    /**
     * Retorna um DAO a partir do nome qualificado da entidade (provider:entidade).
     *
     * @param fullName nome completo da entidade
     * @return EntityDAO
     * @throws PersistenceException
     */
    public EntityDAO findEntityDAOByName(String fullName) throws PersistenceException {
        Map daoContainer = null;
        // The name must contain a colon; a name without one raises IllegalStateException. It is
        // split at the first colon and both halves are trimmed, so " core : Order" gives provider
        // "core" and DAO "Order", and "a:b:c" gives provider "a" and DAO "b:c".
        int providerIndex = fullName.indexOf(':');

        if (providerIndex == -1) {
            throw new IllegalStateException("'findEntityDAOByName' usando estratégia não segura: name-only");
        }

        String localProviderName = fullName.substring(0, providerIndex).trim();
        String daoName = fullName.substring(providerIndex + 1).trim();
        EntityDAO dao = (EntityDAO) fastFind.get(localProviderName + '@' + daoName);

        if (dao == null) {
            // Unlike findEntityDAO, a missing provider container throws here. On a cache hit this
            // check is skipped.
            daoContainer = (Map) entityDAOsByProvider.get(localProviderName);

            if (daoContainer == null) {
                throw new PersistenceException("Provider não encontrado: " + localProviderName);
            }

            dao = (EntityDAO) daoContainer.get(daoName);
        }

        if (dao == null) {
            // Any child provider without a container raises PersistenceException instead of being
            // skipped.
            Map childs = (Map) childsByProvider.get(localProviderName);

            if (childs != null) {
                Iterator ite = childs.entrySet().iterator();

                while ((dao == null) && ite.hasNext()) {
                    String childName = (String) ((Map.Entry) ite.next()).getValue();
                    daoContainer = (Map) entityDAOsByProvider.get(childName);

                    if (daoContainer == null) {
                        throw new PersistenceException("Provider filho não encontrado: " + childName);
                    }

                    dao = (EntityDAO) daoContainer.get(daoName);
                }
            }

            if (dao == null) {
                // Each ancestor's own container is checked and a missing one throws. The
                // ancestors' children are not searched here, unlike in findEntityDAO.
                MetaDataProvider provider = MetaDataProviderFactory.getInstance().getMetaDataProvider(localProviderName);
                provider = MetaDataProviderFactory.getInstance().getMetaDataProvider(provider.getParentName());

                while ((dao == null) && (provider != null)) {
                    daoContainer = (Map) entityDAOsByProvider.get(provider.getName());

                    if (daoContainer == null) {
                        throw new PersistenceException("Provider pai não encontrado: " + provider.getName());
                    }

                    dao = (EntityDAO) daoContainer.get(daoName);
                    provider = MetaDataProviderFactory.getInstance().getMetaDataProvider(provider.getParentName());
                }
            }
        }

        if (dao == null) {
            // When this RelationshipManager flag is set, an unresolved name returns null without
            // caching anything. Otherwise it throws.
            if (RelationshipManager.IGNORAR_LIGACOES_INCONSISTENTES) {
                return null;
            }

            throw new PersistenceException("Não foi encontrado objeto de acesso a dados para este BMP: " + fullName);
        } else {
            dao.lazyInitialization();
        }

        // colocando em cache para localização mais rápida
        fastFind.put(localProviderName + '@' + daoName, dao);
        return dao;
    }

    /**
     * Retorna todos os DAOs carregados, agrupados por nome do provider.
     *
     * @return Map
     */
    public Map getAllDAOS() {
        // Returns the live internal map, so it reflects later registrations, and changes made
        // through it alter the locator.
        return entityDAOsByProvider;
    }

    /**
     * Retorna o conjunto de DAOs usados por um determinado provider.
     *
     * @param providerName nome do provider
     * @return Map
     * @throws IllegalArgumentException
     */
    public Map getDAOSByProviderName(String providerName) throws IllegalArgumentException {
        Map daoContainer;

        // Only the provider's own container is returned, without the hierarchy walk. An unknown
        // provider throws IllegalArgumentException.
        daoContainer = (Map) entityDAOsByProvider.get(providerName);

        if (daoContainer == null) {
            throw new IllegalArgumentException("Não foi encontrado conjunto de DAOs para este provider: " + providerName);
        }

        return daoContainer;
    }

    /**
     * Retorna uma lista de DAOs que usam uma tabela.
     *
     * @param tableName nome da tabela
     * @return Collection
     */
    public Collection getDAOsPerTable(String tableName) {
        // Keys are upper-cased both when written and when read, so the lookup ignores case. A
        // table no DAO uses yields null.
        return (Collection) entityDAOsPerTable.get(tableName.toUpperCase());
    }

    /**
     * Retorna os nomes dos providers que possuem DAOs carregados.
     *
     * @return Collection
     */
    public Collection getDeployedProviders() {
        // The provider names are copied into a new list. A provider whose container was emptied by
        // unregistryDAO still appears.
        Collection result = new ArrayList();
        Iterator ite = entityDAOsByProvider.entrySet().iterator();

        while (ite.hasNext()) {
            result.add(((Map.Entry) ite.next()).getKey());
        }

        return result;
    }

    /**
     * Inicializar todos os DAOs.
     *
     * @throws Exception
     */
    public void initializeDAOs() throws Exception {
        // First pass: initializeDAO runs on every DAO before the second pass calls japeInitialized
        // on any of them.
        Iterator ite = entityDAOsByProvider.entrySet().iterator();
        Map daos;
        Iterator ite2;
        EntityDAO dao;

        while (ite.hasNext()) {
            daos = (Map) ((Map.Entry) ite.next()).getValue();
            ite2 = daos.entrySet().iterator();

            while (ite2.hasNext()) {
                dao = (EntityDAO) ((Map.Entry) ite2.next()).getValue();
                dao.initializeDAO();
            }
        }

        // Second pass, over the same containers, which are reiterated from the start.
        ite = entityDAOsByProvider.entrySet().iterator();

        while (ite.hasNext()) {
            daos = (Map) ((Map.Entry) ite.next()).getValue();
            ite2 = daos.entrySet().iterator();

            while (ite2.hasNext()) {
                dao = (EntityDAO) ((Map.Entry) ite2.next()).getValue();
                dao.japeInitialized();
            }
        }
    }

    /**
     * Invalida o cache de uma entidade em particular.
     *
     * @param providerName informando providerName
     * @param entityName   nome da entidade ou hierarquia
     * @throws IllegalArgumentException
     */
    public void invalidateDAOSCache(String providerName, String entityName) throws IllegalArgumentException {
        Map daoContainer;
        EntityDAO dao;

        // The entity is looked up only in this provider's own container, with no hierarchy walk.
        // An unknown provider or entity raises IllegalArgumentException.
        daoContainer = (Map) entityDAOsByProvider.get(providerName);

        if (daoContainer == null) {
            throw new IllegalArgumentException("Não foi encontrado conjunto de DAOs para este provider: " + providerName);
        }

        dao = (EntityDAO) daoContainer.get(entityName);

        if (dao == null) {
            throw new IllegalArgumentException("Entidade '" + entityName + "' não encontrada para o este provider: " + providerName);
        }

        Jape.log("invalidando cache para '" + dao.getEntity().getName() +
                "'.");
        // Invalidation only stamps the current time on the DAO. Nothing is removed from any map
        // here.
        dao.setLastCacheInvalidateTime(System.currentTimeMillis());
    }

    /**
     * Invalida o cache de todas as entidades de um Provider.
     *
     * @param providerName informando providerName
     * @throws IllegalArgumentException
     */
    public void invalidateDAOSCache(String providerName) throws IllegalArgumentException {
        Map daoContainer;
        Iterator ite;
        EntityDAO dao;
        long now;

        daoContainer = (Map) entityDAOsByProvider.get(providerName);

        if (daoContainer == null) {
            throw new IllegalArgumentException("Não foi encontrado conjunto de DAOs para este provider: " + providerName);
        }

        // A single timestamp is taken once, so every DAO of the provider receives the same mark.
        now = System.currentTimeMillis();
        ite = daoContainer.entrySet().iterator();

        while (ite.hasNext()) {
            dao = (EntityDAO) ((Map.Entry) ite.next()).getValue();
            Jape.log("invalidando cache para '" + dao.getEntity().getName() + "'.");
            dao.setLastCacheInvalidateTime(now);
        }
    }

    /**
     * Invalida o cache de todos os DAOs carregados.
     *
     * @throws IllegalArgumentException
     */
    public void invalidateDAOSCache() throws IllegalArgumentException {
        Map daos;
        Iterator iteDao;
        EntityDAO dao;
        long now;

        now = System.currentTimeMillis();

        Jape.log("invalidando cache para todas as entidades");
        // All in-memory data sets are invalidated before the DAOs are stamped.
        InMemoryDataSet.invalidateAll();

        Iterator ite = entityDAOsByProvider.entrySet().iterator();
        while (ite.hasNext()) {
            daos = (Map) ((Map.Entry) ite.next()).getValue();
            iteDao = daos.entrySet().iterator();

            while (iteDao.hasNext()) {
                dao = (EntityDAO) ((Map.Entry) iteDao.next()).getValue();
                dao.setLastCacheInvalidateTime(now);
            }
        }
    }

    /**
     * Retorna um pedido de locks-dump de todos os containers, com informações sobre
     * os locks (ordenados por hora de lock mais antiga, ou seja, dos locks possivelmente
     * travados para os locks mais recentes).
     *
     * @return String
     */
    public String buildLockDump() {
        Jape.log("dumping locks...");
        List dumps = new ArrayList();
        Iterator ite = entityDAOsByProvider.entrySet().iterator();
        Map daos;
        Iterator iteDao;
        EntityDAO dao;

        while (ite.hasNext()) {
            daos = (Map) ((Map.Entry) ite.next()).getValue();
            iteDao = daos.entrySet().iterator();

            while (iteDao.hasNext()) {
                dao = (EntityDAO) ((Map.Entry) iteDao.next()).getValue();

                // DAOs without an entity container contribute no dump.
                EntityContainer ec = dao.getEntityContainer();
                if (ec != null) {
                    dumps.add(ec.generateLockDump());
                }
            }
        }

        // The two oldest-open times are subtracted, which sorts ascending, so the dump whose
        // oldest lock opened first is written first.
        Collections.sort(dumps, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return (int) (((EntityContainer.LockDump) o1).getOldestOpenTime() - ((EntityContainer.LockDump) o2).getOldestOpenTime());
            }
        });

        String s;
        StringBuffer buf = new StringBuffer();
        EntityContainer.LockDump ld;

        for (Iterator ite1 = dumps.iterator(); ite1.hasNext(); ) {
            ld = (EntityContainer.LockDump) ite1.next();
            s = ld.getDump();

            // Null or empty dumps are skipped, so no separator line appears for containers without
            // locks.
            if ((s != null) && (s.length() > 0)) {
                buf.append(s);
                buf.append("===================================================================\n");
            }
        }

        return buf.toString();
    }

    /**
     * Inclui um DAO no localizador.
     *
     * @param dao EntityDAO
     */
    public void registryDAO(EntityDAO dao) {
        // With no context, the DAO is not tracked in entityDAOsPerCtx and can never be replaced
        // through the undeployed path.
        registryDAO(dao, null);
    }

    /**
     * Inclui um DAO no localizador.
     *
     * @param dao         EntityDAO
     */
    public void registryDAO(EntityDAO dao, String ctxFilter) {
        Map providerContainer;
        EntityDAO oldDao;
        Map childs;
        String childName;

        // The cache is cleared first, so no earlier resolution, including a cached null miss,
        // survives a new registration.
        fastFind.clear();

        EntityMetaData entity = dao.getEntity();
        MetaDataProvider provider = entity.getMetaDataProvider();

        // primeiro pelo provider
        providerContainer = (Map) entityDAOsByProvider.get(provider.getName());
        // A provider's first DAO creates its container. On later registrations with a context, an
        // existing same-named DAO is unregistered and its record dropped only if its record under
        // this context is marked undeployed, which lets a redeploy replace it.
        if (providerContainer == null) {
            providerContainer = Collections.synchronizedMap(new HashMap());
            entityDAOsByProvider.put(provider.getName(), providerContainer);
        } else if (ctxFilter != null) {
            // Deployment. verificar a possibilidade de sobrescrever
            oldDao = (EntityDAO) providerContainer.get(entity.getName());
            if (oldDao != null) {
                EntityDAOInfo di = findEntityDaoInfo(entity.getName(), ctxFilter);
                if (di != null && di.undeployed) {
                    unregistryDAO(oldDao);
                    removeEntityDaoInfo(di);
                }
            }
        }

        // Any same-named entity still in the provider's container is fatal.
        if (providerContainer.containsKey(entity.getName())) {
            throw new PersistenceError("Múltiplas entidades no mesmo MetadataProvider (" +
                    provider.getName() + "): " + entity.getName());
        }

        // The message is built by a supplier, so the formatting cost is paid only if Jape.debug
        // evaluates it.
        Jape.debug(() -> String.format("Registered DAO [entity: %s, provider: %s, ctx: %s]",
                entity.getName(), provider.getName(), ctxFilter));

        providerContainer.put(entity.getName(), dao);

        // Registers the provider as a child of its parent. The other children of that parent must
        // not already hold the entity name. This check runs after the put above, so a
        // PersistenceError here leaves the DAO in its own container.
        if (provider.getParentName() != null) {
            childs = (Map) childsByProvider.get(provider.getParentName());

            if (childs == null) {
                childs = new HashMap();
                childsByProvider.put(provider.getParentName(), childs);
            }

            childs.put(provider.getName(), provider.getName());

            Iterator ite = childs.entrySet().iterator();

            while (ite.hasNext()) {
                childName = (String) ((Map.Entry) ite.next()).getValue();

                if (!childName.equals(provider.getName())) {
                    // Each name in childs was added by a registration that had already created
                    // that provider's container, so this get finds a container.
                    providerContainer = (Map) entityDAOsByProvider.get(childName);

                    if (providerContainer.containsKey(entity.getName())) {
                        throw new PersistenceError("Entidade '" + entity.getName() +
                                "' já existe no MetadataProvider '" + childName + "'.");
                    }
                }
            }
        }

        // depois pela classe
        oldDao = null;

        // A duplicate bean class throws. By then the put has already replaced the old DAO in
        // entityDAOsByClasse.
        if (entity.useEntityBean()) {
            oldDao = (EntityDAO) entityDAOsByClasse.put(dao.getBeanClassName(), dao);

            if (oldDao != null) {
                EntityMetaData oldEntity = oldDao.getEntity();
                MetaDataProvider oldProvider = oldEntity.getMetaDataProvider();

                throw new PersistenceError("Múltiplas entidades para a mesma classe BMP (" +
                        dao.getBeanClassName() + "): " + oldProvider.getName() + "->" +
                        oldEntity.getName() + " e " + provider.getName() + "->" + entity.getName());
            }
        }

        // depois pelo nome
        oldDao = (EntityDAO) entityDAOsByName.put(entity.getName(), dao);

        // A name collision only logs. The name index keeps the newest DAO.
        if (oldDao != null) {
            Jape.log("Aviso: Múltiplas entidades com o mesmo nome: " +
                    entity.getFullName() + " e " + dao.getEntity().getFullName());
        }

        // A record is appended to the context's list, and the list is created on the first
        // registration for that context. The repeated put stores the same list again.
        if (ctxFilter != null) {
            Collection<EntityDAOInfo> daos = null;

            if (entityDAOsPerCtx.containsKey(ctxFilter)) {
                daos = entityDAOsPerCtx.get(ctxFilter);
            } else {
                daos = new ArrayList<>();
            }

            daos.add(new EntityDAOInfo(dao, ctxFilter));

            entityDAOsPerCtx.put(ctxFilter, daos);
        }
    }

    /**
     * Linear search of the context's records. It returns the first record whose DAO has this
     * entity name, or null when the context is unknown or has no match.
     */
    private EntityDAOInfo findEntityDaoInfo(String entityName, String ctxFilter) {
        EntityDAOInfo result = null;

        Collection<EntityDAOInfo> daos = entityDAOsPerCtx.get(ctxFilter);
        if (daos == null) {
            return null;
        }

        for (EntityDAOInfo di : daos) {
            if (di.dao.getEntityName().equals(entityName)) {
                result = di;
                break;
            }
        }

        return result;
    }

    /**
     * Removes, from the record's own context, the first record whose entity name matches, which
     * need not be the same record object.
     */
    private void removeEntityDaoInfo(EntityDAOInfo di) {
        Collection<EntityDAOInfo> daos = entityDAOsPerCtx.get(di.moduleCtx);
        if (daos != null) {
            for (Iterator iterator = daos.iterator(); iterator.hasNext(); ) {
                EntityDAOInfo entityDAOInfo = (EntityDAOInfo) iterator.next();
                if (entityDAOInfo.dao.getEntityName().equals(di.dao.getEntityName())) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * Registra o uso das tabelas de um DAO.
     *
     * @param dao EntityDAO
     */
    public void registryTableUses(EntityDAO dao) {
        String tableName;
        // The values of getEntityTables are table names. The DAO is appended under each one with
        // no duplicate check, so calling this twice for one DAO lists it twice.
        Iterator ite = dao.getEntityTables().entrySet().iterator();
        Collection daos;

        while (ite.hasNext()) {
            tableName = ((String) ((Map.Entry) ite.next()).getValue()).toUpperCase();

            daos = (Collection) entityDAOsPerTable.get(tableName);

            if (daos == null) {
                daos = new ArrayList();
                entityDAOsPerTable.put(tableName, daos);
            }

            daos.add(dao);
        }
    }

    /**
     * marca para desregistro todos os DAOs cujo filtro de contexto de execução é igual ao fornecido
     *
     * @param ctxFilter
     */
    public void unRegistryExternalDAO(String ctxFilter) {
        // The non-forced variant only marks records and providers. The debug line is written after
        // the marking.
        unRegistryExternalDAO(ctxFilter, false);
        Jape.debug(() -> String.format("Unregitried external DAO [ctx: %s]", ctxFilter));
    }

    /**
     * marca os DAOs do contexto como undeployed; se forceUnRegistry for verdadeiro,
     * também os desregistra junto com seus providers.
     *
     * @param ctxFilter
     * @param forceUnRegistry
     */
    public void unRegistryExternalDAO(String ctxFilter, boolean forceUnRegistry) {
        // An unknown context is a no-op in both modes.
        if (!entityDAOsPerCtx.containsKey(ctxFilter)) {
            return;
        }

        if (forceUnRegistry) {
            // The TreeSet removes duplicate provider names and sorts them, so each provider is
            // unregistered once, in alphabetical order, after all its DAOs.
            Set<String> providerList = new TreeSet<>();
            Collection<EntityDAOInfo> dados = entityDAOsPerCtx.get(ctxFilter);
            for (EntityDAOInfo daoInfo : dados) {
                EntityDAO dao = daoInfo.dao;
                providerList.add(dao.getEntity().getMetaDataProvider().getName());

                // unregistryDAO throws for entity-bean entities, which stops this loop midway with
                // the context still present.
                unregistryDAO(dao);
                daoInfo.undeployed = true;
                log(" UnregistryDAO " + dao.getEntityName());
            }

            for (String providerName : providerList) {
                MetaDataProviderFactory.getInstance().unRegistryProvider(providerName);
            }

            // The context's records are dropped entirely once its DAOs and providers are gone.
            entityDAOsPerCtx.remove(ctxFilter);
        } else {
            // Without force, the DAOs stay registered and findable. Only their records are
            // flagged, so the next registryDAO of the same entity under this context replaces the
            // old DAO.
            Set<String> providerList = new TreeSet<>();
            Collection<EntityDAOInfo> dados = entityDAOsPerCtx.get(ctxFilter);
            for (EntityDAOInfo daoInfo : dados) {
                EntityDAO dao = daoInfo.dao;
                daoInfo.undeployed = true;
                providerList.add(dao.getEntity().getMetaDataProvider().getName());
                log(" mark to UnregistryDAO " + dao.getEntityName());
            }

            for (String providerName : providerList) {
                MetaDataProviderFactory.getInstance().markUnRegistry(providerName);
            }
        }
    }

    /**
     * Writes straight to standard output with a fixed prefix rather than through Jape.log.
     */
    private void log(String l) {
        System.out.println("[EntityDAOLocator] " + l);
    }

    /**
     * Remove um DAO no localizador.
     *
     * @param dao EntityDAO
     */
    public void unregistryDAO(EntityDAO dao) {
        // The cache is cleared before removal, so no cached lookup returns this DAO afterwards.
        fastFind.clear();

        EntityMetaData entity = dao.getEntity();

        // Entity-bean DAOs are refused. As a result, entityDAOsByClasse is never shrunk by this
        // method.
        if (entity.useEntityBean()) {
            throw new IllegalArgumentException("A entidade '" + entity.getFullName() + "' usa EJB EntityBean e não pode ser descarregada.");
        }

        MetaDataProvider provider = entity.getMetaDataProvider();

        // Removes the entity from its provider container, which is kept even when empty, and from
        // the name index. childsByProvider is not touched.
        Map providerContainer = (Map) entityDAOsByProvider.get(provider.getName());
        if (providerContainer != null) {
            providerContainer.remove(entity.getName());
        }

        entityDAOsByName.remove(entity.getName());

        // remove de entityDAOsPerTable
        Map entityTables = dao.getEntityTables();
        // Each table this DAO used loses it, and a table key is removed once no DAO remains under
        // it.
        if (entityTables != null) {
            Iterator ite = entityTables.entrySet().iterator();

            while (ite.hasNext()) {
                String tableName = ((String) ((Map.Entry) ite.next()).getValue()).toUpperCase();

                Collection daos = (Collection) entityDAOsPerTable.get(tableName);
                if (daos != null) {
                    daos.remove(dao);
                    if (daos.isEmpty()) {
                        entityDAOsPerTable.remove(tableName);
                    }
                }
            }
        }

        // libera os recursos e desliga
        dao.shutDown();
        // The message reads the entity and script class loader of the DAO after shutDown has run.
        Jape.debug(() -> String.format("Unregistried DAO [entity: %s, ctx: %s]",
                dao.getEntity().getName(), dao.getCtxScriptClassLoader()));
    }

    /**
     * Links a DAO to the deployment context it was registered under. unRegistryExternalDAO sets
     * undeployed, and registryDAO reads it to decide whether a same-named DAO may be replaced.
     */
    private static class EntityDAOInfo {
        EntityDAO dao;
        String moduleCtx;
        boolean undeployed;

        EntityDAOInfo(EntityDAO dao, String moduleCtx) {
            this.dao = dao;
            this.moduleCtx = moduleCtx;
            this.undeployed = false;
        }
    }
}
