/*
 * Compiles a set of keyed BeanShell script bodies into BSHScriptedMethod objects and runs them all
 * against one map of variables. Scripts are registered with addScript and the mode with
 * setVoidResult, both before the first eval, because an instance compiles only once and then
 * reuses its methods. Each eval builds a variable map from an EasySQL on the DAO's connection, the
 * session's ctx_ properties and the caller's locals. It runs every method and returns a map from
 * script key to result, which stays empty in void mode.
 */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.sql.EasySQL;
import br.com.meldaria.jape.util.JapeSessionContext;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.TargetError;

import com.meldaria.util.StringUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Armazena e compila Scripts em linguagem Java-Like, utilizando o BeanShell,
 * com coleta de variaveis (sql, ctx e vars de DI) como argumentodo
 * metodo. É um interpretador de macros quase-JAVA.
 * 
 * O principal recurso gerado pele classe é um mapa de resultados, NomeMacro ->
 * R, onde R é o retorno da macro. Suporta também macros sem retorno de
 * resultado (voidResult).
 * 
 */
public class DefaultScriptEvaluer implements Serializable {
    private Interpreter mainInterpreter;

    /**
     * Compiled methods by script key; filled by prepareScriptedMethods from scriptsBody, which
     * keeps the raw text for error messages.
     */
    private Map scriptMethods;

    private Map scriptsBody;

    /**
     * The flag is per instance, but compilationMutex is static, so compiles of different instances
     * wait on one shared lock.
     */
    private AtomicBoolean compiled = new AtomicBoolean(false);

    private static final Object compilationMutex = new Object();

    /**
     * Chooses both the signature generated in buildScriptedMethod and the method eval calls, so it
     * must be set before compile.
     */
    private boolean isVoidResult;

    public DefaultScriptEvaluer() {
        mainInterpreter = new Interpreter();
        scriptsBody = new HashMap();
        scriptMethods = new HashMap();
    }

    public void addScript(Object key, String text) {
        scriptsBody.put(key, text);
    }

    /**
     * Locals are added after the ctx_ variables and sql, so a caller's entry with the same name
     * overrides them; for example, a local "sql" replaces the EasySQL. The EasySQL is limited to
     * 100 rows and closed in finally.
     */
    public Map eval(Map locals, EntityDAO dao) throws Exception {
        long start = System.currentTimeMillis();

        EasySQL easySQL = null;
        Map result = new HashMap();

        try {
            compile();

            Map localVars = new HashMap();

            if (dao != null) {
                easySQL = new EasySQL(dao.buildJdbcWrapper());
                easySQL.setMaxRows(100);
                localVars.put("sql", easySQL);
            }

            injectContext(localVars);

            if (locals != null) {
                localVars.putAll(locals);
            }

            String currentBody = null;

            try {
                Iterator ite = scriptMethods.entrySet().iterator();

                while (ite.hasNext()) {
                    Map.Entry entry = (Map.Entry) ite.next();
                    // Tracked so that the error thrown below shows the text of the script that
                    // failed.
                    currentBody = (String) scriptsBody.get(entry.getKey());

                    BSHScriptedMethod method = (BSHScriptedMethod) entry.getValue();

                    if (isVoidResult) {
                        method.executeVoid(localVars);
                    } else {
                        result.put(entry.getKey(), method.execute(localVars));
                    }
                }
            } catch (Exception e) {
                PersistenceException error = new PersistenceException("Script inválido: " +
                        currentBody);
                error.initCause(e);

                throw error;
            }
        } finally {
            if (easySQL != null) {
                easySQL.close();
            }

            System.out.println("DefaultScriptEvaluer:" + (System.currentTimeMillis() - start) +
                " ms.");
        }

        return result;
    }

    /**
     * Utilização de variaveis externas, compartilhadas por todas as macros
     * registradas
     * 
     * @param name
     *            Nome da variavel que será utilizada nos scripts registrados.
     * @param value
     *            Valor compartilhado
     */
    public void putSharedVariable(String name, Object value) {
        try {
            mainInterpreter.set(name, value);
        } catch (Exception e) {
            IllegalStateException error = new IllegalStateException();
            error.initCause(e);

            throw error;
        }
    }

    public void setVoidResult(boolean isVoidResult) {
        this.isVoidResult = isVoidResult;
    }

