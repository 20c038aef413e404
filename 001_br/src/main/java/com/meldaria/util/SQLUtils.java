package com.meldaria.util;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

public class SQLUtils
{
	/**
	 * Default size of each IN list; larger sets are split into OR-joined lists.
	 */
	public static final int	IN_CLAUSE_MAX_PARAMS	= 1000;

	private SQLUtils()
	{
	}

	/**
	 * Método que monta uma cláusula IN dinamicamente
	 * @param fieldName - nome do campo a ser utilizado na query
	 * @param totalPlaceholders - total de ocorrências 
	 * @return
	 */
	public static String buildINClause(String fieldName, int totalPlaceholders)
	{
		return buildINClause(fieldName, totalPlaceholders, IN_CLAUSE_MAX_PARAMS);
	}

	/**
	 * Sobrecarga do método buildINClause, este se difere do anterior a partir da adição do parâmetro
	 * placeholdersPerClause que define a quantidades place_holders permitida em cada parte do IN Clause.
	 * 
	 * @param fieldName
	 * @param totalPlaceholders
	 * @param placeholdersPerClause
	 * @return
	 */
	public static String buildINClause(String fieldName, int totalPlaceholders, int placeholdersPerClause)
	{
		return buildINClause(fieldName, totalPlaceholders, placeholdersPerClause, false);
	}

	public static String buildINClause(String fieldName, int totalPlaceholders, int placeholdersPerClause,
			boolean namedParams)
	{
		StringBuilder clausule = new StringBuilder(4 * totalPlaceholders);

		// Ceiling division: 2500 placeholders with 1000 per clause gives 3 lists of 1000, 1000 and
		// 500. Zero placeholders gives " () ".
		int clauseNumber = totalPlaceholders % placeholdersPerClause > 0 ? totalPlaceholders / placeholdersPerClause + 1
				: totalPlaceholders / placeholdersPerClause;

		clausule.append(" (");
		for (int i = 0, j = 0; i < clauseNumber; i++)
		{


			clausule.append(fieldName).append(" IN (");
			// j is not reset per list, so named parameters run :P0 to :P(n-1) across all lists.
			for (int jFin = (i + 1) * placeholdersPerClause; j < jFin && j < totalPlaceholders; j++)
			{
				if (namedParams)
				{
					clausule.append(":P").append(j).append(",");
				}
				else
				{
					clausule.append("?,");
				}
			}
			// Drops the trailing comma of the list.
			clausule.setLength(clausule.length() - 1);
			clausule.append(")");
			if (i < clauseNumber - 1)
			{
				clausule.append(" OR ");
			}
		}
		clausule.append(") ");

		return clausule.toString();
	}

	
	public static String buildINClauseByValuesWithQuotes(String fieldName, String commaSeparatedValues)
	{
		return buildINClauseByValues(fieldName, StringUtils.commaSeparetedToCollection(commaSeparatedValues),
				IN_CLAUSE_MAX_PARAMS, true);
	}

	public static String buildINClauseByValuesWithQuotes(String fieldName, Collection values)
	{
		return buildINClauseByValues(fieldName, values, IN_CLAUSE_MAX_PARAMS, true);
	}

	public static String buildINClauseByValuesWithQuotes(String fieldName, Collection values, int valuesPerClause)
	{
		return buildINClauseByValues(fieldName, values, valuesPerClause, true);
	}

	public static String buildINClauseByValues(String fieldName, Collection values, int valuesPerClause,
			boolean addSimpleQuotes)
	{
		return buildINClauseByValues(fieldName, values, valuesPerClause, addSimpleQuotes, false);
	}

	public static String buildINClauseByValues(String fieldName, Collection values, int valuesPerClause,
			boolean addSimpleQuotes, boolean useNotIn)
	{
		return buildINClauseByValues(fieldName, values, valuesPerClause, addSimpleQuotes, useNotIn, false);
	}

	/**
	 * 
	 * @param fieldName
	 * @param values
	 * @param valuesPerClause
	 * @param addSimpleQuotes
	 * @param useNotIn
	 * @param ignoreFieldName quando true, irá montar o IN() ou o NOT IN() sem adicionar o nome do campo.
     * @return
	 */
	public static String buildINClauseByValues(String fieldName, Collection values, int valuesPerClause,
			boolean addSimpleQuotes, boolean useNotIn, boolean ignoreFieldName)
	{
		StringBuffer inBuff = new StringBuffer();

		inBuff.append(useNotIn ? " NOT" : "");

		if(!ignoreFieldName)
		{
			inBuff.append("(").append(fieldName);
		}
		
		
		inBuff.append(" IN (");

		int i = 1;
		for (Object value : values)
		{
			// i counts values from 1, so with 3 per clause the first list holds 2 values and later
			// lists hold 3, e.g. (a, b) OR (c, d, e).
			if ((i > (valuesPerClause - 1)) && ((i % valuesPerClause) == 0))
			{
				inBuff.append(") OR ").append(fieldName).append(" IN (");
			}
			else if (i > 1)
			{
				inBuff.append(", ");
			}

			if (addSimpleQuotes)
			{
				inBuff.append("'");
			}

			if (addSimpleQuotes)
			{
				// Doubling single quotes keeps quoted values inside the literal; unquoted values
				// are appended as their toString.
				inBuff.append(escapeQuotes(String.valueOf(value)));
			}
			else
			{
				inBuff.append(value);
			}

			if (addSimpleQuotes)
			{
				inBuff.append("'");
			}
			i++;
		}

		if(!ignoreFieldName)
		{
			inBuff.append(")");
		}
		
		// An empty collection still yields "(field IN ())".
		inBuff.append(")");

		return inBuff.toString();
	}

