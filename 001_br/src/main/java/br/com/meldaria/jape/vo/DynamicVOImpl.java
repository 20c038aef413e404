package br.com.meldaria.jape.vo;

import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.ReferenceProxy;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Map-backed DynamicVO of one entity: its property names are the entity's fields, upper-cased.
 */
public class DynamicVOImpl implements DynamicVO {
    private static final long serialVersionUID = 1L;
    /**
     * The value objects whose references this thread is resolving, by entity name and key.
     */
    private static final ThreadLocal<Map<List<Object>, DynamicVO>> resolving = new ThreadLocal<Map<List<Object>, DynamicVO>>();

    private final String entityName;
    private final String[] keyFields;
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();
    private final Map<String, Object> modified = new LinkedHashMap<String, Object>();
    private String elementName;

    /**
     * All fields start as null.
     */
    public DynamicVOImpl(String entityName, Collection<String> fields, String[] keyFields) {
        this.entityName = entityName;
        this.keyFields = keyFields;
        this.elementName = entityName;
        for (String f : fields) values.put(f.toUpperCase(), null);
    }

    public String getEntityName() {
        return entityName;
    }

    public Object getPrimaryKey() {
        Object[] key = new Object[keyFields.length];
        for (int i = 0; i < key.length; i++) key[i] = getProperty(keyFields[i]);
        return new EntityPrimaryKey(key);
    }

    public String getElementName() {
        return elementName;
    }

    public void setElementName(String name) {
        this.elementName = name;
    }

    /**
     * A value object met again while its own references are being resolved is left as it is, so
     * entities that refer to each other end.
     */
    public void resolveProxies() {
        Map<List<Object>, DynamicVO> m = resolving.get();
        boolean outermost = m == null;
        if (outermost) resolving.set(m = new HashMap<List<Object>, DynamicVO>());
        if (m.put(Arrays.asList(entityName, getPrimaryKey()), this) == this) return;
        try {
            for (Map.Entry<String, Object> e : values.entrySet()) {
                if (e.getValue() instanceof ReferenceProxy) e.setValue(((ReferenceProxy) e.getValue()).getReference(true));
            }
        } finally {
            if (outermost) resolving.remove();
        }
    }

    /**
     * The value object of the entity and key whose references this thread is resolving, or null.
     */
    public static DynamicVO getResolving(String entityName, Object key) {
        Map<List<Object>, DynamicVO> m = resolving.get();
        return m == null ? null : m.get(Arrays.asList(entityName, key));
    }

    public Object getProperty(String name) {
        return values.get(name.toUpperCase());
    }

    /**
     * Only the entity's fields can be set.
     */
    public void setProperty(String name, Object value) {
        String key = name.toUpperCase();
        if (!values.containsKey(key)) {
            throw new IllegalArgumentException("Campo '" + name + "' não existe na entidade '" + entityName + "'.");
        }
        values.put(key, value);
        modified.put(key, value);
    }

    public Map<String, Object> getModifiedProperties() {
        return Collections.unmodifiableMap(modified);
    }

    public void clearModifiedProperties() {
        modified.clear();
    }

    public DynamicVO buildClone() {
        DynamicVOImpl clone = new DynamicVOImpl(entityName, new ArrayList<String>(values.keySet()), keyFields);
        clone.values.putAll(values);
        clone.elementName = elementName;
        return clone;
    }

    public DynamicVO wrapInterface(Class wrapperInterface) {
        Class[] types = DynamicVO.class.isAssignableFrom(wrapperInterface)
                ? new Class[]{wrapperInterface} : new Class[]{wrapperInterface, DynamicVO.class};
        return (DynamicVO) Proxy.newProxyInstance(wrapperInterface.getClassLoader(), types, new Wrapper());
    }

    @Override
    public String toString() {
        return elementName + values;
    }

    /**
     * Routes DynamicVO and Object methods to the value object; getX()/isX() read X, setX(v)
     * writes it, converting numbers to the getter's type.
     */
    private class Wrapper implements InvocationHandler {
        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            String name = m.getName();
            Class<?> owner = m.getDeclaringClass();
            if (owner == Object.class || owner.isAssignableFrom(DynamicVOImpl.class)) {
                try {
                    return m.invoke(DynamicVOImpl.this, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
            if (name.startsWith("set") && args != null && args.length == 1) {
                setProperty(name.substring(3), args[0]);
                return null;
            }
            String prop = name.startsWith("get") ? name.substring(3) : name.startsWith("is") ? name.substring(2) : null;
            if (prop == null || args != null) throw new UnsupportedOperationException(name);
            return convert(getProperty(prop), m.getReturnType());
        }
    }

    private static Object convert(Object v, Class<?> type) {
        // A null read through a primitive getter gives that type's default, 0 or false.
        if (v == null && type.isPrimitive() && type != void.class) return Array.get(Array.newInstance(type, 1), 0);
        if (!(v instanceof Number) || type.isInstance(v)) return v;
        Number n = (Number) v;
        if (type == BigDecimal.class) return new BigDecimal(n.toString());
        if (type == Integer.class || type == int.class) return Integer.valueOf(n.intValue());
        if (type == Long.class || type == long.class) return Long.valueOf(n.longValue());
        if (type == Double.class || type == double.class) return Double.valueOf(n.doubleValue());
        return v;
    }
}
