package br.com.meldaria.jape.vo;

import java.util.Map;

/**
 * A value object whose properties are the entity's fields, read and written by name (names are
 * not case sensitive). It remembers the properties set on it, which are the ones saved.
 */
public interface DynamicVO extends EntityVO {
    /**
     * This value object seen through an interface of getters and setters (getCODPROD() reads the
     * property CODPROD); the result is still a DynamicVO.
     */
    DynamicVO wrapInterface(Class wrapperInterface);

    /**
     * The EntityPrimaryKey built from the key fields.
     */
    Object getPrimaryKey();

    String getElementName();

    void setElementName(String name);

    /**
     * Replaces each lazy reference held in a property by the data it points to.
     */
    void resolveProxies();

    Object getProperty(String name);

    void setProperty(String name, Object value);

    /**
     * The properties set since the object was loaded or built, in the order they were set.
     */
    Map<String, Object> getModifiedProperties();

    void clearModifiedProperties();

    DynamicVO buildClone();
}
