package br.com.meldaria.jape.util;

import java.io.Serializable;
import java.sql.Statement;

/**
 * A search on one entity: where clause with ? parameters, order by, row limit (0 or less: none),
 * forward-only reading and row locking.
 */
public class FinderWrapper implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String entity;
	private final String where;
	private Object[] finderArguments;
	private String orderBy;
	private int maxResults;
	private boolean fowardOnly;
	private boolean forUpdate;
	private transient Statement usedStm;

	public FinderWrapper(String entity, String where) {
		this(entity, where, null);
	}

	public FinderWrapper(String entity, String where, Object[] params) {
		this.entity = entity;
		this.where = where;
		this.finderArguments = params;
	}

	public String getEntity() {
		return entity;
	}

	public String getWhere() {
		return where;
	}

	public Object[] getFinderArguments() {
		return finderArguments;
	}

	public void setFinderArguments(Object[] finderArguments) {
		this.finderArguments = finderArguments;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public int getMaxResults() {
		return maxResults;
	}

	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	public boolean isFowardOnly() {
		return fowardOnly;
	}

	public void setFowardOnly(boolean fowardOnly) {
		this.fowardOnly = fowardOnly;
	}

	public boolean isForUpdate() {
		return forUpdate;
	}

	public void setForUpdate(boolean forUpdate) {
		this.forUpdate = forUpdate;
	}

	/**
	 * The statement a forward-only search left open; closing it ends the search.
	 */
	public Statement getUsedStm() {
		return usedStm;
	}

	public void setUsedStm(Statement usedStm) {
		this.usedStm = usedStm;
	}
}
