package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.metadata.xml.FieldElement;

/**
 * One field of an entity as loaded from the database.
 */
public class EntityPropertyDescriptor {
    private final FieldElement field;

    public EntityPropertyDescriptor(FieldElement field) {
        this.field = field;
    }

    public FieldElement getField() {
        return field;
    }
}
