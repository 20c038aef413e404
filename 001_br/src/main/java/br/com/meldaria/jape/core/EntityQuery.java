/*
 * Fluent query over one DAO entity that collects criteria, positional parameters, ordering, a row
 * limit and a lock flag. build rejects DAOs that don't use loadOnFind. iterateOnResult turns the
 * settings into a forward-only FinderWrapper, runs findEntities, feeds each VO to a callback until
 * it returns false, and closes the statement the finder used. result keeps only the first VO.
 */
package br.com.meldaria.jape.core;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.FinalWrapper;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class EntityQuery {
	private EntityDAO dao;
	private String criteria, orderby;
	/**
	 * Parameters are passed to the finder in the order of the param calls.
	 */
	private Collection params;
	/**
	 * Zero means no limit; only positive values are applied.
	 */
	private int maxResults;
	private boolean forUpdate;

	private EntityQuery(EntityDAO dao) {
		this.dao = dao;
		params = new ArrayList();
	}

	public EntityQuery param(Object value) {
		params.add(value);
		return this;
	}

	public EntityQuery forUpdate() {
		forUpdate = true;
		return this;
	}
	
	public EntityQuery maxResults(int max) {
		maxResults = max;
		return this;
	}

	public EntityQuery where(String s) {
		criteria = s;
		return this;
	}
	
	public EntityQuery orderBy(String orderby) {
		this.orderby = orderby;
		return this;
	}

	public static EntityQuery build(EntityDAO dao) {
		if (!dao.isUseLoadOnFind()) throw new IllegalStateException("Entidade '"+dao.getEntityName()+"' não usa loadOnFind");
		return new EntityQuery(dao);
	}

	public DynamicVO result() throws Exception {
		final FinalWrapper fw = new FinalWrapper();
		iterateOnResult(new ResultIterator() {
			public boolean onNext(DynamicVO vo) {
				fw.setWrapperReference(vo);
				// Returning false stops the iteration after the first VO.
				return false;
			}});
		return (DynamicVO)fw.getWrapperReference();
	}

	/**
	 * The statement is closed in finally even if the callback throws, and close errors are
	 * ignored.
	 */
	public void iterateOnResult(ResultIterator rite) throws Exception {
		Statement stm = null;
		try {
			FinderWrapper f = buildFinder();
			Collection result = dao.findEntities(f);
			// The statement is read only after findEntities returns, so if that call throws,
			// nothing is closed here.
			stm = f.getUsedStm();
			if (!result.isEmpty()) {
				Iterator ite = result.iterator();
				boolean keepIterating = true;
				while (keepIterating && ite.hasNext()) {
					DynamicVO vo = (DynamicVO)ite.next();
					keepIterating = rite.onNext(vo);
				}
			}
		} finally {
			if (stm != null) try {
				stm.close();
			} catch (Exception e) {}
		}
	}

	private FinderWrapper buildFinder() {
		FinderWrapper f = new FinderWrapper(dao.getEntityName(), criteria);
		f.setFowardOnly(true);
		f.setForUpdate(forUpdate);
		if (!params.isEmpty()) f.setFinderArguments(params.toArray());
		if (orderby != null && orderby.length() > 0) f.setOrderBy(orderby);
		if (maxResults > 0) f.setMaxResults(maxResults);
		return f;
	}

	public interface ResultIterator {
		/**
		 * Return true to get the next VO or false to stop.
		 */
		boolean onNext(DynamicVO vo);
	}
}
