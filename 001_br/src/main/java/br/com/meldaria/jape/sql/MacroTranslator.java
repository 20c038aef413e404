/*
 * Rewrites database-neutral macro calls in an SQL text into the syntax of one of the two dialect
 * constants it accepts, editing the caller's StringBuffer in place. MySQL is handled as a vendor
 * under ORACLE_DIALECT. translate is the entry point. It rejects other dialects, derives a MySQL
 * flag from the vendor string, and can serve or store the result in a map held in a thread-local
 * global cache. It then runs a fixed sequence of rewrite steps over the same buffer, handing the
 * longer rewrites to private helpers and the nested MacroProcessor. Because the steps run in order
 * over shared text, a macro produced by one step is translated only by a later step.
 */
package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.metadata.EntityMetaData;

import com.meldaria.util.StringUtils;
import com.meldaria.util.ThreadLocalProperty;
import com.meldaria.util.regex.Regex;
import com.meldaria.util.regex.RegexMatcher;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MacroTranslator {

	/**
	 * Passed as the implementation argument to every Regex.compile below, and every pattern also
	 * receives the same flag value, so all patterns are built the same way.
	 */
	private static final String IMPL_RE2J = "com.google.re2j";

	/**
	 * Most patterns end just after the opening parenthesis. That is why the loops can pass end() -
	 * 1 to getDelimiterClosingPosition as the position of that parenthesis and take the arguments
	 * from end().
	 */
	private static Regex pIgnoreCase = Regex.compile("\\bignorecase\\s*\\(", 34, IMPL_RE2J);
	private static Regex pNormalizeText = Regex.compile("\\bnormalizeText\\s*\\(", 34, IMPL_RE2J);
	private static Regex pNullValue = Regex.compile("\\bnullValue\\b\\s*\\(", 34, IMPL_RE2J);
	private static Regex pConvertToNumber = Regex.compile("\\bconvertToNumber\\b\\s*\\(", 34,
			IMPL_RE2J);
	private static Regex pMaxLines = Regex.compile("\\bmaxLines\\b\\s*\\(", 34, IMPL_RE2J);
	private static Regex pYearMonth = Regex.compile("\\byearMonth\\b\\s*\\(", 34, IMPL_RE2J);
	private static Regex pTruncMonth = Regex.compile("\\btruncMonth\\b\\s*\\(", 34, IMPL_RE2J);
	private static Regex pTruncWeek = Regex.compile("\\btruncWeek\\b\\s*\\(", 34, IMPL_RE2J);
	private static Regex pTruncQarter = Regex.compile("\\btruncQarter\\b\\s*\\(", 34, IMPL_RE2J);
	private static Regex pTruncYear = Regex.compile("\\btruncYear\\b\\s*\\(", 34, IMPL_RE2J);
	private static Regex pTruncValue = Regex.compile("\\btruncValue\\b\\s*\\(", 34, IMPL_RE2J);
	private static Regex pTruncDate = Regex.compile("\\btruncDate\\b\\s*\\(", 34, IMPL_RE2J);
	/**
	 * Needs empty parentheses written directly after the name, so "dbDate ()" with a space is not
	 * rewritten. The whole match is replaced, leaving no argument text behind.
	 */
	private static Regex pDbDate = Regex.compile("\\bdbDate\\b\\(\\)", 34, IMPL_RE2J);
	private static Regex pStringIndex = Regex.compile("\\bstringIndex\\b\\s*\\(", 34, IMPL_RE2J);
	// Funções do SQL Server
	private static Regex pTrim = Regex.compile("\\btrim\\b\\s*\\(", 34, IMPL_RE2J);
	private static Regex pLength = Regex.compile("\\blength\\b\\s*\\(", 34, IMPL_RE2J);

	private static Regex pDiffDays = Regex.compile("\\bdiffdays\\b\\s*\\(", 34, IMPL_RE2J);
	private static Regex pDiffHour = Regex.compile("\\bdiffhour\\b\\s*\\(", 34, IMPL_RE2J);
	// concatena varios campos String.
	private static Regex pConcatStr = Regex.compile("\\bconcatstr\\b\\s*\\(", 34, IMPL_RE2J);
	private static Regex pQuebraLinha = Regex.compile("\\bquebraLinha\\b\\(\\)", 34, IMPL_RE2J);
	private static Regex pOnlyDate = Regex.compile("onlydate\\s*\\(", 34, IMPL_RE2J);
	private static Regex pConvertPtBrDate = Regex.compile("\\bconvertPtBrDate\\b\\s*\\(", 34,
			IMPL_RE2J);
	private static Regex pConvertToFloat = Regex.compile("\\bconvertToFloat\\b\\s*\\(", 34,
			IMPL_RE2J);
	private static Regex pConvertToVarchar = Regex.compile("\\bconvertToVarchar\\b\\s*\\(", 34,
			IMPL_RE2J);
	/**
	 * The optional trailing dot is consumed with the placeholder. With userName "db",
	 * "${user.name}.T" becomes "db.T"; when the placeholder is removed instead, it becomes "T",
	 * not ".T".
	 */
	private static Regex pUserName = Regex.compile("\\$\\{user\\.name\\}\\.?", 34, IMPL_RE2J);
	/**
	 * The dot is part of the match, so "sqldatabase.T" becomes "db.T" or plain "T" with nothing
	 * left dangling.
	 */
	private static Regex pSqlDataBase = Regex.compile("\\bsqldatabase\\.", 34, IMPL_RE2J);
	/**
	 * Captures the three comma-separated arguments as groups 1 to 3. For "leftPad(T, 'x', 1)" the
	 * groups are T, 'x' and 1. The first two arguments cannot contain a comma, and the third stops
	 * at the first ')'.
	 */
	private static Regex pLeftPad = Regex.compile("leftPad\\s*\\(\\s*([^,]+)\\s*,\\s*([^,]+)\\s*,\\s*(\\s*[^)]+)\\s*\\)",
			34, IMPL_RE2J);
	private static Regex pAggString = Regex.compile("\\bagg_string\\b\\s*\\(", 34, IMPL_RE2J);

	/**
	 * Group 1 is everything up to the first ')', and the replacement keeps it verbatim, so only
	 * the function name changes.
	 */
	private static Regex pSubString = Regex.compile("\\bsubString\\(([^\\)]+)\\)", 34, IMPL_RE2J);

	private static Regex pUpperText = Regex.compile("upperText\\s*\\(", 34, IMPL_RE2J);
	private static Regex pGetMonth = Regex.compile("\\bgetMonth\\b\\s*\\(", 34, IMPL_RE2J);
	private static Regex pGetYear = Regex.compile("\\bgetYear\\b\\s*\\(", 34, IMPL_RE2J);
	private static Regex pGetDay = Regex.compile("\\bgetDay\\b\\s*\\(", 34, IMPL_RE2J);
	private static Regex pMonYear = Regex.compile("\\bmonYear\\b\\s*\\(", 34, IMPL_RE2J);
	private static Regex pAddMonths = Regex.compile("\\baddMonths\\b\\s*\\(", 34, IMPL_RE2J);
	private static Regex pAddMinutes = Regex.compile("\\baddMinutes\\b\\s*\\(", 34, IMPL_RE2J);
	private static Regex pEndOfCurrentMonth = Regex.compile("\\bendOfCurrentMonth\\b\\(\\)", 34,
			IMPL_RE2J);
	private static Regex pEndOfMonth = Regex.compile("\\bendOfMonth\\b\\s*\\(", 34, IMPL_RE2J);
	private static Regex pIncludeMonths = Regex.compile("\\bincludeMonths\\b\\s*\\(", 34,
			IMPL_RE2J);
	private static Regex pMaskPointsDreEsquerda = Regex.compile("\\bmaskPointsDreEsquerda\\b\\s*\\(",
			34, IMPL_RE2J);
	private static Regex pMaskPointsDreDireita = Regex.compile("\\bmaskPointsDreDireita\\b\\s*\\(",
			34, IMPL_RE2J);
	private static Regex pConvertToTimestamp = Regex.compile("\\bconvertToTimestamp\\b\\s*\\(",
			34, IMPL_RE2J);
	private static Regex pConverttodatetime = Regex.compile("\\bconverttodatetime\\b\\s*\\(", 34,
			IMPL_RE2J);
	private static Regex pConverttoChar = Regex.compile("\\bconverttochar\\b\\s*\\(", 34,
			IMPL_RE2J);
	private static Regex pConverttoImage = Regex.compile("\\bconverttoimage\\b\\s*\\(", 34,
			IMPL_RE2J);
	private static Regex pConvertToMilliseconds = Regex.compile("\\bconvertToMilliseconds\\b\\s*\\(",
			34, IMPL_RE2J);

	/**
	 * Read once when the class loads, through Boolean.getBoolean. Caching is therefore on only if
	 * that system property was "true" at that moment, and changing it later has no effect.
	 */
	private static boolean habilitaCacheMacroTranslator = Boolean.getBoolean("jape.habilita.cache.macro.translator");

	/**
	 * Demonstration run. Each block clears the shared buffer, writes a sample macro, translates it
	 * for the SQL Server dialect with vendor "mssql" and user "nomeDoBanco", and prints the
	 * result.
	 */
	public static void main(String[] args) {
		int dialect = EntityMetaData.MSSQL_DIALECT;
		String vendor = "mssql";
		String user = "nomeDoBanco";

		StringBuffer sb = new StringBuffer();
		// On this dialect each ignorecase call becomes UPPER(TESTE) wrapped in the 18 nested
		// REPLACE calls built by replaceAccents.
		sb.append("ignorecase(TESTE);ignorecase (TESTE)");
		MacroTranslator.translate(dialect, sb, vendor, user);
		System.out.println(sb.toString());

		sb.setLength(0);
		sb.append("nullValue(TESTE, 0);nullValue (TESTE, 0)");
		MacroTranslator.translate(dialect, sb, vendor, user);

		System.out.println(sb.toString());

		sb.setLength(0);
		sb.append("convertToNumber(TESTE);convertToNumber (TESTE)");
		MacroTranslator.translate(dialect, sb, vendor, user);

		System.out.println(sb.toString());
		sb.setLength(0);
		// Prints " TOP TESTE;" followed by the second form: the argument is copied as written and
		// a space is added in front.
		sb.append("maxLines(TESTE);maxLines (TESTE)");
		MacroTranslator.translate(dialect, sb, vendor, user);

		System.out.println(sb.toString());

		sb.setLength(0);
		sb.append("yearMonth(TESTE);yearMonth (TESTE)");
		MacroTranslator.translate(dialect, sb, vendor, user);

		System.out.println(sb.toString());

		sb.setLength(0);
		sb.append("dbDate();");
		MacroTranslator.translate(dialect, sb, vendor, user);

		System.out.println(sb.toString());

		sb.setLength(0);
		// SQL Server's CHARINDEX takes the searched text first, so this prints
		// CHARINDEX('TE',TESTE) twice.
		sb.append("stringIndex(TESTE, 'TE');stringIndex (TESTE, 'TE')");
		MacroTranslator.translate(dialect, sb, vendor, user);

		System.out.println(sb.toString());

		sb.setLength(0);
		sb.append("trim(T);trim (T)");
		MacroTranslator.translate(dialect, sb, vendor, user);

		System.out.println(sb.toString());

		sb.setLength(0);
		sb.append("length(T);length (T)");
		MacroTranslator.translate(dialect, sb, vendor, user);
		System.out.println(sb.toString());

		sb.setLength(0);
		sb.append("diffdays(T,X);diffdays (T,X)");
		MacroTranslator.translate(dialect, sb, vendor, user);
		System.out.println(sb.toString());

		sb.setLength(0);
		sb.append("concatstr(T,X);concatstr (T,X)");
		MacroTranslator.translate(dialect, sb, vendor, user);
		System.out.println(sb.toString());

		sb.setLength(0);
		sb.append("convertptbrdate(T);convertptbrdate (T)");
		MacroTranslator.translate(dialect, sb, vendor, user);
		System.out.println(sb.toString());

		sb.setLength(0);
		sb.append("onlydate(T);onlydate (T)");
		MacroTranslator.translate(dialect, sb, vendor, user);
		System.out.println(sb.toString());

		sb.setLength(0);
		sb.append("onlydate(T);onlydate (T)");
		MacroTranslator.translate(dialect, sb, vendor, user);
		System.out.println(sb.toString());

		sb.setLength(0);
		sb.append("truncWeek(T);truncWeek (T)");
		MacroTranslator.translate(dialect, sb, vendor, user);
		System.out.println(sb.toString());

		sb.setLength(0);
		sb.append("truncMonth(T);truncMonth (T)");
		MacroTranslator.translate(dialect, sb, vendor, user);
		System.out.println(sb.toString());

		sb.setLength(0);
		sb.append("truncQarter(T);truncQarter (T)");
		MacroTranslator.translate(dialect, sb, vendor, user);
		System.out.println(sb.toString());

		sb.setLength(0);
		sb.append("truncYear(T);truncYear (T)");
		MacroTranslator.translate(dialect, sb, vendor, user);
		System.out.println(sb.toString());

		sb.setLength(0);
		sb.append("convertToFloat(T);convertToFloat (T)");
		MacroTranslator.translate(dialect, sb, vendor, user);
		System.out.println(sb.toString());

		sb.setLength(0);
		sb.append("convertToVarchar(T);convertToVarchar (T)");
		MacroTranslator.translate(dialect, sb, vendor, user);
		System.out.println(sb.toString());

		// userName is not null here, so the placeholder becomes "nomeDoBanco." and that is
		// printed.
		sb.setLength(0);
		sb.append("${user.name}");
		MacroTranslator.translate(dialect, sb, vendor, user);
		System.out.println(sb.toString());

		sb.setLength(0);
		// Prints RIGHT(REPLICATE('x', 1) + T, 1) for both forms; the pattern allows spaces before
		// the parenthesis.
		sb.append("leftPad(T, 'x', 1);leftPad (T, 'x', 1)");
		MacroTranslator.translate(dialect, sb, vendor, user);
		System.out.println(sb.toString());

		sb.setLength(0);
		sb.append("subString(T, 1, 8);");
		MacroTranslator.translate(dialect, sb, vendor, user);
		System.out.println(sb.toString());

		sb.setLength(0);
		sb.append("upperText(T);upperText (T)");
		MacroTranslator.translate(dialect, sb, vendor, user);
		System.out.println(sb.toString());

		sb.setLength(0);
		sb.append("getMonth(T);getMonth (T)");
		MacroTranslator.translate(dialect, sb, vendor, user);
		System.out.println(sb.toString());

		sb.setLength(0);
		sb.append("getYear(T);getYear (T)");
		MacroTranslator.translate(dialect, sb, vendor, user);
		System.out.println(sb.toString());

		sb.setLength(0);
		sb.append("getDay(T);getDay (T)");
		MacroTranslator.translate(dialect, sb, vendor, user);
		System.out.println(sb.toString());

		sb.setLength(0);
		sb.append("monYear(T);monYear (T)");
		MacroTranslator.translate(dialect, sb, vendor, user);
		System.out.println(sb.toString());

		sb.setLength(0);
		sb.append("addMonths(T,2);addMonths (T,2)");
		MacroTranslator.translate(dialect, sb, vendor, user);
		System.out.println(sb.toString());

		sb.setLength(0);
		sb.append("endOfCurrentMonth();");
		MacroTranslator.translate(dialect, sb, vendor, user);
		System.out.println(sb.toString());

		sb.setLength(0);

		sb.append("convertToTimestamp(T);convertToTimestamp (T)");
		MacroTranslator.translate(dialect, sb, vendor, user);
		System.out.println(sb.toString());

		sb.setLength(0);

		sb.append("convertToMilliseconds(T);convertToMilliseconds (T)");
		MacroTranslator.translate(dialect, sb, vendor, user);
		System.out.println(sb.toString());

	}

	/**
	 * Same as the three-argument form with no vendor, which the four-argument form replaces with
	 * "oracle" on ORACLE_DIALECT.
	 */
	public static void translate(final int databaseDialect, StringBuffer buf) {
		translate(databaseDialect, buf, null);
	}

	/**
	 * Adds a null userName. On SQL Server this makes the ${user.name} and sqldatabase. qualifiers
	 * disappear instead of naming a database.
	 */
	public static void translate(final int databaseDialect, StringBuffer buf, String databaseVendor) {
		translate(databaseDialect, buf, databaseVendor, null);
	}

	/**
	 * Translates every supported macro in buf in place. On a cache hit the stored text is copied
	 * in and no step runs. Any other dialect throws PersistenceError before buf is touched, and
	 * helpers throw IllegalStateException on malformed arguments, possibly after earlier steps
	 * have already changed buf.
	 */
	public static void translate(final int databaseDialect, StringBuffer buf, String databaseVendor, String userName) {
		if (databaseDialect != EntityMetaData.ORACLE_DIALECT && databaseDialect != EntityMetaData.MSSQL_DIALECT) {
			throw new PersistenceError("Tipo de banco de dados não suportado.");
		}

		// Without this default, the indexOf call below would throw NullPointerException for an
		// ORACLE_DIALECT call that gave no vendor.
		if (databaseDialect == EntityMetaData.ORACLE_DIALECT && databaseVendor == null) {
			databaseVendor = "oracle";
		}

		// The dialect test comes first, so SQL Server calls with a null vendor never reach
		// indexOf. The match is case-sensitive and looks anywhere in the string: vendor "mysql8"
		// counts as MySQL, and "MySQL" does not.
		boolean isMySql = databaseDialect == EntityMetaData.ORACLE_DIALECT && databaseVendor.indexOf("mysql") > -1;
		String cacheKey = null;
		Map<String, String> translationsCache = null;
		// Caching needs both the system property and a map under "jape.global.cache" in the "jape"
		// thread-local properties. If that map is absent, translationsCache stays null and the
		// text is translated every time.
		if (habilitaCacheMacroTranslator) {
			// tenta recuperar/criar o translationsCache
			Map<String, Object> globalCache = (Map<String, Object>) ThreadLocalProperty.getProperty("jape",
					"jape.global.cache");
			if (globalCache != null) {
				// The key built below joins dialect, vendor, userName and the untranslated text,
				// for example ":D:mssql:nomeDoBanco:dbDate();" where D is the dialect value. A
				// null vendor or user appears as "null", so calls differing only in those values
				// get different entries.
				String globalCacheKey = "cache.macro.translator";
				translationsCache = (Map<String, String>) globalCache.get(globalCacheKey);
				if (translationsCache == null) {
					// Created once and stored back in the global map, so later calls reaching the
					// same global map share one translations map. The synchronized wrapper
					// serializes get and put on it.
					translationsCache = Collections.synchronizedMap(new HashMap<String, String>());
					globalCache.put(globalCacheKey, translationsCache);
				}
				// cria a chave
				cacheKey = ":" + databaseDialect + ":" + databaseVendor + ":" + userName + ":"
						+ (buf == null ? "*" : buf).toString();
			}
		}

		// retorna do cache
		if (translationsCache != null && translationsCache.containsKey(cacheKey)) {
			// A cache hit replaces the whole buffer with the stored translation and returns before
			// any rewrite step runs.
			buf.delete(0, buf.length());
			buf.append(translationsCache.get(cacheKey));
			return;
		}

		RegexMatcher mIgnoreCase;
		RegexMatcher mNullValue;
		RegexMatcher mConvertToNumber;
		RegexMatcher mMaxLines;
		RegexMatcher mYearMonth;
		RegexMatcher mTruncMonth;
		RegexMatcher mTruncWeek;
		RegexMatcher mTruncQarter;
		RegexMatcher mTruncYear;
		RegexMatcher mTruncValue;
		RegexMatcher mTruncDate;
		RegexMatcher mDbDate;
		RegexMatcher mStringIndex;
		RegexMatcher mNormalizeText;
		RegexMatcher mConvertPtBrDate;
		RegexMatcher mOnlyDate;
		RegexMatcher mConvertToFloat;

		// Runs before the lowercase snapshot is taken, so the joined text is what later steps
		// search. Macros inside concatstr arguments are still rewritten afterwards, because the
		// later steps scan the whole buffer.
		processConcatStr(buf, databaseDialect, isMySql);

		// Every "contains" check below reads this snapshot, not the live buffer. A step is skipped
		// unless its name appeared here, and the snapshot is refreshed only after the maskPoints
		// steps, so macro names that other steps insert are noticed only after those refreshes.
		String lowerCaseBuff = buf.toString().toLowerCase();

		if (lowerCaseBuff.contains("convertptbrdate")) {
			// This loop is repeated by most steps. Each pass finds the first remaining match,
			// locates its closing parenthesis, replaces the name through that parenthesis, and
			// resets the matcher so the search restarts on the changed text. The loop ends only
			// because the replacement text never matches the same pattern again.
			mConvertPtBrDate = pConvertPtBrDate.matcher(buf);
			while (mConvertPtBrDate.find()) {
				// The pattern already ends at '(' so this equals end(). The closing position that
				// follows is used as the index of ')', which is why the replaced range ends at
				// bodyEnd + 1.
				int bodyStart = buf.indexOf("(", mConvertPtBrDate.start()) + 1;
				int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', bodyStart - 1);
				String body = buf.substring(bodyStart, bodyEnd);

				String toReplace = null;
				if (databaseDialect == EntityMetaData.ORACLE_DIALECT) {
					// convertPtBrDate(d) becomes TO_CHAR(d, 'DD/MM/YYYY'), a day/month/year
					// string.
					toReplace = "TO_CHAR(" + body + ", 'DD/MM/YYYY')";
				} else if (databaseDialect == EntityMetaData.MSSQL_DIALECT) {
					// Style 103 of CONVERT produces the same day/month/year layout as the other
					// branch.
					toReplace = "CONVERT(VARCHAR, " + body + ", 103)";
				}

				buf.replace(mConvertPtBrDate.start(), bodyEnd + 1, toReplace);
				mConvertPtBrDate.reset();
			}
		}

		if (lowerCaseBuff.contains("onlydate")) {
			mOnlyDate = pOnlyDate.matcher(buf);
			while (mOnlyDate.find()) {
				int bodyStart = buf.indexOf("(", mOnlyDate.start()) + 1;
				int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', bodyStart - 1);
				String body = buf.substring(bodyStart, bodyEnd);

				String toReplace = null;
				if (databaseDialect == EntityMetaData.ORACLE_DIALECT) {
					// MySQL's DATE and TRUNC on other ORACLE_DIALECT vendors both drop the time
					// part of the argument.
					toReplace = isMySql ? "DATE(" + body + ")" : "TRUNC(" + body + ")";
				} else if (databaseDialect == EntityMetaData.MSSQL_DIALECT) {
					// DATEDIFF counts whole days from day 0 and DATEADD adds them back to day 0,
					// which leaves the date with its time set to midnight.
					toReplace = "DATEADD(DAY, DATEDIFF(DAY, 0, " + body + "), 0)";
				}

				buf.replace(mOnlyDate.start(), bodyEnd + 1, toReplace);
				mOnlyDate.reset();
			}
		}

		if (lowerCaseBuff.contains("diffdays")) {
			RegexMatcher mDiffDays = pDiffDays.matcher(buf);
			while (mDiffDays.find()) {
				int bodyStart = buf.indexOf("(", mDiffDays.start()) + 1;
				int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', bodyStart - 1);
				String body = buf.substring(bodyStart, bodyEnd);
				String toReplace = null;

				// Bracket form: diffdays([a],[b]) lets each operand contain commas. An empty body,
				// as in diffdays(), makes charAt(0) throw StringIndexOutOfBoundsException.
				if (body.charAt(0) == '[' && body.charAt(body.length() - 1) == ']') {
					// close is the ']' ending the first operand. next is the next '[' after it, so
					// any separator text between the two bracket groups is ignored.
					int close = StringUtils.getDelimiterClosingPosition(body, '[', ']', 0);
					String exp1 = body.substring(1, close).trim();
					int next = body.indexOf('[', close);
					int close2 = StringUtils.getDelimiterClosingPosition(body, '[', ']', next);
					String exp2 = body.substring(next + 1, close2).trim();

					if (databaseDialect == EntityMetaData.ORACLE_DIALECT) {
						toReplace = "TRUNC((" + exp1 + ") - (" + exp2 + "))";
					} else if (databaseDialect == EntityMetaData.MSSQL_DIALECT) {
						// DATEDIFF subtracts its second argument from its third, so the operands
						// are swapped here to give a - b, as the TRUNC branch does.
						toReplace = "DATEDIFF(DAY , (" + exp2 + ") , (" + exp1 + "))";
					}
				} else {
					if (databaseDialect == EntityMetaData.ORACLE_DIALECT) {
						// Plain form: commas are turned into " - ". Parenthesized sub-expressions
						// are masked first, so a call such as f(x,y) keeps its comma.
						// diffdays(T,X) becomes TRUNC(T - X).
						StringBuffer bodyBuf = new StringBuffer(body);
						if (bodyBuf.indexOf("(") > -1) {
							Map removedTokes = StringUtils.removeTokens(bodyBuf, "()", "X");
							StringUtils.replaceString(",", " - ", bodyBuf, true);
							StringUtils.rollbackTokens(bodyBuf, removedTokes, "X");
						} else {
							StringUtils.replaceString(",", " - ", bodyBuf, true);
						}

						toReplace = "TRUNC(" + bodyBuf.toString() + ")";
					} else if (databaseDialect == EntityMetaData.MSSQL_DIALECT) {
						// The body goes in unchanged, so diffdays(T,X) becomes DATEDIFF(DAY,T,X).
						toReplace = "DATEDIFF(DAY," + body + ")";
					}
				}

				buf.replace(mDiffDays.start(), bodyEnd + 1, toReplace);
				mDiffDays.reset();
			}
		}

		if (lowerCaseBuff.contains("diffhour")) {
			RegexMatcher mDiffHour = pDiffHour.matcher(buf);
			while (mDiffHour.find()) {

				int bodyStart = buf.indexOf("(", mDiffHour.start()) + 1;
				int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', bodyStart - 1);
				String body = buf.substring(bodyStart, bodyEnd);
				String toReplace = null;

				if (body.charAt(0) == '[' && body.charAt(body.length() - 1) == ']') {
					int close = StringUtils.getDelimiterClosingPosition(body, '[', ']', 0);
					String exp1 = body.substring(1, close).trim();
					int next = body.indexOf('[', close);
					int close2 = StringUtils.getDelimiterClosingPosition(body, '[', ']', next);
					String exp2 = body.substring(next + 1, close2).trim();

					if (databaseDialect == EntityMetaData.ORACLE_DIALECT) {
						// The date difference is a number of days on this dialect, and multiplying
						// it by 24 turns it into hours. For example, 1.5 days gives 36.
						toReplace = "((" + exp1 + ") - (" + exp2 + ")) * 24";
					} else if (databaseDialect == EntityMetaData.MSSQL_DIALECT) {
						toReplace = "DATEDIFF(HOUR , (" + exp2 + ") , (" + exp1 + "))";
					}
				} else {
					if (databaseDialect == EntityMetaData.ORACLE_DIALECT) {
						StringBuffer bodyBuf = new StringBuffer(body);
						// checa presenca de parenteses na expressao de alta
						// precedencia
						if (bodyBuf.indexOf("(") > -1) {
							Map removedTokes = StringUtils.removeTokens(bodyBuf, "()", "X");
							StringUtils.replaceString(",", " - ", bodyBuf, true);
							StringUtils.rollbackTokens(bodyBuf, removedTokes, "X");
						} else {
							StringUtils.replaceString(",", " - ", bodyBuf, true);
						}

						// Same comma-to-minus rewrite as diffdays, wrapped so that diffhour(a,b)
						// becomes (a - b) * 24.
						toReplace = "(" + bodyBuf.toString() + ") * 24";
					} else if (databaseDialect == EntityMetaData.MSSQL_DIALECT) {
						toReplace = "DATEDIFF(HOUR," + body + ")";
					}
				}

				buf.replace(mDiffHour.start(), bodyEnd + 1, toReplace);
				mDiffHour.reset();
			}
		}

		if (lowerCaseBuff.contains("ignorecase")) {
			mIgnoreCase = pIgnoreCase.matcher(buf);
			while (mIgnoreCase.find()) {
				// The arguments run from the end of the match to the matching ')', so nested calls
				// such as ignorecase(f(x)) keep their inner parentheses.
				int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', mIgnoreCase.end() - 1);
				String body = buf.substring(mIgnoreCase.end(), bodyEnd);
				String toReplace = null;
				if (isMySql) {
					toReplace = "UPPER(" + body + ")";
				} else if (databaseDialect == EntityMetaData.ORACLE_DIALECT) {
					// TRANSLATE maps each character in the first list to the character at the same
					// position in the second, so both literals must stay the same length and in
					// the same order.
					toReplace = "TRANSLATE(UPPER(" + body
							+ "),'ÁÉÍÓÚÃÕÂÊÎÔÛÀÈÌÒÙÇ','AEIOUAOAEIOUAEIOUC')";
				} else if (databaseDialect == EntityMetaData.MSSQL_DIALECT) {
					// SQL Server gets the same accent mapping as nested REPLACE calls around
					// UPPER(body).
					toReplace = replaceAccents("UPPER(" + body + ")");
				}
				buf.replace(mIgnoreCase.start(), bodyEnd + 1, toReplace);
				mIgnoreCase.reset();
			}
		}

		if (lowerCaseBuff.contains("truncdate")) {
			mTruncDate = pTruncDate.matcher(buf);
			while (mTruncDate.find()) {
				// On this dialect only the macro name is renamed and the arguments stay in place.
				// SQL Server needs the whole call rewritten, because CONVERT takes the type before
				// the value.
				if (databaseDialect == EntityMetaData.ORACLE_DIALECT) {
					buf.replace(mTruncDate.start(), mTruncDate.end(), "TRUNC(");
				} else if (databaseDialect == EntityMetaData.MSSQL_DIALECT) {
					int bodyStart = buf.indexOf("(", mTruncDate.start()) + 1;
					int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', bodyStart - 1);
					String body = buf.substring(bodyStart, bodyEnd);
					String toReplace = "CONVERT(date, " + body + ")";
					buf.replace(mTruncDate.start(), bodyEnd + 1, toReplace);
				}
				mTruncDate.reset();
			}
		}

		if (lowerCaseBuff.contains("normalizetext")) {
			mNormalizeText = pNormalizeText.matcher(buf);
			while (mNormalizeText.find()) {
				int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', mNormalizeText.end() - 1);
				String body = buf.substring(mNormalizeText.end(), bodyEnd);

				String toReplace = null;
				if (databaseDialect == EntityMetaData.ORACLE_DIALECT) {
					// Conversion to US7ASCII stands in for the accent mapping the other text
					// macros use.
					toReplace = "CONVERT(UPPER(" + body + "), 'US7ASCII')";
				} else if (databaseDialect == EntityMetaData.MSSQL_DIALECT) {
					toReplace = replaceAccents("UPPER(" + body + ")");
				}
				buf.replace(mNormalizeText.start(), bodyEnd + 1, toReplace);
				mNormalizeText.reset();
			}
		}

		if (lowerCaseBuff.contains("uppertext")) {
			RegexMatcher mUpperText = pUpperText.matcher(buf);
			while (mUpperText.find()) {
				int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', mUpperText.end() - 1);
				String body = buf.substring(mUpperText.end(), bodyEnd);
				String toReplace = null;
				if (databaseDialect == EntityMetaData.ORACLE_DIALECT) {
					toReplace = "UPPER(" + body + ")";
				} else if (databaseDialect == EntityMetaData.MSSQL_DIALECT) {
					// The value is converted to VARCHAR(4000) and right-trimmed before UPPER is
					// applied.
					toReplace = "UPPER(RTRIM(CONVERT(VARCHAR(4000)," + body + ")))";
				}
				buf.replace(mUpperText.start(), bodyEnd + 1, toReplace);
				mUpperText.reset();
			}
		}

		if (lowerCaseBuff.contains("nullvalue")) {
			mNullValue = pNullValue.matcher(buf);
			while (mNullValue.find()) {
				if (databaseDialect == EntityMetaData.ORACLE_DIALECT) {
					// Only "nullValue(" is replaced, so nullValue(a, b) becomes NVL(a, b) or
					// IFNULL(a, b) with the arguments kept.
					buf.replace(mNullValue.start(), mNullValue.end(), !isMySql ? "NVL(" : "IFNULL(");
				} else if (databaseDialect == EntityMetaData.MSSQL_DIALECT) {
					buf.replace(mNullValue.start(), mNullValue.end(), "ISNULL(");
				}
				mNullValue.reset();
			}
		}

		if (lowerCaseBuff.contains("converttonumber")) {
			mConvertToNumber = pConvertToNumber.matcher(buf);
			while (mConvertToNumber.find()) {
				if (databaseDialect == EntityMetaData.ORACLE_DIALECT) {
					buf.replace(mConvertToNumber.start(), mConvertToNumber.end(), "TO_NUMBER(");
				} else if (databaseDialect == EntityMetaData.MSSQL_DIALECT) {
					// The arguments stay in place, so convertToNumber(x) becomes
					// CONVERT(NUMERIC,x), with the type first as SQL Server expects.
					buf.replace(mConvertToNumber.start(), mConvertToNumber.end(), "CONVERT(NUMERIC,");
				}
				mConvertToNumber.reset();
			}
		}

		if (lowerCaseBuff.contains("maxlines")) {
			mMaxLines = pMaxLines.matcher(buf);
			while (mMaxLines.find()) {
				// The argument ends at the first ')', so maxLines cannot take a parenthesized
				// expression.
				int endOfMacro = buf.indexOf(")", mMaxLines.start());
				String maxLines = buf.substring(mMaxLines.end(), endOfMacro);
				if (databaseDialect == EntityMetaData.ORACLE_DIALECT) {
					// Both results start with a space because the macro is spliced into
					// surrounding query text. maxLines(10) gives " AND ROWNUM <= 10" here.
					buf.replace(mMaxLines.start(), endOfMacro + 1, " AND ROWNUM <= " + maxLines);
				} else if (databaseDialect == EntityMetaData.MSSQL_DIALECT) {
					buf.replace(mMaxLines.start(), endOfMacro + 1, " TOP " + maxLines);
				}
				mMaxLines.reset();
			}
		}

		if (lowerCaseBuff.contains("yearmonth")) {
			mYearMonth = pYearMonth.matcher(buf);
			while (mYearMonth.find()) {
				// Like maxLines, the field ends at the first ')', so a nested call cannot be used
				// as the argument.
				int endOfMacro = buf.indexOf(")", mYearMonth.start());
				String fieldName = buf.substring(mYearMonth.end(), endOfMacro);

				if (databaseDialect == EntityMetaData.ORACLE_DIALECT) {
					StringBuffer template = new StringBuffer("(TO_NUMBER(TO_CHAR(${field},'YYYYMM')))");
					buf.replace(mYearMonth.start(), endOfMacro + 1, template.toString());
					// The template is inserted with the placeholder and then substituted across
					// the whole buffer, so no other "${field}" text may be left in buf when this
					// runs.
					StringUtils.replaceString("${field}", fieldName, buf, true);
				} else if (databaseDialect == EntityMetaData.MSSQL_DIALECT) {
					// YEAR * 100 + MONTH yields a six-digit number with the year followed by a
					// two-digit month, as TO_CHAR with 'YYYYMM' does.
					StringBuffer template = new StringBuffer("(YEAR(${field}) * 100) + MONTH(${field})");
					buf.replace(mYearMonth.start(), endOfMacro + 1, template.toString());
					StringUtils.replaceString("${field}", fieldName, buf, true);
				}
				mYearMonth.reset();
			}
		}

		if (lowerCaseBuff.contains("dbdate")) {
			mDbDate = pDbDate.matcher(buf);
			while (mDbDate.find()) {
				if (databaseDialect == EntityMetaData.ORACLE_DIALECT) {
					// MySQL gets NOW() and the other ORACLE_DIALECT vendors get SYSDATE. Only the
					// exact "dbDate()" text is replaced.
					buf.replace(mDbDate.start(), mDbDate.end(), isMySql ? "NOW()" : "SYSDATE");
				} else if (databaseDialect == EntityMetaData.MSSQL_DIALECT) {
					buf.replace(mDbDate.start(), mDbDate.end(), "GETDATE()");
				}
				mDbDate.reset();
			}
		}

		if (lowerCaseBuff.contains("quebralinha")) {
			// The pattern matches only "quebraLinha()" with empty parentheses. It is replaced by a
			// carriage return plus line feed, joined with the dialect's concatenation operator, or
			// by one CHAR call on MySQL.
			mDbDate = pQuebraLinha.matcher(buf);
			while (mDbDate.find()) {
				if (isMySql) {
					buf.replace(mDbDate.start(), mDbDate.end(), "CHAR(13,10 USING ascii)");
				} else if (databaseDialect == EntityMetaData.ORACLE_DIALECT) {
					buf.replace(mDbDate.start(), mDbDate.end(), "CHR(13)||CHR(10)");
				} else if (databaseDialect == EntityMetaData.MSSQL_DIALECT) {
					buf.replace(mDbDate.start(), mDbDate.end(), "CHAR(13)+CHAR(10)");
				}
				mDbDate.reset();
			}
		}

		if (lowerCaseBuff.contains("stringindex")) {
			mStringIndex = pStringIndex.matcher(buf);
			while (mStringIndex.find()) {
				// The arguments end at the first ')' and are split at the first comma: src is the
				// text before it and trg everything after it, both trimmed.
				int endOfMacro = buf.indexOf(")", mStringIndex.start());
				String params = buf.substring(mStringIndex.end(), endOfMacro);
				int sepParamIndex = params.indexOf(',');
				// A single argument cannot be translated because both functions need the text and
				// the searched value.
				if (sepParamIndex == -1) {
					// precisa de expressao procurada e string origem
					throw new PersistenceError(
							"macro 'stringIndex' com uso incorreto: sintaxe correta é stringIndex(src,trg), retorna a posição de 'trg' dentro de 'src'.");
				}

				String src = params.substring(0, sepParamIndex).trim();
				String trg = params.substring(sepParamIndex + 1).trim();

				StringBuffer template = new StringBuffer();
				if (databaseDialect == EntityMetaData.ORACLE_DIALECT) {
					template.append("INSTR(").append(src).append(',').append(trg).append(')');
				} else if (databaseDialect == EntityMetaData.MSSQL_DIALECT) {
					// CHARINDEX takes the searched value first, so trg and src are swapped here,
					// while INSTR above takes src first.
					template.append("CHARINDEX(").append(trg).append(',').append(src).append(')');
				}
				buf.replace(mStringIndex.start(), endOfMacro + 1, template.toString());
				mStringIndex.reset();
			}
		}

		// Funções Pro SQL Server
		if (lowerCaseBuff.contains("trim") && databaseDialect == EntityMetaData.MSSQL_DIALECT) {
			// Runs only on SQL Server; other dialects keep trim( as written. The word boundary in
			// the pattern keeps the LTRIM and RTRIM inserted here from matching, which is why the
			// reset loop ends.
			RegexMatcher mTrim = pTrim.matcher(buf);
			while (mTrim.find()) {
				int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', mTrim.end() - 1);
				String body = buf.substring(mTrim.end(), bodyEnd);
				buf.replace(mTrim.start(), bodyEnd + 1, "LTRIM(RTRIM(" + body + "))");
				mTrim.reset();
			}
		}

		if (lowerCaseBuff.contains("length") && databaseDialect == EntityMetaData.MSSQL_DIALECT) {
			// As with trim, DATALENGTH does not match the length pattern, so the loop ends. Other
			// dialects keep length( unchanged.
			RegexMatcher mLength = pLength.matcher(buf);
			while (mLength.find()) {
				int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', mLength.end() - 1);
				String body = buf.substring(mLength.end(), bodyEnd);
				buf.replace(mLength.start(), bodyEnd + 1, "DATALENGTH(" + body + ")");
				mLength.reset();
			}
		}

		// Funções Comuns
		if (lowerCaseBuff.contains("truncmonth")) {
			mTruncMonth = pTruncMonth.matcher(buf);

			while (mTruncMonth.find()) {
				int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', mTruncMonth.end() - 1);
				String body = buf.substring(mTruncMonth.end(), bodyEnd);

				// In the SQL Server template below, adding (day * -1) + 1 days moves a date to day
				// 1 of its month: for day 15 the offset is -15 + 1 = -14.
				if (databaseDialect == EntityMetaData.ORACLE_DIALECT) {
					buf.replace(mTruncMonth.start(), bodyEnd + 1, "TRUNC(${field}, 'MM')");
				} else if (databaseDialect == EntityMetaData.MSSQL_DIALECT) {
					// Retorna o primeiro dia do mês da data informada.
					buf.replace(mTruncMonth.start(), bodyEnd + 1,
							"CONVERT(DATE, DATEADD(DAY, (DATEPART(DAY, ${field}) * -1) + 1, ${field}), 103)");
				}

				// Each template is inserted with "${field}" and then filled with the original
				// argument across the whole buffer. This must happen inside the loop, before the
				// next match inserts its own template.
				StringUtils.replaceString("${field}", body, buf, true);

				mTruncMonth.reset();
			}
		}

		if (lowerCaseBuff.contains("truncweek")) {
			mTruncWeek = pTruncWeek.matcher(buf);

			while (mTruncWeek.find()) {
				int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', mTruncWeek.end() - 1);
				String body = buf.substring(mTruncWeek.end(), bodyEnd);

				if (databaseDialect == EntityMetaData.ORACLE_DIALECT) {
					// 'IW' truncates to the start of the ISO week. The SQL Server template uses
					// week arithmetic from day 0 and then moves back one day.
					buf.replace(mTruncWeek.start(), bodyEnd + 1, "TRUNC(${field}, 'IW')");
				} else if (databaseDialect == EntityMetaData.MSSQL_DIALECT) {
					// Retorna o primeiro dia da semana da data informada.
					buf.replace(mTruncWeek.start(), bodyEnd + 1,
							"CONVERT(DATE, DATEADD(DAY, -1, DATEADD(WK, DATEDIFF(WK, 0, ${field} ), 0)), 103)");
				}

				StringUtils.replaceString("${field}", body, buf, true);

				mTruncWeek.reset();
			}
		}

		if (lowerCaseBuff.contains("truncqarter")) {
			mTruncQarter = pTruncQarter.matcher(buf);

			while (mTruncQarter.find()) {
				int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', mTruncQarter.end() - 1);
				String body = buf.substring(mTruncQarter.end(), bodyEnd);

				if (databaseDialect == EntityMetaData.ORACLE_DIALECT) {
					// 'Q' and DATEADD on quarters counted from day 0 both give the first day of
					// the date's quarter.
					buf.replace(mTruncQarter.start(), bodyEnd + 1, "TRUNC(${field}, 'Q')");
				} else if (databaseDialect == EntityMetaData.MSSQL_DIALECT) {
					// Retornar o 1o. dia do Qarter
					buf.replace(mTruncQarter.start(), bodyEnd + 1,
							"CONVERT(DATE, DATEADD(QQ, DATEDIFF(QQ, 0, ${field}), 0), 103)");
				}

				StringUtils.replaceString("${field}", body, buf, true);

				mTruncQarter.reset();
			}
		}

		if (lowerCaseBuff.contains("truncyear")) {
			mTruncYear = pTruncYear.matcher(buf);

			while (mTruncYear.find()) {
				int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', mTruncYear.end() - 1);
				String body = buf.substring(mTruncYear.end(), bodyEnd);

				if (databaseDialect == EntityMetaData.ORACLE_DIALECT) {
					// 'YY' and DATEADD on years counted from day 0 both give the first day of the
					// year.
					buf.replace(mTruncYear.start(), bodyEnd + 1, "TRUNC(${field}, 'YY')");
				} else if (databaseDialect == EntityMetaData.MSSQL_DIALECT) {
					// Retornar o 1o. dia do ano
					buf.replace(mTruncYear.start(), bodyEnd + 1,
							"CONVERT(DATE, DATEADD(YY, DATEDIFF(YY, 0, ${field}), 0), 103)");
				}

				StringUtils.replaceString("${field}", body, buf, true);

				mTruncYear.reset();
			}
		}

		if (lowerCaseBuff.contains("converttofloat")) {
			mConvertToFloat = pConvertToFloat.matcher(buf);

			while (mConvertToFloat.find()) {
				int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', mConvertToFloat.end() - 1);
				String body = buf.substring(mConvertToFloat.end(), bodyEnd);

				if (databaseDialect == EntityMetaData.ORACLE_DIALECT) {
					// On this dialect the macro is simply removed and its argument kept, so
					// convertToFloat(T) becomes T.
					buf.replace(mConvertToFloat.start(), bodyEnd + 1, "${field}");
				} else if (databaseDialect == EntityMetaData.MSSQL_DIALECT) {
					buf.replace(mConvertToFloat.start(), bodyEnd + 1, "CONVERT(FLOAT, ${field})");
				}

				StringUtils.replaceString("${field}", body, buf, true);

				mConvertToFloat.reset();
			}
		}

		if (lowerCaseBuff.contains("maskpointsdreesquerda")) {
			processaMaskPointsDreEsquerda(buf, databaseDialect);
			// The snapshot is refreshed because the SQL Server variants insert "${user.name}" and
			// "subString(", and the ${user.name} and subString steps below check the snapshot
			// before they run.
			lowerCaseBuff = buf.toString().toLowerCase();
		}

		if (lowerCaseBuff.contains("maskpointsdredireita")) {
			processaMaskPointsDreDireita(buf, databaseDialect);
			lowerCaseBuff = buf.toString().toLowerCase();
		}

		if (lowerCaseBuff.contains("${user.name}")) {
			// The ${user.name} placeholder, and one dot after it, become the userName followed by
			// a dot on SQL Server, and are removed entirely on dialect 0 or without a userName.
			// This step only runs if the placeholder appeared in the text before this point.
			RegexMatcher matcher = pUserName.matcher(buf.toString());
			// The buffer is cleared only after its text was copied into the matcher's input,
			// because appendReplacement and appendTail now rebuild buf as output.
			buf.setLength(0);
			while (matcher.find()) {
				// Any other dialect, or a null userName, replaces the placeholder with an empty
				// string. Because the pattern also eats one following dot, "${user.name}.FN(x)"
				// becomes "FN(x)".
				matcher.appendReplacement(buf, (databaseDialect == EntityMetaData.MSSQL_DIALECT && userName != null ? userName + "." : ""));
			}
			matcher.appendTail(buf);
		}

		// sqldatabase. is qualified the same way as ${user.name}: it becomes userName plus a dot
		// on SQL Server, and is removed on dialect 0 or without a userName.
		if (lowerCaseBuff.contains("sqldatabase")) {
			RegexMatcher matcher = pSqlDataBase.matcher(buf.toString());
			buf.setLength(0);
			while (matcher.find()) {
				matcher.appendReplacement(buf, (databaseDialect == EntityMetaData.MSSQL_DIALECT && userName != null ? userName + "." : ""));
			}
			matcher.appendTail(buf);
		}

		if (lowerCaseBuff.contains("leftpad")) {
			// Single pass without reset. The groups from the pattern are reordered into the
			// dialect's argument order, so leftPad(T, 'x', 1) becomes LPAD(T, 1, 'x') outside SQL
			// Server.
			RegexMatcher matcher = pLeftPad.matcher(buf.toString());
			buf.setLength(0);
			while (matcher.find()) {
				if (databaseDialect == EntityMetaData.MSSQL_DIALECT) {
					// REPLICATE builds the pad, the value is appended, and RIGHT keeps the last $3
					// characters. The padding therefore works only when the pad length is at least
					// the value's length.
					matcher.appendReplacement(buf, "RIGHT(REPLICATE($2, $3) + $1, $3)");
				} else {
					matcher.appendReplacement(buf, "LPAD($1, $3, $2)");
				}
			}
			matcher.appendTail(buf);
		}

		if (lowerCaseBuff.contains("agg_string")) {
			// Only the name and opening parenthesis are replaced, so the arguments of agg_string
			// pass through unchanged to STRING_AGG or LISTAGG.
			RegexMatcher matcher = pAggString.matcher(buf.toString());
			buf.setLength(0);
			while (matcher.find()) {
				if (databaseDialect == EntityMetaData.MSSQL_DIALECT) {
					matcher.appendReplacement(buf, "STRING_AGG(");
				} else {
					matcher.appendReplacement(buf, "LISTAGG(");
				}
			}
			matcher.appendTail(buf);
		}

		if (lowerCaseBuff.contains("substring")) {
			// The captured arguments are kept exactly; only the function name changes to SUBSTRING
			// on SQL Server or SUBSTR elsewhere.
			RegexMatcher matcher = pSubString.matcher(buf.toString());
			buf.setLength(0);
			while (matcher.find()) {
				if (databaseDialect == EntityMetaData.MSSQL_DIALECT) {
					matcher.appendReplacement(buf, "SUBSTRING($1)");
				} else {
					matcher.appendReplacement(buf, "SUBSTR($1)");
				}
			}
			matcher.appendTail(buf);
		}

		if (lowerCaseBuff.contains("monyear")) {

			// Unlike most steps, this helper runs no matter how monYear is cased in the text, as
			// long as the lowercase snapshot contains it.
			processaMonYear(buf, databaseDialect);
		}

		if (lowerCaseBuff.contains("getmonth")) {
			// Only the opening changes: getMonth(T) becomes MONTH(T) on SQL Server or
			// EXTRACT(MONTH FROM T) elsewhere. The original closing parenthesis completes either
			// form.
			RegexMatcher matcher = pGetMonth.matcher(buf.toString());
			buf.setLength(0);
			while (matcher.find()) {
				if (databaseDialect == EntityMetaData.MSSQL_DIALECT) {
					matcher.appendReplacement(buf, "MONTH(");
				} else {
					matcher.appendReplacement(buf, "EXTRACT(MONTH FROM ");
				}
			}
			matcher.appendTail(buf);
		}

		if (lowerCaseBuff.contains("getyear")) {
			RegexMatcher matcher = pGetYear.matcher(buf.toString());
			buf.setLength(0);
			while (matcher.find()) {
				if (databaseDialect == EntityMetaData.MSSQL_DIALECT) {
					matcher.appendReplacement(buf, "YEAR(");
				} else {
					matcher.appendReplacement(buf, "EXTRACT(YEAR FROM ");
				}
			}
			matcher.appendTail(buf);
		}

		if (lowerCaseBuff.contains("getday")) {
			RegexMatcher matcher = pGetDay.matcher(buf.toString());
			buf.setLength(0);
			while (matcher.find()) {
				if (databaseDialect == EntityMetaData.MSSQL_DIALECT) {
					matcher.appendReplacement(buf, "DAY(");
				} else {
					matcher.appendReplacement(buf, "EXTRACT(DAY FROM ");
				}
			}
			matcher.appendTail(buf);
		}

		if (lowerCaseBuff.contains("endofcurrentmonth")) {
			// The pattern needs empty parentheses with no space. On ORACLE_DIALECT, LAST_DAY is
			// wrapped in TRUNC, or in DATE for MySQL, so the time part is dropped.
			RegexMatcher mEndOfCurrentMonth = pEndOfCurrentMonth.matcher(buf);
			while (mEndOfCurrentMonth.find()) {
				if (databaseDialect == EntityMetaData.ORACLE_DIALECT) {
					buf.replace(mEndOfCurrentMonth.start(), mEndOfCurrentMonth.end(),
							isMySql ? "DATE(LAST_DAY(NOW()))" : "TRUNC(LAST_DAY(SYSDATE))");
				} else if (databaseDialect == EntityMetaData.MSSQL_DIALECT) {
					// The expression finds the first day of the next month by month arithmetic
					// from day 0, then subtracts one day to reach the last day of the current
					// month.
					buf.replace(mEndOfCurrentMonth.start(), mEndOfCurrentMonth.end(),
							"CAST(DATEADD(MONTH, DATEDIFF(MONTH, 0, GETDATE())+1, 0) - 1 AS DATE)");
				}
				mEndOfCurrentMonth.reset();
			}
		}

		if (lowerCaseBuff.contains("endofmonth")) {
			RegexMatcher mEndOfMonth = pEndOfMonth.matcher(buf);
			while (mEndOfMonth.find()) {
				int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', mEndOfMonth.end() - 1);
				String body = buf.substring(mEndOfMonth.end(), bodyEnd);
				String toReplace = null;
				if (databaseDialect == EntityMetaData.ORACLE_DIALECT) {
					// Same last-day logic as endOfCurrentMonth, applied to the given date instead
					// of the current one.
					toReplace = isMySql ? "DATE(LAST_DAY(" + body + "))" : "TRUNC(LAST_DAY(" + body + "))";
				} else if (databaseDialect == EntityMetaData.MSSQL_DIALECT) {
					toReplace = "CAST(DATEADD(MONTH, DATEDIFF(MONTH, 0, " + body + ")+1, 0) - 1 AS DATE)";
				}
				buf.replace(mEndOfMonth.start(), bodyEnd + 1, toReplace);
				mEndOfMonth.reset();
			}
		}

		if (lowerCaseBuff.contains("includemonths")) {
			// The helper renames the macro. On SQL Server it also runs the addMonths rewrite
			// itself, so the text it produces is never left for the addMonths step below.
			processaIncludeMonths(buf, databaseDialect);
		}

		if (lowerCaseBuff.contains("addmonths")) {
			// Also handles addMonths text that was written directly in the query.
			processaAddMonths(buf, databaseDialect);
		}

		if (lowerCaseBuff.contains("addminutes")) {
			processaAddMinutes(buf, databaseDialect);
		}

		if (lowerCaseBuff.contains("converttovarchar")) {
			// A fresh MacroProcessor is built over the same buffer. Passing "${field}" as the
			// Oracle text unwraps the macro, so convertToVarchar(T) becomes T there.
			getProcessor(buf, databaseDialect).process(pConvertToVarchar, "${field}",
					"RTRIM(CONVERT(VARCHAR(4000), ${field}))");
		}

		if (lowerCaseBuff.contains("truncvalue")) {
			mTruncValue = pTruncValue.matcher(buf);
			while (mTruncValue.find()) {
				if (databaseDialect == EntityMetaData.ORACLE_DIALECT) {
					// On this dialect only the name is renamed to TRUNC( and the arguments are
					// kept. On SQL Server the whole call becomes ROUND(body, 1).
					buf.replace(mTruncValue.start(), mTruncValue.end(), "TRUNC(");
				} else if (databaseDialect == EntityMetaData.MSSQL_DIALECT) {
					int bodyStart = buf.indexOf("(", mTruncValue.start()) + 1;
					int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', bodyStart - 1);
					String body = buf.substring(bodyStart, bodyEnd);
					String toReplace = "ROUND(" + body + ", 1)";
					buf.replace(mTruncValue.start(), bodyEnd + 1, toReplace);
				}
				mTruncValue.reset();
			}
		}

		if (lowerCaseBuff.contains("converttodatetime")) {
			RegexMatcher mConvertToDateTime = pConverttodatetime.matcher(buf);
			while (mConvertToDateTime.find()) {
				int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', mConvertToDateTime.end() - 1);
				String body = buf.substring(mConvertToDateTime.end(), bodyEnd);
				if (databaseDialect == EntityMetaData.ORACLE_DIALECT) {
					// The Oracle format mask and SQL Server style 102 both describe the year-first
					// layout expected in the string argument.
					buf.replace(mConvertToDateTime.start(), bodyEnd + 1, "TO_DATE(${field}, 'YYYY-MM-DD HH24:MI:SS')");
				} else if (databaseDialect == EntityMetaData.MSSQL_DIALECT) {
					buf.replace(mConvertToDateTime.start(), bodyEnd + 1, "CONVERT(DATETIME, ${field}, 102)");
				}
				StringUtils.replaceString("${field}", body, buf, true);

				mConvertToDateTime.reset();
			}
		}

		if (lowerCaseBuff.contains("converttotimestamp")) {
			RegexMatcher mConvertToTimestamp = pConvertToTimestamp.matcher(buf);
			while (mConvertToTimestamp.find()) {
				int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', mConvertToTimestamp.end() - 1);
				String body = buf.substring(mConvertToTimestamp.end(), bodyEnd);
				if (databaseDialect == EntityMetaData.ORACLE_DIALECT) {
					// Here the input is read day-first: the Oracle mask starts with DD, and style
					// 103 of CONVERT is the day/month/year style.
					buf.replace(mConvertToTimestamp.start(), bodyEnd + 1, "TO_DATE(${field}, 'DD-MM-YYYY HH24:MI:SS')");
				} else if (databaseDialect == EntityMetaData.MSSQL_DIALECT) {
					buf.replace(mConvertToTimestamp.start(), bodyEnd + 1, "CONVERT(DATETIME, ${field}, 103)");
				}
				StringUtils.replaceString("${field}", body, buf, true);

				mConvertToTimestamp.reset();
			}
		}

		if (lowerCaseBuff.contains("converttochar")) {
			RegexMatcher mConvertToChar = pConverttoChar.matcher(buf);
			while (mConvertToChar.find()) {
				int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', mConvertToChar.end() - 1);
				String body = buf.substring(mConvertToChar.end(), bodyEnd);
				if (databaseDialect == EntityMetaData.ORACLE_DIALECT) {
					// convertToChar(x) becomes to_char(x) on ORACLE_DIALECT, or a VARCHAR(4000)
					// conversion on SQL Server.
					buf.replace(mConvertToChar.start(), bodyEnd + 1, "to_char(${field})");
				} else if (databaseDialect == EntityMetaData.MSSQL_DIALECT) {
					buf.replace(mConvertToChar.start(), bodyEnd + 1, "CONVERT(VARCHAR(4000), ${field})");
				}
				StringUtils.replaceString("${field}", body, buf, true);

				mConvertToChar.reset();
			}
		}

		if (lowerCaseBuff.contains("converttoimage")) {
			RegexMatcher mConvertToImage = pConverttoImage.matcher(buf);
			while (mConvertToImage.find()) {
				int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', mConvertToImage.end() - 1);
				String body = buf.substring(mConvertToImage.end(), bodyEnd);
				if (databaseDialect == EntityMetaData.ORACLE_DIALECT) {
					// Oracle keeps the argument as it is; only SQL Server gets an explicit IMAGE
					// conversion.
					buf.replace(mConvertToImage.start(), bodyEnd + 1, "${field}");
				} else if (databaseDialect == EntityMetaData.MSSQL_DIALECT) {
					buf.replace(mConvertToImage.start(), bodyEnd + 1, "CONVERT(IMAGE, ${field})");
				}
				StringUtils.replaceString("${field}", body, buf, true);

				mConvertToImage.reset();
			}
		}

		if (lowerCaseBuff.contains("converttomilliseconds")) {
			RegexMatcher mConvertToMilliseconds = pConvertToMilliseconds.matcher(buf);
			while (mConvertToMilliseconds.find()) {
				int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', mConvertToMilliseconds.end() - 1);
				String body = buf.substring(mConvertToMilliseconds.end(), bodyEnd);
				if (databaseDialect == EntityMetaData.ORACLE_DIALECT) {
					// The date difference is in days, and 24 * 60 * 60 * 1000 = 86,400,000
					// milliseconds per day. Half a day after the reference date gives 43,200,000.
					buf.replace(mConvertToMilliseconds.start(), bodyEnd + 1,
							"TO_NUMBER(${field} - TO_DATE('1970-01-01','YYYY-MM-DD')) * (24 * 60 * 60 * 1000)");
				} else if (databaseDialect == EntityMetaData.MSSQL_DIALECT) {
					// DATEDIFF counts seconds from the reference literal; the result is cast to
					// BIGINT before the multiplication by 1000, so large second counts do not
					// overflow INT.
					buf.replace(mConvertToMilliseconds.start(), bodyEnd + 1,
							"CAST(DATEDIFF(S, '1970-01-01', ${field}) AS BIGINT) * 1000");
				}
				StringUtils.replaceString("${field}", body, buf, true);

				mConvertToMilliseconds.reset();
			}
		}

		// The stored value is the finished translation, keyed by dialect, vendor, user and the
		// input text.
		if (translationsCache != null) {
			// Stored only when a translations map was found earlier. Later calls with the same
			// dialect, vendor, user and input text then copy this result and skip every step.
			translationsCache.put(cacheKey, buf.toString());
		}

	}

	/**
	 * Returns a new processor each time; it holds no state except the buffer and dialect it was
	 * created with.
	 */
	private static MacroProcessor getProcessor(StringBuffer buf, int dialect) {
		return new MacroProcessor(buf, dialect);
	}

	/**
	 * Applies one pattern across a buffer, choosing between two replacement templates by dialect
	 * and filling their "${field}" placeholder with each match's arguments.
	 */
	public static final class MacroProcessor {

		/**
		 * The caller's buffer, edited in place. It is not copied, so translate sees the changes
		 * directly.
		 */
		private final StringBuffer buf;
		private final int databaseDialect;

		public MacroProcessor(StringBuffer buf, int databaseDialect) {
			super();
			this.buf = buf;
			this.databaseDialect = databaseDialect;
		}

		/**
		 * The pattern must end at the macro's opening parenthesis, because end() - 1 is treated as
		 * that parenthesis. The chosen template must not match the pattern again, or the reset
		 * loop would never end.
		 */
		public void process(Regex pattern, String oracleReplace, String sqlServerReplace) {
			RegexMatcher matcher = pattern.matcher(buf);
			String replace = null;
			if (databaseDialect == EntityMetaData.ORACLE_DIALECT) {
				replace = oracleReplace;
			} else if (databaseDialect == EntityMetaData.MSSQL_DIALECT) {
				replace = sqlServerReplace;
			}
			while (matcher.find()) {
				// The arguments run from the end of the match to the matching ')'. The whole call
				// is then replaced by the template, and every "${field}" in the buffer is filled
				// with those arguments.
				int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', matcher.end() - 1);
				String body = buf.substring(matcher.end(), bodyEnd);
				buf.replace(matcher.start(), bodyEnd + 1, replace);
				StringUtils.replaceString("${field}", body, buf, true);
				// reset match position
				matcher.reset();
			}
		}

	}

	/**
	 * SQL Server replaces one accented capital at a time, so each maps to its own plain letter as
	 * Oracle's TRANSLATE does.
	 */
	private static String replaceAccents(String expr) {
		// The two strings are aligned by position and both hold 18 characters; plain.charAt(i) is
		// read for each index of accented, so they must keep the same length.
		String accented = "ÁÉÍÓÚÃÕÂÊÎÔÛÀÈÌÒÙÇ";
		String plain = "AEIOUAOAEIOUAEIOUC";
		for (int i = 0; i < accented.length(); i++) {
			// Each pass wraps the previous result, so the first pair ends up innermost. For
			// UPPER(x) the innermost call is REPLACE(UPPER(x),'Á','A') and the outermost replaces
			// 'Ç' with 'C'.
			expr = "REPLACE(" + expr + ",'" + accented.charAt(i) + "','" + plain.charAt(i) + "')";
		}
		return expr;
	}

	/**
	 * Expands concatstr(a, b, ...) into "(a || b ...)" on dialect 0 or "(a + b ...)" on SQL
	 * Server. Commas inside nested parentheses are masked first, so they are kept. Example:
	 * "concatstr(a, f(b,c))" gives "(a || f(b,c))" on dialect 0. On MySQL it gives "CONCAT(a, b, ...)".
	 */
	private static void processConcatStr(StringBuffer buf, int databaseDialect, boolean isMySql) {
		RegexMatcher mConcat = pConcatStr.matcher(buf);
		while (mConcat.find()) {
			// The search restarts from the matched name, so bodyStart is the position just after
			// its '('. The matching ')' is found with nesting taken into account.
			int bodyStart = buf.indexOf("(", mConcat.start()) + 1;
			int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', bodyStart - 1);
			String body = buf.substring(bodyStart, bodyEnd);
			String toReplace = null;
			String concatOperator = null;
			if (databaseDialect == EntityMetaData.MSSQL_DIALECT) {
				concatOperator = " + ";
			} else if (databaseDialect == EntityMetaData.ORACLE_DIALECT) {
				concatOperator = " || ";
			} else {
				// translate rejects every other dialect before calling this, so from there this
				// branch is never reached.
				throw new IllegalStateException("Dialeto do banco de dados não suportado: " + databaseDialect);
			}

			StringBuffer bodyBuf = new StringBuffer(body);
			// checa presenca de parenteses na expressao de alta
			// precedencia
			if (bodyBuf.indexOf("(") > -1) {
				// removeTokens masks the parenthesized groups with the "X" marker before the comma
				// rewrite, and rollbackTokens restores them. This mask, rewrite, restore order is
				// what keeps commas inside calls such as f(b,c).
				Map removedTokes = StringUtils.removeTokens(bodyBuf, "()", "X");
				StringUtils.replaceString(",", concatOperator, bodyBuf, true);
				StringUtils.rollbackTokens(bodyBuf, removedTokes, "X");
			} else {
				StringUtils.replaceString(",", concatOperator, bodyBuf, true);
			}

			// On MySQL "||" is a logical OR, so the parts go to CONCAT as they are.
			toReplace = isMySql ? "CONCAT(" + body + ")" : "(" + bodyBuf.toString() + ")";
			buf.replace(mConcat.start(), bodyEnd + 1, toReplace);
			mConcat.reset();
		}
	}

	/**
	 * Any dialect other than ORACLE_DIALECT goes to the SQL Server variant; translate has already
	 * limited the dialect to these two.
	 */
	private static void processaMaskPointsDreDireita(StringBuffer buf, int databaseDialect) {
		if (databaseDialect == EntityMetaData.ORACLE_DIALECT) {
			processaMaskPointsDreDireitaOracle(buf, databaseDialect);
		} else {
			processaMaskPointsDreDireitaSql(buf, databaseDialect);
		}
	}

	/**
	 * The SQL Server variant is given an empty userName; its output contains the "${user.name}"
	 * placeholder, which the ${user.name} step in translate fills in later.
	 */
	private static void processaMaskPointsDreEsquerda(StringBuffer buf, int databaseDialect) {
		String userName = "";

		if (databaseDialect == EntityMetaData.ORACLE_DIALECT) {
			processaMaskPointsDreEsquerdaOracle(buf, databaseDialect);
		} else {
			processaMaskPointsDreEsquerdaSql(buf, databaseDialect, userName);
		}
	}

	/**
	 * On ORACLE_DIALECT the name is renamed to ADD_MONTHS and the arguments are kept in order. On
	 * SQL Server it is renamed to "addmonths" and sent through processaAddMonths, which must then
	 * swap the arguments.
	 */
	private static void processaIncludeMonths(StringBuffer buf, int databaseDialect) {
		pIncludeMonths.matcher(buf);

		if (databaseDialect == EntityMetaData.ORACLE_DIALECT) {
			StringUtils.replaceString("includeMonths", "ADD_MONTHS", buf, true);
		} else {
			StringUtils.replaceString("includeMonths", "addmonths", buf, true);
			// Processa addMonths
			processaAddMonths(buf, databaseDialect);
		}
	}

	/**
	 * Rewrites addMonths(date, n) for the dialect. There must be exactly two comma-separated
	 * arguments, otherwise IllegalStateException is thrown after earlier matches have already been
	 * replaced in buf.
	 */
	private static void processaAddMonths(StringBuffer buf, int databaseDialect) {
		RegexMatcher mAddMonths = pAddMonths.matcher(buf);

		while (mAddMonths.find()) {
			int bodyStart = buf.indexOf("(", mAddMonths.start()) + 1;
			int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', bodyStart - 1);
			String body = buf.substring(bodyStart, bodyEnd);
			String newText = null;
			if (databaseDialect == EntityMetaData.MSSQL_DIALECT) {
				newText = "DATEADD(MONTH,";
				// split(",") does not know about parentheses, so addMonths(f(a,b), 2) yields three
				// parts and throws.
				String[] parameters = body.split(",");
				if (parameters.length != 2) {
					throw new IllegalStateException("Número incorreto de parâmetros para a função addMonths");
				}
				// DATEADD takes the amount before the date, so addMonths(d, 3) becomes
				// DATEADD(MONTH, 3,d). The parts keep their original spacing.
				newText += parameters[1] + "," + parameters[0] + ")";

			} else if (databaseDialect == EntityMetaData.ORACLE_DIALECT) {
				newText = "ADD_MONTHS(";
				String[] parameters = body.split(",");
				if (parameters.length != 2) {
					throw new IllegalStateException("Número incorreto de parâmetros para a função addMonths");
				}
				newText += parameters[0] + "," + parameters[1] + ")";
			} else {
				throw new IllegalStateException("Dialeto do banco de dados não suportado: " + databaseDialect);
			}
			buf.replace(mAddMonths.start(), bodyEnd + 1, newText);
			mAddMonths.reset();
		}
	}

	/**
	 * Rewrites addMinutes(date, n) with the same two-argument rule and the same split on every
	 * comma as addMonths.
	 */
	private static void processaAddMinutes(StringBuffer buf, int databaseDialect) {
		RegexMatcher mAddMinutes = pAddMinutes.matcher(buf);

		while (mAddMinutes.find()) {
			int bodyStart = buf.indexOf("(", mAddMinutes.start()) + 1;
			int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', bodyStart - 1);
			String body = buf.substring(bodyStart, bodyEnd);
			String newText = null;
			if (databaseDialect == EntityMetaData.MSSQL_DIALECT) {

				String[] parameters = body.split(",");
				if (parameters.length != 2) {
					throw new IllegalStateException("Número incorreto de parâmetros para a função addMinutes");
				}
				newText = "DATEADD(MINUTE," + parameters[1] + "," + parameters[0] + ")";

			} else if (databaseDialect == EntityMetaData.ORACLE_DIALECT) {

				String[] parameters = body.split(",");
				if (parameters.length != 2) {
					throw new IllegalStateException("Número incorreto de parâmetros para a função addMinutes");
				}
				// 1/24/60 is one minute as a fraction of a day, so addMinutes(d, 30) adds 30/1440
				// of a day. The result has no enclosing parentheses.
				newText = parameters[0] + " + ((1/24/60) * " + parameters[1] + ")";
			} else {
				throw new IllegalStateException("Dialeto do banco de dados não suportado: " + databaseDialect);
			}
			buf.replace(mAddMinutes.start(), bodyEnd + 1, newText);
			mAddMinutes.reset();
		}
	}

	/**
	 * Produces a month-abbreviation/year string; any dialect other than the two supported ones
	 * throws.
	 */
	private static void processaMonYear(StringBuffer buf, int databaseDialect) {
		RegexMatcher mMonYear = pMonYear.matcher(buf);

		while (mMonYear.find()) {
			int bodyStart = buf.indexOf("(", mMonYear.start()) + 1;
			int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', bodyStart - 1);
			String body = buf.substring(bodyStart, bodyEnd);
			String newText = null;
			if (databaseDialect == EntityMetaData.MSSQL_DIALECT) {
				// Style 113 starts with "dd mon yyyy", so varchar(12) keeps that part, SUBSTRING
				// from position 4 for 4 characters takes "mon ", and RTRIM drops the space before
				// the year is appended after '/'.
				newText = "RTRIM(SUBSTRING(CONVERT(varchar(12)," + body
						+ ",113),4,4)) + '/' + CONVERT(varchar(4),YEAR(" + body + "))";
			} else if (databaseDialect == EntityMetaData.ORACLE_DIALECT) {
				newText = "TO_CHAR(" + body + ",'Mon/YYYY')";
			} else {
				throw new IllegalStateException("Dialeto do banco de dados não suportado: " + databaseDialect);
			}
			buf.replace(mMonYear.start(), bodyEnd + 1, newText);
			mMonYear.reset();
		}
	}

	/**
	 * Keeps the whole argument, strips the zeros that follow each dot, then strips leading zeros.
	 */
	private static void processaMaskPointsDreDireitaOracle(StringBuffer buf, int databaseDialect) {
		RegexMatcher regexMaskPointsRepl = pMaskPointsDreDireita.matcher(buf);
		while (regexMaskPointsRepl.find()) {
			int bodyStart = buf.indexOf("(", regexMaskPointsRepl.start()) + 1;
			int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', bodyStart - 1);
			String body = buf.substring(bodyStart, bodyEnd);
			String newText = null;
			// '\.(0*)' replaced by '.' removes the zeros after every dot, and LTRIM with '0'
			// removes leading zeros, so '001.002' becomes '001.2' and then '1.2'. The text ends
			// with a space.
			newText = "LTRIM(REGEXP_REPLACE(".concat(body).concat(", '\\.(0*)','.'), '0') ");
			buf.replace(regexMaskPointsRepl.start(), bodyEnd + 1, newText);
			regexMaskPointsRepl.reset();
		}
	}

	/**
	 * Takes maskPointsDreEsquerda(x, n): the REGEXP_SUBSTR keeps the leading groups of digits up
	 * to n dot-separated groups, and the zeros are then stripped as in the right-hand variant.
	 */
	private static void processaMaskPointsDreEsquerdaOracle(StringBuffer buf, int databaseDialect) {
		RegexMatcher regexMaskPointsSub = pMaskPointsDreEsquerda.matcher(buf);
		while (regexMaskPointsSub.find()) {
			int bodyStart = buf.indexOf("(", regexMaskPointsSub.start()) + 1;
			int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', bodyStart - 1);
			String body = buf.substring(bodyStart, bodyEnd);
			String newText = null;

			// The body is split on every comma, so a first argument that itself contains a comma
			// gives more than two parts.
			String[] parameters = body.split(",");

			// When there are not exactly two parts nothing is replaced and the matcher is not
			// reset. find then moves past this occurrence, leaving it in the text unchanged.
			if (parameters.length == 2) {

				newText = "LTRIM(REGEXP_REPLACE(REGEXP_SUBSTR(".concat(parameters[0]);
				// A count that is not an integer makes parseInt throw NumberFormatException; an
				// integer outside 1 to 9 reaches the final else and throws IllegalStateException.
				Integer qtd = Integer.parseInt(parameters[1].trim());
				if (qtd == 1) {
					// Each count adds one more "\.\d+" group. With n = 2 and x = '01.02.03' the
					// substring is '01.02', which the outer calls turn into '1.2'.
					newText = newText.concat(" , '\\d+'), '\\.(0*)','.'), '0') ");
				} else if (qtd == 2) {
					newText = newText.concat(" , '\\d+\\.\\d+'), '\\.(0*)','.'), '0') ");
				} else if (qtd == 3) {
					newText = newText.concat(" , '\\d+\\.\\d+\\.\\d+'), '\\.(0*)','.'), '0') ");
				} else if (qtd == 4) {
					newText = newText.concat(" , '\\d+\\.\\d+\\.\\d+\\.\\d+'), '\\.(0*)','.'), '0') ");
				} else if (qtd == 5) {
					newText = newText.concat(" , '\\d+\\.\\d+\\.\\d+\\.\\d+\\.\\d+'), '\\.(0*)','.'), '0') ");
				} else if (qtd == 6) {
					newText = newText.concat(" , '\\d+\\.\\d+\\.\\d+\\.\\d+\\.\\d+\\.\\d+'), '\\.(0*)','.'), '0') ");
				} else if (qtd == 7) {
					newText = newText.concat(" , '\\d+\\.\\d+\\.\\d+\\.\\d+\\.\\d+\\.\\d+\\.\\d+'), '\\.(0*)','.'), '0') ");
				} else if (qtd == 8) {
					newText = newText.concat(" , '\\d+\\.\\d+\\.\\d+\\.\\d+\\.\\d+\\.\\d+\\.\\d+\\.\\d+'), '\\.(0*)','.'), '0') ");
				} else if (qtd == 9) {
					newText = newText
							.concat(" , '\\d+\\.\\d+\\.\\d+\\.\\d+\\.\\d+\\.\\d+\\.\\d+\\.\\d+\\.\\d+'), '\\.(0*)','.'), '0') ");
				} else {
					throw new IllegalStateException(
							"Numero incorreto de parametro para a função processaMaskPointsDreEsquerdaOracle");
				}
				buf.replace(regexMaskPointsSub.start(), bodyEnd + 1, newText);
				regexMaskPointsSub.reset();
			}
		}
	}

	/**
	 * The SQL Server version hands the work to FN_REMOVERZERODEPOISDOPONTO, qualified by the
	 * ${user.name} placeholder that translate fills in later.
	 */
	private static void processaMaskPointsDreDireitaSql(StringBuffer buf, int databaseDialect) {
		RegexMatcher regexMaskPointsRepl = pMaskPointsDreDireita.matcher(buf);

		while (regexMaskPointsRepl.find()) {
			int bodyStart = buf.indexOf("(", regexMaskPointsRepl.start()) + 1;
			int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', bodyStart - 1);
			String body = buf.substring(bodyStart, bodyEnd);
			// Only the first comma-separated part is passed to the function; any further arguments
			// are dropped.
			String[] parameters = body.split(",");
			String newText = null;

			newText = "${user.name}.FN_REMOVERZERODEPOISDOPONTO(".concat(parameters[0]).concat(")");

			buf.replace(regexMaskPointsRepl.start(), bodyEnd + 1, newText);
			regexMaskPointsRepl.reset();
		}
	}

	/**
	 * Builds a call to the same function over a prefix of the first argument. The prefix ends
	 * before the n-th dot, which is found by nesting one CHARINDEX per counted dot.
	 */
	private static void processaMaskPointsDreEsquerdaSql(StringBuffer buf, int databaseDialect, String userName) {
		RegexMatcher regexMaskPointsSub = pMaskPointsDreEsquerda.matcher(buf);

		while (regexMaskPointsSub.find()) {
			int bodyStart = buf.indexOf("(", regexMaskPointsSub.start()) + 1;
			int bodyEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', bodyStart - 1);
			String body = buf.substring(bodyStart, bodyEnd);
			String newText = null;

			// The "${user.name}" placeholder and the "subString(" text inserted here are
			// translated later by their own steps in translate, which the snapshot refresh after
			// this helper makes possible.
			newText = "${user.name}.FN_REMOVERZERODEPOISDOPONTO(subString(";
			String[] parameters = body.split(",");

			// Argument-count and count-range handling are the same as in the Oracle variant: other
			// part counts are skipped without reset, and counts outside 1 to 9 throw.
			if (parameters.length == 2) {
				newText = newText + parameters[0] + ", 0 ,";

				Integer qtd = Integer.parseInt(parameters[1].trim());

				if (qtd == 1) {
					newText = newText + "CHARINDEX('.', PLA.CTACTB)))";
				} else if (qtd == 2) {
					// Each level searches from one past the previous dot. For '01.02.03' the inner
					// CHARINDEX finds 3 and the outer finds 6; SUBSTRING from 0 with length 6 then
					// returns the 5 characters '01.02'.
					newText = newText + "CHARINDEX('.', PLA.CTACTB, CHARINDEX('.', PLA.CTACTB) +1)))";
				} else if (qtd == 3) {
					newText = newText
							+ "CHARINDEX('.', PLA.CTACTB, CHARINDEX('.', PLA.CTACTB, CHARINDEX('.', PLA.CTACTB)+1)+1)))";
				} else if (qtd == 4) {
					newText = newText
							+ "CHARINDEX('.', PLA.CTACTB, CHARINDEX('.', PLA.CTACTB, CHARINDEX('.', PLA.CTACTB, CHARINDEX('.', PLA.CTACTB)+1)+1)+1) ))";
				} else if (qtd == 5) {
					newText = newText + "CHARINDEX('.', PLA.CTACTB, "
							+ "CHARINDEX('.', PLA.CTACTB, CHARINDEX('.', PLA.CTACTB, CHARINDEX('.', PLA.CTACTB, CHARINDEX('.', PLA.CTACTB)+1)+1)+1)+1) ))";
				} else if (qtd == 6) {

					newText = newText + "CHARINDEX('.', PLA.CTACTB, "
							+ "CHARINDEX('.', PLA.CTACTB, CHARINDEX('.', PLA.CTACTB, CHARINDEX('.', PLA.CTACTB, CHARINDEX('.', PLA.CTACTB, "
							+ "CHARINDEX('.', PLA.CTACTB)+1)+1)+1)+1)+1)))";
				} else if (qtd == 7) {
					newText = newText + "CHARINDEX('.', PLA.CTACTB, "
							+ "CHARINDEX('.', PLA.CTACTB, CHARINDEX('.', PLA.CTACTB, CHARINDEX('.', PLA.CTACTB, "
							+ "CHARINDEX('.', PLA.CTACTB, CHARINDEX('.', PLA.CTACTB, CHARINDEX('.', PLA.CTACTB)+1)+1)+1)+1)+1)+1)))";
				} else if (qtd == 8) {
					newText = newText + "CHARINDEX('.', PLA.CTACTB, "
							+ "CHARINDEX('.', PLA.CTACTB, CHARINDEX('.', PLA.CTACTB, CHARINDEX('.', PLA.CTACTB, "
							+ "CHARINDEX('.', PLA.CTACTB, CHARINDEX('.', PLA.CTACTB, CHARINDEX('.', PLA.CTACTB, "
							+ "CHARINDEX('.', PLA.CTACTB)+1)+1)+1)+1)+1)+1)+1)))";
				} else if (qtd == 9) {
					newText = newText + "CHARINDEX('.', PLA.CTACTB, "
							+ "CHARINDEX('.', PLA.CTACTB, CHARINDEX('.', PLA.CTACTB, CHARINDEX('.', PLA.CTACTB, "
							+ "CHARINDEX('.', PLA.CTACTB, CHARINDEX('.', PLA.CTACTB, CHARINDEX('.', PLA.CTACTB, "
							+ "CHARINDEX('.', PLA.CTACTB, CHARINDEX('.', PLA.CTACTB)+1)+1)+1)+1)+1)+1)+1)+1)))";
				} else {
					// Thrown after earlier steps have already changed buf, so the caller's buffer
					// is left partly translated.
					throw new IllegalStateException(
							"Numero incorreto de parametro para a função processaMaskPointsDreEsquerdaSql");
				}
				// The dots are searched in the macro's own first argument.
				newText = newText.replace("CHARINDEX('.', PLA.CTACTB", "CHARINDEX('.', " + parameters[0].trim());
				buf.replace(regexMaskPointsSub.start(), bodyEnd + 1, newText);
				regexMaskPointsSub.reset();
			}
		}
	}
}
