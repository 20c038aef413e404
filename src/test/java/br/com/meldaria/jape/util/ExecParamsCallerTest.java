package br.com.meldaria.jape.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.meldaria.jape.JapeTestDatabase;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.wrapper.JapeFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * ExecParamsCaller fills EXECPARAMS (the table of the shipped schema) for a call and clears it.
 */
class ExecParamsCallerTest {

    private static List<String> rows(JdbcWrapper jdbc, String id) {
        List<String> rows = new ArrayList<>();
        try (PreparedStatement pstm = jdbc.getPreparedStatementForSearch(
                "SELECT SEQUENCIA, NOME, TIPO, NUMINT, NUMDEC, TEXTO, DTA FROM EXECPARAMS WHERE IDSESSAO = ? ORDER BY SEQUENCIA, NOME")) {
            pstm.setString(1, id);
            ResultSet rs = pstm.executeQuery();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int c = 1; c <= 7; c++) row.append(c > 1 ? "|" : "").append(rs.getObject(c) instanceof BigDecimal
                        ? rs.getBigDecimal(c).stripTrailingZeros().toPlainString() : rs.getObject(c));
                rows.add(row.toString());
            }
            return rows;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void fillsTheParametersForTheCallAndClearsThem() throws Exception {
        JapeTestDatabase.bind();
        JdbcWrapper jdbc = JapeFactory.getEntityFacade().getJdbcWrapper();
        jdbc.openSession();
        try {
            ExecParamsCaller caller = new ExecParamsCaller();
            caller.setBatchUpdateSize(2);
            caller.addDBInputParameter(ExecParamsCaller.DB_PARAM_TEXT, "NOME", "Mesa");
            caller.addDBInputParameter(ExecParamsCaller.DB_PARAM_TEXT, "CODIGO", "123");
            caller.addDBInputParameter(ExecParamsCaller.DB_PARAM_NUMINT, "QTD", 5);
            caller.addDBInputParameter(ExecParamsCaller.DB_PARAM_NUMDEC, "VALOR", 2.5);
            caller.addDBInputParameter(ExecParamsCaller.DB_PARAM_DATE, 1, "DATA", Timestamp.valueOf("2024-01-31 10:00:00"));
            List<String> seen = new ArrayList<>();
            caller.execute(jdbc, () -> seen.addAll(rows(jdbc, caller.getExecutionID())));
            assertEquals("[0|CODIGO|S|123|123|123|null, 0|NOME|S|null|null|Mesa|null, 0|QTD|I|5|null|null|null, "
                    + "0|VALOR|F|null|2.5|null|null, 1|DATA|D|null|null|null|2024-01-31 10:00:00.0]", seen.toString());
            assertEquals(0, rows(jdbc, caller.getExecutionID()).size());

            // A call that fails still has its parameters cleared.
            ExecParamsCaller failing = new ExecParamsCaller();
            failing.addDBInputParameter(ExecParamsCaller.DB_PARAM_NUMINT, "QTD", 1);
            failing.addDBInputParameter(ExecParamsCaller.DB_PARAM_NUMINT, "QTD2", 2);
            Exception e = assertThrows(IllegalStateException.class, () -> failing.execute(jdbc, () -> {
                throw new IllegalStateException("call failed with " + rows(jdbc, failing.getExecutionID()).size());
            }));
            assertEquals("call failed with 2", e.getMessage());
            assertEquals(0, rows(jdbc, failing.getExecutionID()).size());
        } finally {
            jdbc.closeSession();
        }
    }
}
