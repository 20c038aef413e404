package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.AbstractBMPEntity;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.DatabaseStats;
import br.com.meldaria.jape.ejbcontainer.EntityContainer;
import br.com.meldaria.jape.event.EventDispatcher;
import br.com.meldaria.jape.metadata.EntityKey;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityObject;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.metadata.ReferenceLink;
import br.com.meldaria.jape.metadata.xml.FieldElement;
import br.com.meldaria.jape.metadata.xml.KeyMemberElement;
import br.com.meldaria.jape.util.DataSourceWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOImpl;
import br.com.meldaria.jape.vo.EntityVO;

import com.meldaria.util.JdbcUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.ejb.DuplicateKeyException;
import javax.ejb.NoSuchEntityException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;

import org.jdom.Element;

/**
 * Data access for one entity: reads its main object (table), fields and key from the metadata and
 * runs the SELECT / INSERT / UPDATE / DELETE of its instances through a JdbcWrapper.
 */
public class EntityDAO {
    private final EntityMetaData entity;
    private final EntityContainer entityContainer;
    private final String ctxScriptClassLoader;
    private String table;
    private final List<FieldElement> fields = new ArrayList<FieldElement>();
    private final List<String> fieldNames = new ArrayList<String>();
    private final List<RelationshipManager> relationships = new ArrayList<RelationshipManager>();
    private String[] keyFields;
    private String keyGeneratorType;
    private String generatedField;
    private EntityInvocation invocation;
    private EventDispatcher eventDispatcher;
    private volatile DataSourceDescriptor dsDescriptor;
    private final Map<EntityPrimaryKey, RelationshipContainer> relationshipContainers = Collections.synchronizedMap(new HashMap<EntityPrimaryKey, RelationshipContainer>());
    private volatile long lastCacheInvalidateTime;
    private volatile long lastEntityUpdate;

    public EntityDAO(EntityMetaData entity, EntityContainer entityContainer, String ctxScriptClassLoader) {
        this.entity = entity;
        // Without a container of its own (null: no cache limits) clearSessionCache would fail.
        this.entityContainer = entityContainer != null ? entityContainer : new EntityContainer(entity.getName(), null);
        this.ctxScriptClassLoader = ctxScriptClassLoader;
    }

    /**
     * Reads table, fields and key from the metadata; an entity without main object, fields or key
     * is refused.
     */
    public void initializeDAO() {
        EntityObject main = entity.getEntityObject(entity.getMainObject());
        if (main == null) throw new PersistenceError("Entidade '" + entity.getName() + "': objeto principal não encontrado: " + entity.getMainObject());
        table = entity.getDatabaseSchema() == null ? main.getName() : entity.getDatabaseSchema() + "." + main.getName();
        fields.clear();
        fieldNames.clear();
        for (Object f : main.getFields().values()) {
            fields.add((FieldElement) f);
            fieldNames.add(((FieldElement) f).getName().toUpperCase());
        }
        EntityKey key = entity.getEntityKey();
        if (fields.isEmpty() || key == null || key.getMembers().isEmpty()) {
            throw new PersistenceError("Entidade '" + entity.getName() + "' sem campos ou sem chave primária.");
        }
        List<String> keys = new ArrayList<String>();
        for (Object m : key.getMembers()) {
            String k = ((KeyMemberElement) m).getName().toUpperCase();
            if (!fieldNames.contains(k)) throw new PersistenceError("Entidade '" + entity.getName() + "': campo chave não declarado: " + k);
            keys.add(k);
        }
        keyFields = keys.toArray(new String[keys.size()]);
        keyGeneratorType = key.getKeyGenerator() == null ? null : key.getKeyGenerator().getType();
        generatedField = key.getKeyGenerator() == null || key.getKeyGenerator().getField() == null
                ? keyFields[keyFields.length - 1] : key.getKeyGenerator().getField().toUpperCase();
        relationships.clear();
        for (Object ref : entity.getEntityReferences().values()) relationships.add(new RelationshipManager(this, (EntityReference) ref));
        invocation = new EntityInvocation(new LocalHome());
        EntityDAOLocator.getSingleton().registryTableUses(this);
    }

    /**
     * Builds the event dispatcher, once every DAO of the provider is initialized.
     */
    public void japeInitialized() {
        eventDispatcher = new EventDispatcher(this, entity.getDataTransformerName());
    }

