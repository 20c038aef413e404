/*
 * Implements the wrapper for one entity, whose name is fixed at construction and passed on every
 * call to the facade returned by JapeFactory.getEntityFacade(). Key arguments given as varargs go
 * through one helper that turns them into an EntityPrimaryKey. Each search method builds a
 * FinderWrapper from the clause and parameters and runs it through one private find. findOne
 * limits that finder to one row first. Create and update return fluid objects bound to the entity
 * name, plus the key for updates.
 */
package br.com.meldaria.jape.wrapper;

import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.jape.wrapper.fluid.impl.FluidCreateVOImpl;
import br.com.meldaria.jape.wrapper.fluid.impl.FluidUpdateVOImpl;

import java.util.Collection;

import javax.ejb.ObjectNotFoundException;

/**
 * Implementação de JapeWrapper que expõe as funcionalidades do Jape de uma forma mais "simples".
 * Uma grande vantagem é que não é necessário realizar chamadas para a fábrica
 * JapeFactory antes de executar operações ou manipular variáveis.
 * 
 */
public class JapeWrapperImpl implements JapeWrapper{
	
	/**
	 * Entity name used by every lookup, delete, create and update built by this instance.
	 */
	private final String entityName;

	public JapeWrapperImpl(final String entityName) {
		this.entityName = entityName;
	}
	
	@Override
	public String getEntityName() {
		return entityName;
	}
	
	/**
	 * A single EntityPrimaryKey argument is reused as is. Any other arguments, e.g. (10, "A") for
	 * a composite key, are wrapped in a new EntityPrimaryKey in the order given.
	 */
	private EntityPrimaryKey asEntityPrimaryKey(final Object ... keyValue){
		if(keyValue.length==1 && keyValue[0] instanceof EntityPrimaryKey){
			return(EntityPrimaryKey) keyValue[0];
		}
		return new EntityPrimaryKey(keyValue);
	}
	
	/* (non-Javadoc)
	 * @see br.com.meldaria.jape.wrapper.JapeWrapper#findByPK(Object ...)
	 */
	@Override
	public DynamicVO findByPK(final Object ... keyValue) throws Exception{
		try{
			// A missing row comes back from the facade as ObjectNotFoundException and is turned
			// into null here, so callers test for null instead of catching. Other exceptions
			// propagate.
			return (DynamicVO) JapeFactory.getEntityFacade().findEntityByPrimaryKeyAsVO(entityName,asEntityPrimaryKey(keyValue));
		}catch (ObjectNotFoundException e) {
			return null;
		}
	}
	
	/* (non-Javadoc)
	 * @see br.com.meldaria.jape.wrapper.JapeWrapper#prepareToUpdate(br.com.meldaria.jape.vo.DynamicVO)
	 */
	@Override
	public FluidUpdateVO prepareToUpdate(DynamicVO vo) {
		// Only the VO's primary key is used; its other field values are not copied into the update
		// object, and vo must not be null.
		return prepareToUpdateByPK(vo.getPrimaryKey());
	}
	
	/* (non-Javadoc)
	 * @see br.com.meldaria.jape.wrapper.JapeWrapper#prepareToUpdateByPK(Object ...)
	 */
	@Override
	public FluidUpdateVO prepareToUpdateByPK(Object ... keyValue) {
		return new FluidUpdateVOImpl(entityName,asEntityPrimaryKey(keyValue));
	}
	
	/* (non-Javadoc)
	 * @see br.com.meldaria.jape.wrapper.JapeWrapper#create()
	 */
	@Override
	public FluidCreateVO create() {
		return new FluidCreateVOImpl(entityName);
	}
	
	/* (non-Javadoc)
	 * @see br.com.meldaria.jape.wrapper.JapeWrapper#delete(Object ...)
	 */
	@Override
	public boolean delete(final Object ... keyValue) throws Exception{
		try {
			// The entity is looked up and then removed. If the lookup throws
			// ObjectNotFoundException, nothing is removed and the method returns false instead of
			// failing.
			JapeFactory.getEntityFacade().findEntityByPrimaryKey(entityName, asEntityPrimaryKey(keyValue)).remove();
			return true;
		} catch (ObjectNotFoundException e) {
			return false;
		}
	}
	
	private Collection<DynamicVO> find(final FinderWrapper finder) throws Exception{
		return JapeFactory.getEntityFacade().findByDynamicFinderAsVO(finder);
	}
	
	/* (non-Javadoc)
	 * @see br.com.meldaria.jape.wrapper.JapeWrapper#find(java.lang.String)
	 */
	@Override
	public Collection<DynamicVO> find(final String where) throws Exception {
		return find(new FinderWrapper(entityName,where));
	}
	
	/* (non-Javadoc)
	 * @see br.com.meldaria.jape.wrapper.JapeWrapper#find(java.lang.String, java.lang.Object...)
	 */
	@Override
	public Collection<DynamicVO> find(final String where, final Object... paramValue) throws Exception {
		return find(new FinderWrapper(entityName,where, paramValue));
	}
	
	/* (non-Javadoc)
	 * @see br.com.meldaria.jape.wrapper.JapeWrapper#findAndOrderBy(java.lang.String, java.lang.String, java.lang.Object...)
	 */
	@Override
	public Collection<DynamicVO> findAndOrderBy(final String where, final String orderBy , final Object... paramValue) throws Exception {
		FinderWrapper finder = new FinderWrapper(entityName,where, paramValue);
		// The ordering clause must be set on the finder before find runs it.
		finder.setOrderBy(orderBy);
		return find(finder);
	}
	
	private DynamicVO findOne(final FinderWrapper finder) throws Exception{
		// Limits the query to one row. No ordering is set here, so when several rows match, the
		// one returned is whichever the query yields first.
		finder.setMaxResults(1);
		final Collection<DynamicVO> dynamicVOs = find(finder);
		// An empty result gives null, matching the not-found behaviour of findByPK.
		return dynamicVOs.isEmpty() ? null : dynamicVOs.iterator().next();
	}
	
	/* (non-Javadoc)
	 * @see br.com.meldaria.jape.wrapper.JapeWrapper#findOne(java.lang.String)
	 */
	@Override
	public DynamicVO findOne(final String where) throws Exception {
		return findOne(new FinderWrapper(entityName, where));
	}
	/* (non-Javadoc)
	 * @see br.com.meldaria.jape.wrapper.JapeWrapper#findOne(java.lang.String, java.lang.Object...)
	 */
	@Override
	public DynamicVO findOne(final String where, final Object... paramValue) throws Exception {
		return findOne(new FinderWrapper(entityName,where, paramValue));
	}

	/* (non-Javadoc)
	 * @see br.com.meldaria.jape.wrapper.JapeWrapper#deleteByCriteria(String, Object ...)
	 */
	@Override
	public int deleteByCriteria(String where, final Object... paramValue) throws Exception {
		return deleteByCriteria(new FinderWrapper(entityName,where, paramValue));
	}
	
	

	private int deleteByCriteria(final FinderWrapper finder) throws Exception {
		// Returns the count reported by removeByCriteria unchanged.
		return JapeFactory.getEntityFacade().removeByCriteria(finder);
	}

}
