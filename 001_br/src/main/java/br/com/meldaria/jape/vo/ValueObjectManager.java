package br.com.meldaria.jape.vo;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Turns entities into value objects and copies value objects into each other.
 */
public class ValueObjectManager {
    private static final ValueObjectManager singleton = new ValueObjectManager();

    public static ValueObjectManager getSingleton() {
        return singleton;
    }

    /**
     * The value objects of the entities, in order, each seen through wrapperInterface when given.
     */
    public Collection getValueObjects(Collection entities, Class wrapperInterface) {
        Collection result = new ArrayList(entities.size());
        for (Object e : entities) {
            DynamicVO vo = (DynamicVO) ((PersistentLocalEntity) e).getValueObject();
            result.add(wrapperInterface == null ? vo : vo.wrapInterface(wrapperInterface));
        }
        return result;
    }

    /**
     * Copies the properties set on src into dst, where they count as set too.
     */
    public void copyValueObject(DynamicVO src, DynamicVO dst) {
        for (Map.Entry<String, Object> e : src.getModifiedProperties().entrySet()) {
            dst.setProperty(e.getKey(), e.getValue());
        }
    }
}