    /**
     * Binds the data source named by the metadata (looked up by JNDI on first use). A database
     * other than Oracle or SQL Server runs with the entity's dialect, Oracle's when none is set.
     */
    public void lazyInitialization() throws PersistenceException {
        if (dsDescriptor != null) return;
        try {
            String ds = entity.getDataSource();
            dsDescriptor = new DataSourceDescriptor(new DataSourceWrapper(ds), ds, Math.max(entity.getDialect(), EntityMetaData.ORACLE_DIALECT));
        } catch (Exception e) {
            PersistenceException.throwMe(e);
        }
    }

    public void shutDown() {
        dsDescriptor = null;
        relationshipContainers.clear();
    }

    public void cleanCircularReferenceCache() {
        relationshipContainers.clear();
    }

    public void setLastCacheInvalidateTime(long time) {
        lastCacheInvalidateTime = time;
    }

    /**
     * When this DAO last inserted, updated or deleted a row.
     */
    public long getLastEntityUpdate() {
        return lastEntityUpdate;
    }

    public EntityMetaData getEntity() {
        return entity;
    }

    public String getEntityName() {
        return entity.getName();
    }

    public String getBeanClassName() {
        return entity.getFullName();
    }

    public String getCtxScriptClassLoader() {
        return ctxScriptClassLoader;
    }

    /**
     * Object name to table name.
     */
    public Map getEntityTables() {
        Map result = new HashMap();
        if (table != null) result.put(entity.getMainObject(), table);
        return result;
    }

    public EntityContainer getEntityContainer() {
        return entityContainer;
    }

    public EntityInvocation getInvocation() {
        return invocation;
    }

    /**
     * A value object with every field, and every reference's element, null.
     */
    public EntityVO getDefaultValueObjectInstance() {
        List<String> names = new ArrayList<String>(fieldNames);
        for (RelationshipManager rm : relationships) names.add(rm.getReference().getElementName());
        return new DynamicVOImpl(entity.getName(), names, keyFields);
    }

    public JdbcWrapper buildJdbcWrapper() {
        try {
            lazyInitialization();
        } catch (PersistenceException e) {
            PersistenceError.throwMe(e);
        }
        return new JdbcWrapper(dsDescriptor, 0, 0);
    }

    public EntityPrimaryKey getPrimaryKeyFromValueObject(DynamicVO vo) {
        return (EntityPrimaryKey) vo.getPrimaryKey();
    }

    /**
     * Key values by key field name (any case); every key field must be present.
     */
    public EntityPrimaryKey getPrimaryKeyFromMap(Map data) {
        Map<String, Object> upper = new HashMap<String, Object>();
        for (Object e : data.entrySet()) upper.put(((Map.Entry) e).getKey().toString().toUpperCase(), ((Map.Entry) e).getValue());
        Object[] values = new Object[keyFields.length];
        for (int i = 0; i < values.length; i++) {
            if (!upper.containsKey(keyFields[i])) throw new IllegalArgumentException("Campo chave '" + keyFields[i] + "' não informado para '" + entity.getName() + "'.");
            values[i] = upper.get(keyFields[i]);
        }
        return new EntityPrimaryKey(values);
    }

    /**
     * Key values from child elements, or attributes, named after the key fields.
     */
    public EntityPrimaryKey getPrimaryKeyFromXMLElement(Element pkElement) {
        Map<String, Object> data = new HashMap<String, Object>();
        for (Object c : pkElement.getChildren()) data.put(((Element) c).getName(), ((Element) c).getTextTrim());
        for (Object a : pkElement.getAttributes()) data.put(((org.jdom.Attribute) a).getName(), ((org.jdom.Attribute) a).getValue());
        return getPrimaryKeyFromMap(data);
    }

    /**
     * Sets on the value object the entries of data that name fields of the entity.
     */
    public void transferDataToValueObject(EntityVO vo, Map data) {
        for (Object o : data.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            if (fieldNames.contains(e.getKey().toString().toUpperCase())) ((DynamicVO) vo).setProperty(e.getKey().toString(), e.getValue());
        }
    }

    /**
     * Finders read the rows they find at once.
     */
    public boolean isUseLoadOnFind() {
        return true;
    }

    public Collection<EntityPropertyDescriptor> getFieldDescriptorsForDatabaseLoad() {
        Collection<EntityPropertyDescriptor> result = new ArrayList<EntityPropertyDescriptor>();
        for (FieldElement f : fields) result.add(new EntityPropertyDescriptor(f));
        return result;
    }

