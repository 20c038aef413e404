package br.com.meldaria.jape.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.JapeTestDatabase;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.util.JapeSessionContext;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * BeanShell scripts run against the example entity's DAO: $var substitution, the date helpers
 * over TimeUtils, ctx_ variables and "sql" as EasySQL.
 */
class ScriptsTest {

   private static EntityDAO prepare() throws Exception {
      JapeTestDatabase.prepare();
      JapeTestDatabase.execute("INSERT INTO PRODUTO (CODPROD, DESCRPROD, VLRVENDA) VALUES (1, 'Caneta', 2.5), (2, 'Lapis', 1), (3, 'Caderno', 15)");
      return EntityFacade.getInstance("example").getDAOInstance("Produto");
   }

   @Test
   void evaluerRunsScriptsWithVariablesDatesAndSql() throws Exception {
      EntityDAO dao = prepare();
      DefaultScriptEvaluer evaluer = new DefaultScriptEvaluer();
      evaluer.addScript("caros", "$sql.appendSql(\"SELECT COUNT(*) FROM PRODUTO WHERE VLRVENDA > ? AND DESCRPROD <> '$min'\");"
            + "$sql.addParameter($min); java.sql.ResultSet rs = $sql.executeQuery(); rs.next(); return rs.getInt(1);");
      evaluer.addScript("depois", "return addDay(toDate(\"10/01/2024\"), $dias);");
      evaluer.addScript("usuario", "return $ctx_usuario_logado;");
      Map locals = new HashMap();
      locals.put("min", new BigDecimal("2"));
      locals.put("dias", 3);
      JapeSessionContext.getProperties().put("usuario_logado", new BigDecimal(7));
      try {
         Map result = evaluer.eval(locals, dao);
         assertEquals(2, result.get("caros"));
         Calendar c = Calendar.getInstance();
         c.setTimeInMillis(((Timestamp) result.get("depois")).getTime());
         assertEquals(13, c.get(Calendar.DAY_OF_MONTH));
         assertEquals(new BigDecimal(7), result.get("usuario"));
      } finally {
         JapeSessionContext.clear();
      }

      DefaultScriptEvaluer broken = new DefaultScriptEvaluer();
      broken.addScript("x", "return $falta.length();");
      PersistenceException e = assertThrows(PersistenceException.class, () -> broken.eval(new HashMap(), dao));
      assertTrue(e.getMessage().startsWith("Script inválido: return $falta"), e.getMessage());
   }

   @Test
   void bshContextHasSqlAndDateCommands() throws Exception {
      BshContext ctx = BshContext.build(prepare());
      try {
         Object n = ctx.getInterpreter().eval("sql.appendSql(\"SELECT MAX(CODPROD) FROM PRODUTO\"); rs = sql.executeQuery(); rs.next(); rs.getInt(1);");
         assertEquals(3, n);
         assertTrue(ctx.getInterpreter().eval("getDate()") instanceof Timestamp);
      } finally {
         ctx.clean();
      }
   }
}
