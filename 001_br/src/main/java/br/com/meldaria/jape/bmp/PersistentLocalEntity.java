package br.com.meldaria.jape.bmp;

import br.com.meldaria.jape.vo.EntityVO;

import javax.ejb.EJBLocalObject;

/**
 * One stored entity instance, in the manner of an EJB local object: remove() deletes its row.
 */
public interface PersistentLocalEntity extends EJBLocalObject {
    boolean isValid();

    EntityVO getValueObject();

    /**
     * The value object under the name of one of the entity's value-object definitions.
     */
    EntityVO getValueObject(String voName);

    /**
     * Saves the properties set on the value object.
     */
    void setValueObject(EntityVO vo);
}