    /**
     * A value object filled outside this DAO (from a dataset) counts as loaded: nothing in it is
     * pending to be saved.
     */
    public void populateDeattachedValueObject(DynamicVO vo, Object source, boolean resolveProxies, boolean a, boolean b, boolean c) {
        vo.clearModifiedProperties();
        if (resolveProxies) vo.resolveProxies();
    }

    public RelationshipContainer getRelationshipContainer(EntityPrimaryKey key) {
        synchronized (relationshipContainers) {
            RelationshipContainer rc = relationshipContainers.get(key);
            if (rc == null) relationshipContainers.put(key, rc = new RelationshipContainer());
            return rc;
        }
    }

    /**
     * The value object of key whose references this thread is resolving, so a reference back to
     * it gets that object instead of loading it again without end.
     */
    public Object getFromCircularReferenceCache(String voName, EntityPrimaryKey key) {
        return DynamicVOImpl.getResolving(entity.getName(), key);
    }

    /**
     * Value objects of the rows matching the finder; with forward-only reading, a
     * ForwardOnlyVOCollection whose statement the finder keeps (getUsedStm) until it is closed.
     */
    public Collection findEntities(FinderWrapper finder) throws Exception {
        JdbcWrapper jdbc = buildJdbcWrapper();
        ForwardOnlyVOCollection result = null;
        try {
            jdbc.setMaxRows(finder.getMaxResults() > 0 ? finder.getMaxResults() : 0);
            jdbc.openSession();
            PreparedStatement pstm = jdbc.getPreparedStatementForSearch(buildSelect(finder.getWhere(), finder.getOrderBy(), finder.isForUpdate()));
            bind(pstm, finder.getFinderArguments());
            result = new ForwardOnlyVOCollection(this, jdbc, pstm, pstm.executeQuery());
            if (finder.isFowardOnly()) {
                finder.setUsedStm(result.getStatement());
                return result;
            }
            List rows = new ArrayList();
            for (Object vo : result) rows.add(vo);
            return rows;
        } finally {
            if (!finder.isFowardOnly() || result == null) {
                if (result != null) result.close();
                jdbc.closeSession();
            }
        }
    }

    /**
     * SELECT of the entity's fields, with the entity criteria and the where clause joined by AND.
     */
    String buildSelect(String where, String orderBy, boolean forUpdate) {
        StringBuilder sql = new StringBuilder("SELECT ");
        appendJoined(sql, fieldNames, ", ", "");
        sql.append(" FROM ").append(table);
        String criteria = entity.getEntityCriteria() == null ? null : entity.getEntityCriteria().getExpression();
        boolean hasCriteria = criteria != null && criteria.trim().length() > 0;
        boolean hasWhere = where != null && where.trim().length() > 0;
        if (hasCriteria || hasWhere) sql.append(" WHERE ");
        if (hasCriteria) sql.append('(').append(criteria).append(')');
        if (hasCriteria && hasWhere) sql.append(" AND ");
        if (hasWhere) sql.append('(').append(where).append(')');
        if (orderBy != null && orderBy.trim().length() > 0) sql.append(" ORDER BY ").append(orderBy);
        if (forUpdate) sql.append(" FOR UPDATE");
        return sql.toString();
    }

    private String keyWhere() {
        StringBuilder buf = new StringBuilder();
        appendJoined(buf, java.util.Arrays.asList(keyFields), " AND ", " = ?");
        return buf.toString();
    }

    private static void appendJoined(StringBuilder buf, Collection<String> names, String sep, String suffix) {
        boolean first = true;
        for (String n : names) {
            if (!first) buf.append(sep);
            buf.append(n).append(suffix);
            first = false;
        }
    }

    private static int bind(PreparedStatement pstm, Object[] values) throws Exception {
        int i = 0;
        if (values != null) {
            for (Object v : values) {
                if (v == null) {
                    pstm.setNull(++i, Types.VARCHAR);
                } else {
                    pstm.setObject(++i, v);
                }
            }
        }
        return i;
    }

    private Object[] keyValues(EntityPrimaryKey key) {
        Object[] values = key.getValues();
        if (values == null || values.length != keyFields.length) {
            throw new IllegalArgumentException("Chave " + key + " inválida para '" + entity.getName() + "': esperados " + keyFields.length + " valor(es).");
        }
        return values;
    }

