package br.com.meldaria.jape.util;

import br.com.meldaria.cluster.ClusterFactory;
import br.com.meldaria.cluster.Event;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.ResourceLock;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Classe para manter datasets gerenciados em memória. Esta classe pode ser usada para manter dados (ResultSet) mantidos em memória para rápida tabulação de dados.
 * Os dados do dataset PODEM ser acessados usando a interface ResultSet. Para isto o objeto InMemoryDataSet possui um método que instancia uma interface proxy
 * para ResultSet, que pode ser usado convenientemente em métodos que trabalham com ResultSet, sem nenhum conflito.
 * <br>
 * <br>O dataset retornado pode ser iterado na direção +1 em relação a linha corrente até o fim dos dados com o uso do método next(). O metódo next() deve ser
 * sempre chamado para movimentar a linha corrente, que inicia no índice -1.
 * <br>
 * <br>Não é permitido ajustar dados de uma linha do dataset.
 * <br>
 * <br>O dataset deve ser obtido através de um objeto Query, obtido pelo método InMemoryDataSet.query().
 * <br>
 * <br>O método getDataSet() devolve um objeto InMemoryDataSet a partir de um dataset identificado pela chave passada no parâmetro id. Se o dataset correspondente
 * ao id não existe, ou a informação do dataset na memória for considerada obsoleta (ver método tableWasModified()), o dataset será recriado a partir do resultado
 * de uma consulta SQL.
 * <br>
 * <br>O método tableWasModified() pode ser usado para indicar, via código, que que um ou mais datasets estão obsoletos e portanto, devem ser reconstruídos quando forem solicitados.
 * Isto é útil, por exemplo, em situações onde uma tabela sofreu alterações nas informações em seus dados, afetando todos os objetos InMemoryDataSet que a usa.
 * <br>
 * <br>Se um dataset foi marcado como invalidado pelo o método <b>invalidateById</b> ou <b>invalidateAll</b>, o mesmo será construído novamente na sua próxima utilização.
 * O invalidador é útil quando o dataset contém informações atualizadas, indiferentemente do estado do database, até a ocorrência de um evento no sistema. Neste caso, invalidar
 * o dataset significa dizer que ele deve ser recriado para ter acesso à uma fotografia atualizada da informação no database.
 */
public class InMemoryDataSet {


	private Map<String, ColumnMetadata> metaByName;
	private Map<Integer, ColumnMetadata> metaByIndex;
	private List<Object[]> rows;
	private Map<String, Map<String, List<Object[]>>> rowsByIndex = new HashMap<String, Map<String,List<Object[]>>>();
	private boolean invalidated;
	private Set<String>  observingTables;
	private long loadTimestamp;
	private String id;
	private long lifeSpan;
	private Map<String, String[]> indexes =  new HashMap<String, String[]>();

	private static Map<String, Long> lastModificationByTableName =  new HashMap<String, Long>();
	private static Map<String, InMemoryDataSet> registeredDataSets = Collections.synchronizedMap(new HashMap<String, InMemoryDataSet>());
	private static DateFormat yyyyMMddHHmmss = new SimpleDateFormat("yyyyMMddHHmmss");

	static{
		initializeCleanupTask();
	}

	private InMemoryDataSet(){
		observingTables = new HashSet<String>();
		rows = new ArrayList();
		metaByName = new HashMap();
		metaByIndex = new HashMap();
	}

	public void addObservingTable(String tableName){
		observingTables.add(tableName);
	}

	/**
	 * Permite que dados do dataset sejam acessados por chave de indice. Os campos determinados como índice devem ser configurados na instancia de InMemoryDataSet
	 * antes de ser usado.
	 * @param name Um nome para o indice.
	 * @param columns  Nome dos campos que serão usados para compor o indice.
	 */
	public void addIndex(String name, String[] columns){
		indexes.put(name, columns);
	}


	/**
	 * Obtém o valor de uma coluna de um dataset, identificada pelo nome.
	 * @param name  Nome da coluna no ResultSet.
	 * @param row linha onde obter o valor, por exemplo uma das linhas recebidas em
	 *  Filter.FilterAfter.afterFilter.
	 * @return O objeto relacionado à coluna na linha de acordo com o tipo de dados retornado pelo driver JDBC.
	 * @throws IllegalStateException Se o nome da coluna não for encontrado.
	 */
	public Object getColumnValue(String name, Object[] row){
		ColumnMetadata cmd = getMetadata(name);
		return row[cmd.index-1];
	}


