/*
 * Reads a JDBC Clob completely into a char array, returning null for a null Clob.
 */
package com.meldaria.util;

import java.io.Reader;
import java.sql.Clob;

public class ClobUtil {
    
    public static char[] getClobToChar(Clob clob) throws Exception {
        char[] result = null;
        
        if (clob != null) {
            Reader reader = clob.getCharacterStream();
            // The array is sized from clob.length(), so an empty Clob yields an empty array.
            // Example: a length of 10 read in chunks of 4 and 6 fills the array and passes the
            // length check.
            char[] charArray = new char[(int) clob.length()];
            // Reads until the array is full or the stream ends; an early end raises an error.
            int charsReaden = 0;
            for (int n; charsReaden < charArray.length && (n = reader.read(charArray, charsReaden, charArray.length - charsReaden)) > 0;)
                charsReaden += n;
            
            if ((charsReaden > 0) && (charsReaden != (int) clob.length())) {
                throw new Exception("Erro ao ler coluna CLOB (larg: " + clob.length() + ", lidos:"
                    + charsReaden + ").");
            }
            
            result = charArray;
        }
        
        return result;
    }
}