	public static String buildINClauseByValues(String fieldName, String commaSeparatedValues)
	{
		return buildINClauseByValues(fieldName, StringUtils.commaSeparetedToCollection(commaSeparatedValues));
	}

	public static String buildINClauseByValues(String fieldName, Collection values)
	{
		return buildINClauseByValues(fieldName, values, IN_CLAUSE_MAX_PARAMS, false);
	}

	public static String buildNOTINClauseByValues(String fieldName, String commaSeparatedValues)
	{
		return buildNOTINClauseByValues(fieldName, StringUtils.commaSeparetedToCollection(commaSeparatedValues));
	}

	public static String buildNOTINClauseByValues(String fieldName, Collection values)
	{
		return buildINClauseByValues(fieldName, values, IN_CLAUSE_MAX_PARAMS, false, true);
	}

	/**
	 * Metodo responsavel por executar consultas dinamicas em SQL que possuam parametros.<br>
	 * Vale ressaltar que ao utilizar esse metodo, o dataSource sera obrigatoriamente OraDatasource
	 * 
	 * @param connection
	 * @param query
	 * @param params
	 * @return
	 * @throws Exception
	 */
	public static ResultSet executeDynamicQuery(Connection connection, StringBuffer query, Object[] params)
			throws Exception
	{

		ProcedureCaller caller = new ProcedureCaller("Stp_Exec_Sql");
		int i = 0;
		String funcName = "";
		// Each "?" is replaced by a subquery reading the value stored under this execution ID; the
		// column depends on the type: text (S), BigDecimal (F) or Timestamp (D).
		for (Object p : params)
		{
			String paramName = "DBPARAM_" + i;
			String type = "S";
			funcName = String.format("(SELECT TEXTO FROM  EXECPARAMS WHERE IDSESSAO = '%s' AND SEQUENCIA = 0 AND NOME =  '%s') ",
					caller.getExecutionID(), paramName);
			if (p instanceof BigDecimal)
			{
				funcName = String.format("(SELECT NUMDEC FROM  EXECPARAMS WHERE IDSESSAO = '%s' AND SEQUENCIA = 0 AND NOME =  '%s') ",
						caller.getExecutionID(), paramName);
				type = "F";
			}
			else if (p instanceof Timestamp)
			{
				funcName = String.format("(SELECT DTA FROM  EXECPARAMS WHERE IDSESSAO = '%s' AND SEQUENCIA = 0 AND NOME =  '%s') ",
						caller.getExecutionID(), paramName);
				type = "D";
			}

			StringUtils.replaceString("?", funcName, query, false);
			caller.addDBInputParameter(connection, type, paramName, p);
			i++;
		}

		caller.addInputParameter(query.toString());
		// -10: Oracle cursor type
		caller.addOutputParameter(-10, "result");
		caller.execute(connection);

		return caller.resultAsResultSet("result");

	}

	/**
	 * Metodo utilizado para tratar lote de execucao de itens. Ao adicionar um lote completo, o metodo realiza
	 * a operacao de executeBatch.<br>
	 * Por exemplo se o batchMaxSize == 1, ao chamar o adicionar items um 1 item nao setara o preparedStatement<br.>
	 * Assim que adicionado o segundo item o metodo ira chamar o pstm.executeBatch().
	 * 
	 * @param pstm
	 * @param iterable
	 * @param batchMaxSize
	 * @param paramSetter
	 * @throws Exception
	 */
	public static void executeBatchUpdateByValues(PreparedStatement pstm, Iterable iterable, int batchMaxSize,
			ParameterSetter paramSetter) throws Exception
	{
		int batchCount = 0;
		Iterator ite = iterable.iterator();

		while (ite.hasNext())
		{
			batchCount++;
			paramSetter.setParameters(pstm, ite.next());
			pstm.addBatch();

			// Executes once the count passes batchMaxSize: with 2, after the 3rd item. The final
			// executeBatch sends the remainder, possibly an empty batch.
			if (batchCount > batchMaxSize)
			{
				pstm.executeBatch();
				batchCount = 0; // Reseta
			}
		}
		pstm.executeBatch();
	}

	public static String removeAlias(String column)
	{
		if (column == null || column.length() < 2)
		{
			return column;
		}
		// Only the text before the first dot is removed: "t.col" gives "col", "s.t.col" gives
		// "t.col".
		int idx = column.indexOf(".");

		if (idx > -1)
		{
			return column.substring(idx + 1, column.length());

		}

		return column;
	}

	public static StringBuilder appendOr(StringBuilder sqlBuilder)
	{
		if (sqlBuilder != null)
		{
			String sql = sqlBuilder.toString();
			// Appends just the suffix the String variant adds, so " OR " is added only to
			// non-empty text.
			sqlBuilder.append(appendOr(sql).substring(sql.length()));
		}

		return sqlBuilder;
	}

	public static String appendOr(String sql)
	{
		if (!StringUtils.isEmpty(sql))
		{
			sql += " OR ";
		}

		return sql;
	}

	public static StringBuilder appendAnd(StringBuilder sqlBuilder)
	{
		if (sqlBuilder != null)
		{
			String sql = sqlBuilder.toString();
			sqlBuilder.append(appendAnd(sql).substring(sql.length()));
		}

		return sqlBuilder;
	}

	public static String appendAnd(String sql)
	{
		if (!StringUtils.isEmpty(sql))
		{
			sql += " AND ";
		}

		return sql;
	}

	public static String escapeQuotes(String value)
	{
		if (StringUtils.isNotEmpty(value))
		{
			// The pattern "'" has no regex metacharacters, so it is matched literally.
			value = value.replaceAll("'", "''");
		}
		return value;
	}

	public static interface ParameterSetter
	{
		public void setParameters(PreparedStatement pstm, Object param) throws Exception;
	}

}