	/**
	 * Obtém o valor de uma coluna de um dataset, identificada pelo índice.
	 * @param col  Índice da coluna no ResultSet, iniciando em 1.
	 * @param row linha onde obter o valor, por exemplo uma das linhas recebidas em
	 *  Filter.FilterAfter.afterFilter.
	 * @return O objeto relacionado à coluna na linha de acordo com o tipo de dados retornado pelo driver JDBC.
	 * @throws IllegalStateException Se o índice da coluna não for encontrado.
	 */
	public Object getColumnValue(int col, Object[] row){
		ColumnMetadata cmd = getMetadata(col);
		return row[cmd.index-1];
	}

	/**
	 * Obtém uma instância do dataset especificado pelo parametro id. Se este dataset não existir
	 * ou existir mas estiver desatualizado, o dataset é carregado a partir do DatasetPreparer passado
	 * como parametro.
	 * @param id Identificador do dataset.
	 * @param jdbc jdbc wrapper a ser usado na execução do objeto NativeSql.
	 * @param preparer objeto que definirá o processo de carregamento do dataset. Neste método é que será
	 * criado e executado o método de consulta que forçará a construção do dataset a partir do banco de dados.
	 * @return Um objeto que representa o dataset em um novo estado atualizado.
	 * @throws Exception
	 */
	public static InMemoryDataSet getDataSet(String id, JdbcWrapper jdbc, DatasetPreparer preparer) throws Exception{
		String lockId =  InMemoryDataSet.class.getName()+"@"+id;
		ResourceLock.LockHandle lhnd = null;
		try{
			// The lock is per id, so loads of different datasets run concurrently while two
			// callers for the same id never build it twice at once.
			lhnd = ResourceLock.getLock(lockId);
			InMemoryDataSet mds =  registeredDataSets.get(id);
			if (mds==null ||  mds.invalidated || databaseWasModified(mds) ){

				NativeSql sql = null;
				ResultSet rset = null;
				try {
					mds = new InMemoryDataSet();
					sql = new NativeSql(jdbc);
					// The load time is taken before the query runs, so a table change recorded
					// while the query executes is stamped at or after it and the next getDataSet
					// rebuilds.
					mds.loadTimestamp = System.currentTimeMillis();
					sql.setMaxRows(Integer.MAX_VALUE);
					mds.id = id;
					// The preparer runs on the fresh instance before fillDataset, so indexes and
					// observed tables it declares here are the ones built and checked; indexes
					// added after loading get no rows until the next rebuild.
					preparer.prepare(sql, mds);
					rset = sql.executeQuery();
					fillDataset(rset,mds);
					// The new dataset is registered only after it is fully filled; if the query or
					// filling throws, the previous entry stays in the map unchanged.
					registeredDataSets.put(id,mds);
				}finally{
					JdbcUtils.closeResultSet(rset);
					NativeSql.releaseResources(sql);
				}
			}
			return mds;
		}finally{
			ResourceLock.release(lhnd);
		}

	}

	private ColumnMetadata getMetadata(String name){
		ColumnMetadata cmd = metaByName.get(name);
		if (cmd==null){
			throw new IllegalStateException("MemoryDataSet: column metadata do not exists: "+ name);
		}
		return cmd;
	}

	private ColumnMetadata getMetadata(int index){
		ColumnMetadata cmd = metaByIndex.get(index);
		if (cmd==null){
			throw new IllegalStateException("MemoryDataSet: index out of range for column metadata: "+ index);
		}
		return cmd;
	}

	/**
	 * Marca o dataset especificado pelo id como invalidado. Este dataset deve ser recriado quando for usado.
	 * @param id o id do dataset.
	 */
	public static void invalidateById(String id, boolean notifyCluster){
		InMemoryDataSet mds =  registeredDataSets.get(id);
		if (mds!=null){
			// An unregistered id is ignored locally but is still broadcast to the cluster when
			// requested.
			mds.invalidated = true;
		}
		if (notifyCluster){
			postClusterEvent("invalidateById", id);
		}
	}


	/**
	 * Marca o dataset especificado pelo id como invalidado. Este dataset deve ser recriado quando for usado.
	 * Além de invalidar o dataset no servidor corrente, esta informação é postada nos clusters com intuito de
	 * re-sincronizar os registros de todos os nós.
	 * @param id o id do dataset.
	 */
	public static void invalidateById(String id){
		invalidateById(id, true);
	}

