/*
 * Parses parameter text into BigDecimal values: either a list of entries split on line breaks,
 * commas or semicolons, or a map built from one key=value pair per line.
 */
package br.com.meldaria.parameter.client;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class ListBuilder {
   public static List buildNumericListFromParameter(String value) {
      List result = new ArrayList();
      if (value != null) {
         // Splits on CRLF, lone CR, LF, comma or semicolon, so "1,2\r\n3" gives 1, 2, 3. Pieces
         // that getEmptyAsNull maps to null are skipped, and a non-numeric piece throws
         // NumberFormatException.
         String[] rows = value.split("\\r\\n?|[\\n,;]");
         for (String string : rows) {
        	string = StringUtils.getEmptyAsNull(string);
            if (string != null) {
               result.add(new BigDecimal(string.trim()));
            }
         }
      }
      return result;
   }

   public static Map<BigDecimal, BigDecimal> buildNumericMapFromParameter(String value) {
      Map<BigDecimal, BigDecimal> result = new HashMap<BigDecimal, BigDecimal>();
      if (value != null) {
         value = StringUtils.replaceString(value, "\r", "");
         StringTokenizer st = new StringTokenizer(value, "\n");
         while (st.hasMoreTokens()) {
            String entry = st.nextToken().trim();
            // Lines without '=' are ignored. Only the first '=' splits the line, so "5=7=8" leaves
            // the value "7=8", which fails to parse. A later duplicate key replaces an earlier
            // one.
            int p = entry.indexOf('=');
            if (p > -1) {
               result.put(new BigDecimal(entry.substring(0, p).trim()), new BigDecimal(entry.substring(p + 1).trim()));
            }
         }
      }
      return result;
   }
}
