package br.com.meldaria.jape.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.jape.PersistenceError;

import com.meldaria.util.ThreadLocalProperty;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class MacroTranslatorTest {

   static {
      System.setProperty("jape.habilita.cache.macro.translator", "true");
   }

   private static String translate(int dialect, String vendor, String sql) {
      StringBuffer buf = new StringBuffer(sql);
      MacroTranslator.translate(dialect, buf, vendor, "owner");
      return buf.toString();
   }

   @Test
   void mysqlFormsRunOnMariaDB() throws Exception {
      String sql = translate(0, "mysql",
            "SELECT nullValue(NULL, 5), onlydate(dbDate()) = CURDATE(), ignorecase('ab'), "
                  + "concatstr('a', nullValue(NULL, 'b'), quebraLinha()), endOfMonth(DATE '2024-02-10')");
      try (Connection c = DriverManager.getConnection(
            "jdbc:mariadb://127.0.0.1:3306/jape_test?createDatabaseIfNotExist=true", "jape", "jape");
            Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
         rs.next();
         assertEquals(5, rs.getInt(1));
         assertEquals(1, rs.getInt(2));
         assertEquals("AB", rs.getString(3));
         assertEquals("ab\r\n", rs.getString(4));
         assertEquals("2024-02-29", rs.getString(5));
      }
   }

   @Test
   void oracleAndSqlServerText() {
      String macros = "nullValue(A, 0) + stringIndex(B, 'x') + dbDate() + concatstr(C,f(D, E)) + diffdays([onlydate(X)],[Y])";
      assertEquals("NVL(A, 0) + INSTR(B,'x') + SYSDATE + (C || f(D, E)) + TRUNC((TRUNC(X)) - (Y))",
            translate(0, null, macros));
      assertEquals("ISNULL(A, 0) + CHARINDEX('x',B) + GETDATE() + (C + f(D, E)) + "
            + "DATEDIFF(DAY , (Y) , (DATEADD(DAY, DATEDIFF(DAY, 0, X), 0)))", translate(1, "mssql", macros));

      assertEquals("TRANSLATE(UPPER(N),'ÁÉÍÓÚÃÕÂÊÎÔÛÀÈÌÒÙÇ','AEIOUAOAEIOUAEIOUC')", translate(0, null, "ignorecase(N)"));
      // SQL Server replaces each accented letter on its own.
      String ignoreCase = translate(1, "mssql", "ignorecase(N)");
      assertTrue(ignoreCase.endsWith("UPPER(N),'Á','A'),'É','E'),'Í','I'),'Ó','O'),'Ú','U'),'Ã','A'),'Õ','O'),'Â','A'),'Ê','E'),"
            + "'Î','I'),'Ô','O'),'Û','U'),'À','A'),'È','E'),'Ì','I'),'Ò','O'),'Ù','U'),'Ç','C')"), ignoreCase);
      // The dots are searched in the macro's argument.
      assertEquals("owner.FN_REMOVERZERODEPOISDOPONTO(SUBSTRING(C.COD, 0 ,CHARINDEX('.', C.COD, CHARINDEX('.', C.COD) +1)))",
            translate(1, "mssql", "maskPointsDreEsquerda(C.COD,2)"));
      // The overload without a user name leaves the qualifier out.
      StringBuffer noUser = new StringBuffer("SELECT * FROM sqldatabase.TSIPAR");
      MacroTranslator.translate(1, noUser, "mssql");
      assertEquals("SELECT * FROM TSIPAR", noUser.toString());
   }

   @Test
   void cachedTranslationsAreKeptApartByTheirText() {
      ThreadLocalProperty.setProperty("jape", "jape.global.cache", new HashMap<String, Object>());
      try {
         // "Aa" and "BB" have the same String hash code.
         assertEquals("SELECT NVL(Aa, 0)", translate(0, null, "SELECT nullValue(Aa, 0)"));
         assertEquals("SELECT NVL(BB, 0)", translate(0, null, "SELECT nullValue(BB, 0)"));
      } finally {
         ThreadLocalProperty.removeProperty("jape", "jape.global.cache");
      }
   }

   @Test
   void refusesUnknownDialectAndBadMacroUse() {
      assertThrows(PersistenceError.class, () -> translate(2, null, "dbDate()"));
      assertThrows(PersistenceError.class, () -> translate(0, null, "stringIndex(A)"));
   }
}
