package com.meldaria.util;

import java.io.Reader;
import java.sql.Clob;

/**
 * Reads a whole CLOB into a char array, or returns null for a null CLOB.
 */
public class ClobUtil {
    
    public static char[] getClobToChar(Clob clob) throws Exception {
        char[] result = null;
        
        if (clob != null) {
            Reader reader = clob.getCharacterStream();
            // The length is cast to int, so a CLOB longer than Integer.MAX_VALUE characters does
            // not fit.
            char[] charArray = new char[(int) clob.length()];
            // A single read may return fewer characters than asked for; a short count raises an
            // error, and a count of -1 or 0 passes through.
            int charsReaden = reader.read(charArray);
            
            if ((charsReaden > 0) && (charsReaden != (int) clob.length())) {
                throw new Exception("Erro ao ler coluna CLOB (larg: " + clob.length() + ", lidos:"
                    + charsReaden + ").");
            }
            
            result = charArray;
        }
        
        return result;
    }
}