	/**
	 * Invalida todos os datasets.
	 */
	public static void invalidateAll(){
		invalidateAll(true);
	}

	/**
	 * Invalida todos os datasets.
	 */
	public static void invalidateAll(boolean notifyCluster){
		// Iterating over a copy avoids ConcurrentModificationException while other threads
		// register or evict datasets.
		for (InMemoryDataSet mds:  new ArrayList<InMemoryDataSet>(registeredDataSets.values())){
			mds.invalidated = true;
		}
		if (notifyCluster){
			postClusterEvent("invalidateAll", null);
		}
	}

	private static boolean databaseWasModified(InMemoryDataSet mds){
		if (!mds.observingTables.isEmpty()){
			synchronized(lastModificationByTableName) {
				for (String table: mds.observingTables){
					Long lastModification = lastModificationByTableName.get(table);
					// The comparison is >= so that a modification stamped in the same millisecond
					// as the load still counts as newer and forces a rebuild.
					if (lastModification!=null && lastModification>=mds.loadTimestamp){
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Forces dataset rebuilding when it is used.
	 * @param tableName Nome da tabela.
	 */
	public static void tableWasModified(String tableName){
		tableWasModified(tableName, true);
	}
	/**
	 * Forces dataset rebuilding when it is used.
	 * @param tableName Nome da tabela.
	 * @param notifyCluster se true publica a informação nos nós do cluster.
	 */
	public static void tableWasModified(String tableName, boolean notifyCluster){
		synchronized(lastModificationByTableName){
			// Only tables added through addObservingTable react to this stamp; datasets observing
			// nothing are rebuilt only by invalidation.
			lastModificationByTableName.put(tableName, new Long(System.currentTimeMillis()));
		}
		// The cluster stamp is posted only if some registered dataset observes the table, and once
		// per call thanks to the break.
		if(notifyCluster && ClusterFactory.isClusterConfigured()){
			long time = System.currentTimeMillis();
			for (InMemoryDataSet mds:  new ArrayList<InMemoryDataSet>(registeredDataSets.values())){
				if (mds.observingTables.contains(tableName)){
					ClusterLastModificationManager.putTable(tableName, time);
					break;
				}
			}
		}
	}

	public Query query(){
		return new Query();
	}

	private static void fillDataset(ResultSet rsToWrap, InMemoryDataSet mds) throws Exception{
		mds.rowsByIndex.clear();
		ResultSetMetaData rsmd = rsToWrap.getMetaData();
		int cCount = rsmd.getColumnCount();
		int[] cTypes = new int[cCount+1];
		for (int c=1; c<=cCount; c++){
			String cName = rsmd.getColumnName(c);
			ColumnMetadata cm = new ColumnMetadata();
			cm.index = c;
			cm.sqlType = rsmd.getColumnType(c);
			cm.name = rsmd.getColumnName(c);
			cm.columnLabel = rsmd.getColumnLabel(c);
			cm.columnClassName = rsmd.getColumnClassName(c);
			cm.columnTypeName = rsmd.getColumnTypeName(c);
			mds.metaByIndex.put(c, cm);
			mds.metaByName.put(cName, cm);
			cTypes[c]  =  cm.sqlType;
		}
		while(rsToWrap.next()){
			Object[] row = new Object[cCount];
			mds.rows.add(row);
			for (int c=1; c<cTypes.length; c++){
				// Only numeric, date/time and character types are accepted; any other column type
				// aborts the whole load with an exception.
				switch (cTypes[c]) {
					case Types.INTEGER:
					case Types.FLOAT:
					case Types.DECIMAL:
					case Types.DOUBLE:
					case Types.NUMERIC:
					case Types.REAL:
					case Types.SMALLINT:
					// All numeric types, integers included, are held as BigDecimal, which is why
					// every numeric getter casts to BigDecimal first.
					row[c-1] = rsToWrap.getBigDecimal(c);
					break;
					case Types.TIMESTAMP:
					case Types.DATE:
						// DATE columns are read with getTimestamp, so getTimestamp works for them
						// as well.
						row[c-1] = rsToWrap.getTimestamp(c);
					break;
					case Types.NCHAR:
					case Types.NVARCHAR:
					case Types.VARCHAR:
					case Types.CHAR:
						row[c-1] = rsToWrap.getString(c);
					break;
					default:
						throw new Exception("MemoryDataSet: Tipo de dado não suportado: "+cTypes[c]);
				}
			}
		}

		InMemoryDataSet.fillIndexData(mds);
	}

	private static void fillIndexData(InMemoryDataSet mds) {
		if (!mds.indexes.isEmpty()){
			for (Object[] row :  mds.rows){
				for (String iName:  mds.indexes.keySet()){
					String[] vCols =  mds.indexes.get(iName);
					StringBuffer keyBuf =  new StringBuffer();
					// Each index key is the column values joined with a ':' prefix, e.g. columns
					// (10, "A") give ":10:A"; a null gives ":null" and dates use yyyyMMddHHmmss,
					// so Query.exec must build criteria keys the same way.
					for (String cName: vCols){
						// An index column name absent from the result set makes cmd null and fails
						// here with a NullPointerException while loading.
						ColumnMetadata cmd =  mds.metaByName.get(cName);
						Object data =  row[cmd.index-1];
						keyBuf.append(":");
						if (data==null){
							keyBuf.append("null");
						}else if(data instanceof Date){
							// The shared SimpleDateFormat is not thread-safe, so every use
							// synchronizes on the instance.
							synchronized(yyyyMMddHHmmss){
								keyBuf.append(yyyyMMddHHmmss.format(data));
							}
						}else{
							keyBuf.append(data.toString());
						}
					}
					String key =  keyBuf.toString();
					Map<String, List<Object[]>> indexData =  mds.rowsByIndex.get(iName);
					if (indexData==null){
						mds.rowsByIndex.put(iName, indexData = new HashMap<String, List<Object[]>>());
					}
					List<Object[]> rows =  indexData.get(key);
					if (rows==null){
						indexData.put(key, rows= new ArrayList<Object[]>());
					}
					rows.add(row);
				}
			}
		}
	}

	private  static class ResultSetIHandler implements InvocationHandler{
		Map<String, ColumnMetadata> metaByName;
		Map<Integer, ColumnMetadata> metaByIndex;
		List<Object[]> rows;
		int currentRow = -1;


		private ResultSetIHandler(List<Object[]> rows, Map<String, ColumnMetadata> metaByName, Map<Integer, ColumnMetadata> metaByIndex){
			this.rows = rows;
			this.metaByIndex = metaByIndex;
			this.metaByName = metaByName;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String mName = method.getName();

			if ( mName.equals("getBigDecimal")){
				return getBigDecimal(args[0]);
			}else if (mName.equals("getInt")){
				return getInt(args[0]);
			}else if (mName.equals("getLong")){
				return getLong(args[0]);
			}else if (mName.equals("getFloat")){
				return getFloat(args[0]);
			}else if (mName.equals("getDouble")){
				return getDouble(args[0]);
			}else if (mName.equals("getString")){
				return getString(args[0]);
			}else if (mName.equals("getTimestamp")){
				return getTimestamp(args[0]);
			}else if (mName.equals("getObject")){
				return getAsObject(args[0]);
			}else if (mName.equals("next")){
				currentRow++;
				// The cursor keeps advancing past the end, so getters after next returned false
				// throw IllegalStateException instead of reading a row.
				if (currentRow>=rows.size()) return false;
				return true;
			}else if (mName.equals("findColumn")){//(String columnLabel)
				ColumnMetadata cm = metaByName.get(args[0]);
				// An unknown column yields -1 instead of throwing, which execAsVO relies on to
				// skip fields not in the dataset.
				return cm==null? -1:cm.index;
			}else if (mName.equals("close")){
				// close does nothing, since no JDBC resources stay open after loading.
				return null;
			}else if (mName.equals("getMetaData")){
				return buildResultSetMetaDataProxy();
			}
			throw new UnsupportedOperationException(mName);

		}

		private BigDecimal getBigDecimal(Object nameOrIndex){
			return (BigDecimal) getAsObject(nameOrIndex);
		}

		private int getInt(Object nameOrIndex){
			BigDecimal b = (BigDecimal) getAsObject(nameOrIndex);
			// A SQL NULL becomes 0 in the primitive getters, so NULL and zero cannot be told apart
			// this way.
			return b==null? 0: b.intValue();
		}

		private float getFloat(Object nameOrIndex){
			BigDecimal b = (BigDecimal) getAsObject(nameOrIndex);
			return b==null? 0: b.floatValue();
		}

		private double getDouble(Object nameOrIndex){
			BigDecimal b = (BigDecimal) getAsObject(nameOrIndex);
			return b==null? 0: b.doubleValue();
		}

		private long getLong(Object nameOrIndex){
			BigDecimal b = (BigDecimal) getAsObject(nameOrIndex);
			return b==null? 0: b.longValue();
		}

		private String getString(Object nameOrIndex){
			return (String) getAsObject(nameOrIndex);
		}

		private Timestamp getTimestamp(Object nameOrIndex){
			return (Timestamp) getAsObject(nameOrIndex);
		}

		private Object getAsObject(Object nameOrIndex){
			// Reading before the first next() leaves currentRow at -1 and fails in rows.get rather
			// than here.
			if (currentRow>=rows.size()) throw new IllegalStateException("MemoryDataSet: currentRow index is over dataSet size limit: "+currentRow);
			ColumnMetadata cm = this.getColumnMetadata(nameOrIndex);
			Object[]row = rows.get(currentRow);
			return row[cm.index-1];
		}

		private ColumnMetadata getColumnMetadata(Object nameOrIndex){
			ColumnMetadata cm = null;
			if (nameOrIndex instanceof String){
				cm = metaByName.get(nameOrIndex);
			}else{
				cm = metaByIndex.get(nameOrIndex);
			}
			if (cm==null) throw new IllegalStateException("MemoryDataSet: Column not found: '"+nameOrIndex+"'");
			return cm;
		}

		private ResultSetMetaData buildResultSetMetaDataProxy(){
			return (ResultSetMetaData) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
				new Class[]{ResultSetMetaData.class}, new ResultSetMetaDataHandler(metaByIndex));
		}
	}

	private  static class ResultSetMetaDataHandler implements InvocationHandler{
		Map<Integer, ColumnMetadata> metaByIndex;

		ResultSetMetaDataHandler(Map<Integer, ColumnMetadata> metaByIndex){
			this.metaByIndex = metaByIndex;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String mName = method.getName();
			if (mName.equals("getColumnName")){
				int index = (Integer) args[0];
				// An index outside 1..getColumnCount gives a NullPointerException here, not an
				// SQLException.
				return metaByIndex.get(index).name;
			}else if (mName.equals("getColumnTypeName")){
				int index = (Integer) args[0];
				return metaByIndex.get(index).columnTypeName;
			}else if (mName.equals("getColumnCount")){
				return metaByIndex.size();
			}else if (mName.equals("getColumnLabel")){
				int index = (Integer) args[0];
				return metaByIndex.get(index).columnLabel;
			}else if (mName.equals("getColumnClassName")){
				int index = (Integer) args[0];
				return metaByIndex.get(index).columnClassName;
			}
			throw new UnsupportedOperationException(mName);
		}

	}

	public static interface DatasetPreparer{
		void prepare(NativeSql sql, InMemoryDataSet mds) throws Exception;
	}

	private static class ColumnMetadata{
		private int sqlType;
		private int index;
		private String name;
		private String columnTypeName;
		private String columnLabel;
		private String columnClassName;
	}

	public static interface Filter{

		boolean aceptRow(Row row);

		public static interface Row{

			BigDecimal asBigDecimal(String name);
			BigDecimal asBigDecimal(int col);
			int asInt(String name);
			int asInt(int col);
			long asLong(String name);
			long asLong(int col);
			double asDouble(String name);
			double asDouble(int col);
			String asString(String name);
			String asString(int col);
			Timestamp asTimestamp(String name);
			Timestamp asTimestamp(int col);
			Object asObject(String name);
			Object asObject(int col);
		}
	}

	private class FilterRowImpl implements Filter.Row{

		Object[] data;

		public BigDecimal asBigDecimal(String name) {
			return (BigDecimal) asObject(name);
		}

		public BigDecimal asBigDecimal(int col) {
			return (BigDecimal) asObject(col);
		}

		public double asDouble(String name) {
			BigDecimal b = asBigDecimal(name);
			return b==null? 0.0: b.doubleValue();
		}

		public double asDouble(int col) {
			BigDecimal b = asBigDecimal(col);
			return b==null? 0.0: b.doubleValue();
		}

		public int asInt(String name) {
			BigDecimal b = asBigDecimal(name);
			return b==null? 0: b.intValue();
		}

		public int asInt(int col) {
			BigDecimal b = asBigDecimal(col);
			return b==null? 0: b.intValue();
		}

		public long asLong(String name) {
			BigDecimal b = asBigDecimal(name);
			return b==null? 0: b.longValue();
		}

		public long asLong(int col) {
			BigDecimal b = asBigDecimal(col);
			return b==null? 0: b.longValue();
		}

		public Object asObject(String name) {
			ColumnMetadata cmd = getMetadata(name);
			return data[cmd.index-1];
		}

		public Object asObject(int col) {
			ColumnMetadata cmd = getMetadata(col);
			return data[cmd.index-1];
		}

		public String asString(String name) {
			return (String) asObject(name);
		}

		public String asString(int col) {
			return (String) asObject(col);
		}

		public Timestamp asTimestamp(String name) {
			return (Timestamp) asObject(name);
		}

		public Timestamp asTimestamp(int col) {
			return (Timestamp) asObject(col);
		}
	}

	public static interface FilterAfter extends Filter{
		void afterFilter(List<Object[]> rows, InMemoryDataSet dataSet);
	}

	public class Query{
		private Filter filter;
		private String[] sortByColumns;
		private String indexName;
		private Object[] criteriaFields;

		public Query filter(Filter f){
			this.filter = f;
			return this;
		}

		public Query byIndex(String name, Object[] criteriaFields){
			this.indexName = name;
			this.criteriaFields =  criteriaFields;
			return this;
		}

		public Query sortedBy(String[] colName){
			this.sortByColumns = colName;
			return this;
		}

		public ResultSet exec(){
			if (InMemoryDataSet.this.rows.isEmpty()){
				// An empty dataset returns the proxy straight away, skipping index and filter
				// checks, so an undeclared index name does not fail here.
				return buildResultSetProxy(InMemoryDataSet.this.rows);
			}
			if( (filter==null && indexName ==null)){
				// Without a filter or index the proxy wraps the shared row list itself; sorting is
				// applied to a copy so the stored order is never changed.
				return buildResultSetProxy(sortByColumns==null || sortByColumns.length==0 ?InMemoryDataSet.this.rows : sort( new ArrayList(InMemoryDataSet.this.rows) ));
			}
			List<Object[]> filteredRows = new ArrayList();

			if (this.indexName!=null ){
				Object[] vColNames =  InMemoryDataSet.this.indexes.get(this.indexName);
				if (vColNames==null || vColNames.length==0){
					throw new IllegalStateException("InMemoryDataSet: Indice de dados não declarado: '"+this.indexName+"'");
				}
				// The criteria count must equal the index column count; an empty or mismatched
				// array is rejected rather than matching nothing.
				if( this.criteriaFields==null || this.criteriaFields.length==0 || this.criteriaFields.length!=vColNames.length ){
					throw new IllegalStateException("InMemoryDataSet: Qtd de campos de critério incompativel com campos de indice: '"+this.indexName+"' ["+(this.criteriaFields==null ? 0 : this.criteriaFields.length)+"/"+vColNames.length+"]");
				}

				Map<String, List<Object[]>> indexRows = InMemoryDataSet.this.rowsByIndex.get(this.indexName);
				if (indexRows!=null && !indexRows.isEmpty()){
					StringBuffer keyBuf =  new StringBuffer();
					// Criteria must be given in the same order as the index columns, and values
					// must print like the stored ones: a BigDecimal 10.00 yields ":10.00" and will
					// not match a stored 10.
					for (Object cData: criteriaFields){
						keyBuf.append(":");
						if (cData==null){
							keyBuf.append("null");
						}else if(cData instanceof Date){
							synchronized(yyyyMMddHHmmss){
								keyBuf.append(yyyyMMddHHmmss.format(cData));
							}
						}else{
							keyBuf.append(cData.toString());
						}
					}
					List<Object[]> rowsByKey =  indexRows.get(keyBuf.toString());
					if (rowsByKey!=null) filteredRows.addAll(rowsByKey);
				}
			}else{
				//Usando filtro:
				FilterRowImpl row =  new FilterRowImpl();
				for (Object[]r: InMemoryDataSet.this.rows){
					row.data = r;
					if (this.filter.aceptRow(row)){
						filteredRows.add(r);
					}
				}
			}

			// afterFilter runs on the filtered list before sorting and may change it; for index
			// queries filter is still consulted here, but aceptRow is not.
			if (filter instanceof FilterAfter){
				((FilterAfter) filter).afterFilter(filteredRows, InMemoryDataSet.this);
			}
			return buildResultSetProxy(this.sort(filteredRows));
		}

		public Collection<DynamicVO> execAsVO(EntityDAO dao) throws Exception{
			return this.execAsVO(dao, null);
		}

		public Collection<DynamicVO> execAsVO(EntityDAO dao, Class voClazz) throws Exception{
			Collection<DynamicVO> r =  new ArrayList<DynamicVO>();
			Collection<EntityPropertyDescriptor> fields = dao.getFieldDescriptorsForDatabaseLoad();
			ResultSet rset = exec();
			DynamicVO baseVO = (DynamicVO)dao.getDefaultValueObjectInstance();
			while(rset.next()){
				DynamicVO vo = baseVO.buildClone();
				for (EntityPropertyDescriptor epd: fields){
					String fname = epd.getField().getName();
					int index = rset.findColumn(fname);
					if (index>-1){
						vo.setProperty(fname, rset.getObject(index));
					}
				}
				if (voClazz!=null) vo=vo.wrapInterface(voClazz);
				// Each VO is cloned from the DAO default instance, so fields absent from the
				// dataset keep their default values.
				dao.populateDeattachedValueObject(vo, null, false, true, true, false);
				r.add(vo);
			}
			return r;
		}

		private List<Object[]> sort(List<Object[]> rows){
			if (sortByColumns!=null && sortByColumns.length>0){
				Collections.sort(rows, new Comparator<Object[]>(){

					public int compare(Object[] r1, Object[] r2) {
						int cmp = 0;
						// Later columns are compared only while earlier ones tie.
						for (int i= 0; i<sortByColumns.length && cmp==0; i++){
							ColumnMetadata cm = InMemoryDataSet.this.metaByName.get(sortByColumns[i]);
							// Sort columns must exist in the result set and hold mutually
							// comparable values; nulls sort before any non-null value.
							Comparable c1 = (Comparable) r1[cm.index-1];
							Comparable c2 = (Comparable) r2[cm.index-1];
							if (c1==null){
								if (c2==null){
									cmp=0;
								}else{
									cmp = -1;
								}
							}else if (c2==null){
								cmp=1;
							}else{
								cmp = c1.compareTo(c2);
							}
						}
						return cmp;
					}});
			}
			return rows;
		}

		private ResultSet buildResultSetProxy(List<Object[]> rowSet){
			return (ResultSet) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
				new Class[]{ResultSet.class}, new ResultSetIHandler(rowSet, metaByName, metaByIndex));
		}
	}


	public void setLifeSpan(long lifeSpan){
		this.lifeSpan = lifeSpan;
	}

	private static void initializeCleanupTask(){
		Thread t = new Thread(new Runnable(){
			public void run() {
				while(!Thread.currentThread().isInterrupted()){
					try{
						Thread.sleep(60000);

						if (!registeredDataSets.isEmpty()){
							// The sweep works on a snapshot and removes by id; a dataset reloaded
							// under the same id since the snapshot may be removed as well.
							Map<String, InMemoryDataSet> localCopy =  new HashMap<String, InMemoryDataSet>(registeredDataSets);
							long now =  System.currentTimeMillis();
							for (Iterator<InMemoryDataSet> itrItem =  localCopy.values().iterator(); itrItem.hasNext();){
								InMemoryDataSet item =  itrItem.next();
								// A lifeSpan of zero or less keeps the entry registered until it
								// is invalidated or replaced; otherwise it is evicted once
								// loadTimestamp plus lifeSpan is reached, e.g. loaded at 1000 with
								// lifeSpan 500 is removed by the first sweep at or after 1500.
								if (item.lifeSpan>0 && (item.loadTimestamp+item.lifeSpan)<=now){
									registeredDataSets.remove(item.id);
								}
							}
						}

					}catch(InterruptedException e){
						IllegalStateException illegalStateException = new IllegalStateException();
						illegalStateException.initCause(e);
						throw illegalStateException;
					}
				}
			}
		}, "InMemoryDatasetCleaner");
		// Daemon, so this background thread never keeps the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	private static void postClusterEvent(String methodName, String methodArg){
		try{
			if (ClusterFactory.isClusterConfigured()){
				Event.build().setAction("inMemoryDataSet")
				.putParam("method", methodName)
				.putParam("methodArg", methodArg)
				.post();
			}
		}catch (Exception e){
			// A cluster posting failure is only printed, so local invalidation still takes effect
			// and the caller never sees the error.
			e.printStackTrace();
		}
	}
}