    /**
     * Wraps the parsed body in an anonymous BSHScriptedMethod and adds ';' when the body ends with
     * neither ';' nor '}'. For example, "$a + 1" becomes "_var.get(\"a\") + 1;". An empty body
     * makes charAt fail with an index of -1.
     */
    protected BSHScriptedMethod buildScriptedMethod(String body)
            throws Exception {
        StringBuffer buf = new StringBuffer();
        String methodSignature = isVoidResult ? "public void executeVoid(java.util.Map _var)"
                : "public java.lang.Object execute(java.util.Map _var)";
        body = parseScript(body);

        buf.append("new BSHScriptedMethod(){\n");
        buf.append(methodSignature);
        buf.append("{\n").append(body);

        char lastChar = body.charAt(body.length() - 1);

        if ((lastChar != ';') && (lastChar != '}')) {
            buf.append(';');
        }

        buf.append("\n}\n}");

        return (BSHScriptedMethod) mainInterpreter.eval(buf.toString());
    }

    /**
     * If compilation throws, the flag stays false, so the next eval tries again. A TargetError is
     * unwrapped to the exception thrown inside the script; any other EvalError is wrapped as a
     * script evaluation error.
     */
    protected void compile() throws Exception {
        if (!compiled.get()) {
            synchronized (compilationMutex) {
                if (!compiled.get()) {
                    try {
                        injectBuildinCommands();
                        prepareScriptedMethods();

                        compiled.set(true);
                    } catch (TargetError e) {
                        PersistenceException.throwMe(e.getTarget());
                    } catch (EvalError e) {
                        PersistenceException error = new PersistenceException(
                                "Erro de avaliação de Script.");
                        error.initCause(e);

                        throw error;
                    }
                }
            }
        }
    }

    /**
     * Copies each session property under a ctx_ prefix; for example, a property "user" becomes the
     * script variable "ctx_user".
     */
    protected void injectContext(Map vars) throws Exception {
        Iterator ite = JapeSessionContext.getProperties().entrySet()
                         .iterator();

        while (ite.hasNext()) {
            Map.Entry entry = (Map.Entry) ite.next();

            vars.put("ctx_" + entry.getKey(), entry.getValue());
        }
    }

    protected void prepareScriptedMethods() throws Exception {
        Iterator ite = scriptsBody.entrySet().iterator();

        while (ite.hasNext()) {
            Map.Entry entry = (Map.Entry) ite.next();
            String body = (String) entry.getValue();
            // Bodies are trimmed first so that buildScriptedMethod checks the last real character,
            // not trailing whitespace.
            scriptMethods.put(entry.getKey(), buildScriptedMethod(body.trim()));
        }
    }

    /**
     * Imports BSHScriptedMethod so the anonymous class expression in buildScriptedMethod resolves,
     * and defines the same four date helpers as BshContext using fully qualified names.
     */
    public void injectBuildinCommands() throws Exception {
        StringBuffer scriptBuf = new StringBuffer();

        scriptBuf.append("import ")
                 .append(BSHScriptedMethod.class.getName()).append(";\n");
        scriptBuf.append("import com.meldaria.util.*;\n");
        scriptBuf.append("import java.sql.*;\n");
        scriptBuf.append("getDate(){ return new java.sql.Timestamp(com.meldaria.util.TimeUtils.getToday());}\n");
        scriptBuf.append("getDateTime(){ return new java.sql.Timestamp(java.lang.System.currentTimeMillis());}\n");
        scriptBuf.append("toDate(java.lang.String s){ return new java.sql.Timestamp(com.meldaria.util.TimeUtils.toDate(s));}\n");
        scriptBuf.append("addDay(java.sql.Timestamp t, int q){ return new java.sql.Timestamp(com.meldaria.util.TimeUtils.add(t.getTime(),q,java.util.Calendar.DAY_OF_MONTH));}\n");

        mainInterpreter.eval(scriptBuf.toString());
    }

    /**
     * Every $name token becomes _var.get("name"), so "$total > 0" turns into _var.get("total") >
     * 0. The ${Sn} placeholders are then swapped back for the saved literals, leaving a '$x'
     * inside quotes untouched.
     */
    private String parseScript(String s) {
        StringBuffer buf = new StringBuffer(s);

        // Protege o conteudo de strings contra a substituição de variaveis.
        Map strLiterals = StringUtils.removeTokens(buf, "''\"\"", "S");
        Matcher varsMatcher = Pattern.compile("\\$\\w+\\b", Pattern.DOTALL | Pattern.CASE_INSENSITIVE)
                                     .matcher(buf.toString());

        while (varsMatcher.find()) {
            String match = varsMatcher.group();
            StringUtils.replaceString(match,
                "_var.get(\"" + match.substring(1) + "\")", buf, false);
        }

        Matcher m = Pattern.compile("\\$\\{S\\d+\\}", Pattern.DOTALL | Pattern.CASE_INSENSITIVE)
                           .matcher(buf.toString());

        while (m.find()) {
            StringUtils.replaceString(m.group(),
                (String) strLiterals.get(m.group()), buf, false);
        }

        return buf.toString();
    }
}
