package br.com.meldaria.jape.dao;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;

/**
 * The key values of one entity instance, in the order of the entity's key members. Numbers are
 * compared by value, so the key of 1 equals the key of 1.00.
 */
public class EntityPrimaryKey implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Object[] values;

    public EntityPrimaryKey(Object[] values) {
        this.values = values;
    }

    public Object[] getValues() {
        return values;
    }

    private static Object normalized(Object v) {
        return v instanceof Number ? new BigDecimal(v.toString()).stripTrailingZeros() : v;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EntityPrimaryKey)) return false;
        Object[] other = ((EntityPrimaryKey) o).values;
        if (values == null || other == null) return values == other;
        if (values.length != other.length) return false;
        for (int i = 0; i < values.length; i++) {
            Object a = normalized(values[i]), b = normalized(other[i]);
            if (a == null ? b != null : !a.equals(b)) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = 1;
        if (values != null) for (Object v : values) h = 31 * h + (v == null ? 0 : normalized(v).hashCode());
        return h;
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