    DynamicVO readRow(ResultSet rs) throws Exception {
        DynamicVO vo = (DynamicVO) getDefaultValueObjectInstance();
        for (int i = 0; i < fieldNames.size(); i++) vo.setProperty(fieldNames.get(i), rs.getObject(i + 1));
        // Each reference is loaded only when its proxy is resolved, from the row's link fields.
        for (RelationshipManager rm : relationships) {
            List<Object> linkData = new ArrayList<Object>();
            for (Object link : rm.getReference().getMembers()) linkData.add(vo.getProperty(((ReferenceLink) link).getSourceField()));
            vo.setProperty(rm.getReference().getElementName(), new DefaultReferenceProxy(rm, (EntityPrimaryKey) vo.getPrimaryKey(), linkData.toArray()));
        }
        vo.clearModifiedProperties();
        return vo;
    }

    private DynamicVO findRow(JdbcWrapper jdbc, EntityPrimaryKey key) throws Exception {
        PreparedStatement pstm = jdbc.getPreparedStatementForSearch(buildSelect(keyWhere(), null, false));
        try {
            bind(pstm, keyValues(key));
            ResultSet rs = pstm.executeQuery();
            return rs.next() ? readRow(rs) : null;
        } finally {
            pstm.close();
        }
    }

    /**
     * The row of the key; ObjectNotFoundException when there is none.
     */
    public DynamicVO load(EntityPrimaryKey key) throws Exception {
        JdbcWrapper jdbc = buildJdbcWrapper();
        try {
            jdbc.openSession();
            DynamicVO vo = findRow(jdbc, key);
            if (vo == null) throw new ObjectNotFoundException("Instância de entidade '" + entity.getName() + "' não encontrada: " + key);
            return vo;
        } finally {
            jdbc.closeSession();
        }
    }

    private void assertWritable() {
        if (entity.isReadOnly()) throw new PersistenceError("Entidade somente leitura: " + entity.getName());
    }

    /**
     * Inserts the key fields and the properties set on the value object; a null key is generated
     * first when the key generator says "max". DuplicateKeyException when the key exists.
     */
    PersistentLocalEntity create(EntityVO entityVO) throws Exception {
        assertWritable();
        DynamicVO vo = (DynamicVO) entityVO;
        JdbcWrapper jdbc = buildJdbcWrapper();
        try {
            jdbc.openSession();
            if ("max".equals(keyGeneratorType) && vo.getProperty(generatedField) == null) generateKey(jdbc, vo);
            EntityPrimaryKey key = getPrimaryKeyFromValueObject(vo);
            for (Object v : key.getValues()) {
                if (v == null) throw new javax.ejb.CreateException("Chave primária incompleta para '" + entity.getName() + "': " + key);
            }
            if (findRow(jdbc, key) != null) throw new DuplicateKeyException("Já existe '" + entity.getName() + "' com a chave " + key);
            dispatch(0, jdbc, vo, null, null);
            Map<String, Object> columns = new LinkedHashMap<String, Object>();
            for (String k : keyFields) columns.put(k, vo.getProperty(k));
            columns.putAll(vo.getModifiedProperties());
            StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (");
            appendJoined(sql, columns.keySet(), ", ", "");
            sql.append(") VALUES (");
            appendJoined(sql, Collections.nCopies(columns.size(), "?"), ", ", "");
            sql.append(')');
            execute(jdbc, sql.toString(), columns.values().toArray());
            lastEntityUpdate = System.currentTimeMillis();
            LocalEntity created = new LocalEntity(this, key, null);
            dispatch(1, jdbc, vo, created, null);
            return created;
        } finally {
            jdbc.closeSession();
        }
    }

    /**
     * The next key is the greatest stored value of the generated field plus one, among the rows
     * sharing the other key members.
     */
    private void generateKey(JdbcWrapper jdbc, DynamicVO vo) throws Exception {
        long start = System.currentTimeMillis();
        List<String> others = new ArrayList<String>(java.util.Arrays.asList(keyFields));
        others.remove(generatedField);
        StringBuilder where = new StringBuilder();
        appendJoined(where, others, " AND ", " = ?");
        Object[] values = new Object[others.size()];
        for (int i = 0; i < values.length; i++) values[i] = vo.getProperty(others.get(i));
        PreparedStatement pstm = jdbc.getPreparedStatementForSearch("SELECT MAX(" + generatedField + ") FROM " + table + (values.length == 0 ? "" : " WHERE " + where));
        try {
            bind(pstm, values);
            ResultSet rs = pstm.executeQuery();
            rs.next();
            Object max = rs.getObject(1);
            vo.setProperty(generatedField, (max == null ? BigDecimal.ZERO : new BigDecimal(max.toString())).add(BigDecimal.ONE));
        } finally {
            pstm.close();
        }
        DatabaseStats.get().regKeyGenCall(table, System.currentTimeMillis() - start);
    }

    /**
     * Updates the properties set on the value object; false when none was set. Key fields cannot
     * change; NoSuchEntityException when the row is gone.
     */
    public boolean store(AbstractBMPEntity source, DynamicVO vo) throws Exception {
        assertWritable();
        Map<String, Object> modified = new LinkedHashMap<String, Object>(vo.getModifiedProperties());
        EntityPrimaryKey key = source.getPrimaryKey();
        for (int i = 0; i < keyFields.length; i++) {
            if (modified.containsKey(keyFields[i]) && !new EntityPrimaryKey(new Object[]{modified.remove(keyFields[i])}).equals(new EntityPrimaryKey(new Object[]{key.getValues()[i]}))) {
                throw new IllegalArgumentException("A chave de '" + entity.getName() + "' não pode ser alterada: " + keyFields[i]);
            }
        }
        if (modified.isEmpty()) return false;
        JdbcWrapper jdbc = buildJdbcWrapper();
        try {
            jdbc.openSession();
            dispatch(4, jdbc, vo, source, modified);
            StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
            appendJoined(sql, modified.keySet(), ", ", " = ?");
            sql.append(" WHERE ").append(keyWhere());
            List<Object> params = new ArrayList<Object>(modified.values());
            params.addAll(java.util.Arrays.asList(keyValues(key)));
            if (execute(jdbc, sql.toString(), params.toArray()) == 0) {
                throw new NoSuchEntityException("Instância de entidade '" + entity.getName() + "' não encontrada: " + key);
            }
            lastEntityUpdate = System.currentTimeMillis();
            dispatch(5, jdbc, vo, source, modified);
            vo.clearModifiedProperties();
            return true;
        } finally {
            jdbc.closeSession();
        }
    }

    /**
     * Deletes the row of the entity; RemoveException when it is gone.
     */
    public void remove(AbstractBMPEntity source) throws RemoveException {
        assertWritable();
        JdbcWrapper jdbc = buildJdbcWrapper();
        try {
            jdbc.openSession();
            dispatch(2, jdbc, null, source, null);
            if (execute(jdbc, "DELETE FROM " + table + " WHERE " + keyWhere(), keyValues(source.getPrimaryKey())) == 0) {
                throw new RemoveException("Instância de entidade '" + entity.getName() + "' não encontrada: " + source.getPrimaryKey());
            }
            lastEntityUpdate = System.currentTimeMillis();
            dispatch(3, jdbc, null, source, null);
        } catch (RemoveException e) {
            throw e;
        } catch (Exception e) {
            PersistenceError.throwMe(e);
        } finally {
            jdbc.closeSession();
        }
    }

    private static int execute(JdbcWrapper jdbc, String sql, Object[] params) throws Exception {
        PreparedStatement pstm = jdbc.getPreparedStatement(sql);
        try {
            bind(pstm, params);
            return pstm.executeUpdate();
        } finally {
            pstm.close();
        }
    }

    private void dispatch(int when, JdbcWrapper jdbc, DynamicVO vo, AbstractBMPEntity source, Map modified) throws PersistenceException {
        if (eventDispatcher != null) eventDispatcher.dispatchEvent(when, jdbc, vo, source, modified);
    }

    private static final class LocalEntity extends AbstractBMPEntity {
        LocalEntity(EntityDAO dao, EntityPrimaryKey key, DynamicVO loaded) {
            super(dao, key, loaded);
        }
    }

    /**
     * The home object of the entity: create and the finders, returning PersistentLocalEntity.
     */
    public class LocalHome {
        public PersistentLocalEntity create(EntityVO vo) throws Exception {
            return EntityDAO.this.create(vo);
        }

        /**
         * ObjectNotFoundException when the key has no row.
         */
        public PersistentLocalEntity findByPrimaryKey(EntityPrimaryKey key) throws Exception {
            return new LocalEntity(EntityDAO.this, key, load(key));
        }

        /**
         * The entities found, or with forward-only reading the value objects as they are read.
         */
        public Collection findByDynamicFinder(FinderWrapper finder) throws Exception {
            Collection vos = findEntities(finder);
            if (finder.isFowardOnly()) return vos;
            Collection result = new ArrayList(vos.size());
            for (Object vo : vos) result.add(new LocalEntity(EntityDAO.this, getPrimaryKeyFromValueObject((DynamicVO) vo), (DynamicVO) vo));
            return result;
        }

        public Collection findByDynamicFilter(String filter) throws Exception {
            return findByDynamicFinder(new FinderWrapper(entity.getName(), filter));
        }
    }

    /**
     * The home object and its methods, as EntityFacade invokes them.
     */
    public static class EntityInvocation {
        private final Object homeObject;
        private final Method createEntityMethod;
        private final Method findByPkMethod;
        private final Method findByDynamicFinderMethod;
        private final Method findByDynamicFilterMethod;

        EntityInvocation(Object homeObject) {
            try {
                Class<?> c = homeObject.getClass();
                this.homeObject = homeObject;
                createEntityMethod = c.getMethod("create", EntityVO.class);
                findByPkMethod = c.getMethod("findByPrimaryKey", EntityPrimaryKey.class);
                findByDynamicFinderMethod = c.getMethod("findByDynamicFinder", FinderWrapper.class);
                findByDynamicFilterMethod = c.getMethod("findByDynamicFilter", String.class);
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException(e);
            }
        }

        public Object getHomeObject() {
            return homeObject;
        }

        public Method getCreateEntityMethod() {
            return createEntityMethod;
        }

        public Method getFindByPkMethod() {
            return findByPkMethod;
        }

        public Method getFindByDynamicFinderMethod() {
            return findByDynamicFinderMethod;
        }

        public Method getFindByDynamicFilterMethod() {
            return findByDynamicFilterMethod;
        }

        /**
         * The home object is jape's own, not an EJB container's.
         */
        public boolean getUseEntityBean() {
            return false;
        }
    }

    /**
     * The rows of an open result set read one by one as value objects, once; the statement and
     * connection are closed when the rows run out or the statement (getStatement) is closed.
     */
    public static class ForwardOnlyVOCollection extends AbstractCollection {
        private final EntityDAO dao;
        private final JdbcWrapper jdbc;
        private final Statement stm;
        private final ResultSet rs;
        private Class wrapperInterface;
        private DynamicVO next;
        private boolean done, iterated;

        ForwardOnlyVOCollection(EntityDAO dao, JdbcWrapper jdbc, Statement stm, ResultSet rs) {
            this.dao = dao;
            this.jdbc = jdbc;
            this.stm = stm;
            this.rs = rs;
        }

        public void setWrapperInterface(Class wrapperInterface) {
            this.wrapperInterface = wrapperInterface;
        }

        private boolean fetch() {
            if (next == null && !done) {
                try {
                    if (rs.next()) {
                        next = dao.readRow(rs);
                    } else {
                        close();
                    }
                } catch (Exception e) {
                    close();
                    PersistenceError.throwMe(e);
                }
            }
            return next != null;
        }

        void close() {
            if (done) return;
            done = true;
            JdbcUtils.closeStatement(stm);
            jdbc.closeSession();
        }

        Statement getStatement() {
            return (Statement) Proxy.newProxyInstance(Statement.class.getClassLoader(), new Class[]{Statement.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if ("close".equals(method.getName())) {
                        close();
                        return null;
                    }
                    try {
                        return method.invoke(stm, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }
            });
        }

        @Override
        public boolean isEmpty() {
            return !fetch();
        }

        /**
         * Unknown until every row is read.
         */
        @Override
        public int size() {
            throw new UnsupportedOperationException("Coleção forward-only: tamanho desconhecido.");
        }

        @Override
        public Iterator iterator() {
            if (iterated) throw new IllegalStateException("Coleção forward-only já percorrida.");
            iterated = true;
            return new Iterator() {
                public boolean hasNext() {
                    return fetch();
                }

                public Object next() {
                    if (!fetch()) throw new NoSuchElementException();
                    DynamicVO vo = next;
                    next = null;
                    return wrapperInterface == null ? vo : vo.wrapInterface(wrapperInterface);
                }
            };
        }
    }
}
