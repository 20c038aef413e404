/*
 * Records each SQL statement run under a thread's registered monitor to a pair of append-only log
 * files, one for statement text and parameters and one for the Java call stack. Both entries of a
 * call carry the same sequence ID, so they can be matched across the two files. A MonitorInfo must
 * first be placed on the thread with registryMonitor. logSql then reads it, picks the folder and
 * file names, and has writeLogToFiles append the two entries. clearCtx and unregistryMonitor
 * detach the monitor, and removeLogFiles deletes a session's per-session temp files.
 */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.util.JapeSessionContext;

import com.meldaria.util.ResourceLock;

import java.io.File;
import java.io.FileWriter;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>Title: JDBCSpy</p>
 * <p>Description: Classe para realizar logAcesso as chamadas SQL realizadas pelas aplicações</p>
 */

 public class JDBCSpy {

    /**
     * Holds the current thread's MonitorInfo; being inheritable, threads created afterwards by
     * this thread start with the same monitor object.
     */
    private static ThreadLocal	sessionMonitors = new InheritableThreadLocal();

    private static void writeLn(String s, StringBuffer buf) {
        buf.append(s).append("\r\n");
    }

    /**
     * Builds one line per frame, each preceded by CRLF, from the trace captured where the
     * exception was constructed.
     */
    private static String buildStackInfo(Exception e) {
        StackTraceElement[] stackElement = e.getStackTrace();
        StringBuffer stackBuf = new StringBuffer();
        for (int i = 0; i < stackElement.length; i++) {
            stackBuf.append("\r\n").append(stackElement[i].toString());
        }
        return stackBuf.toString();
    }

    /**
     * Requires a registered monitor. The lock handle is keyed by this class name plus the session
     * ID and is released in finally even when writing fails.
     */
    public static void logSql(String sql, long timeToExecute, Map params, String errorMsg) throws Exception {
        ResourceLock.LockHandle hnd = null;
        try {
            MonitorInfo mi = (MonitorInfo)sessionMonitors.get();
            hnd = ResourceLock.getLock(JDBCSpy.class.getName() + mi.sessionID);
            File sqlFile, stackFile;

            //Caso o monitoramento esteja no modo unificado armazena o log em arquivo exclusivo do usuário
            if (mi.useUnifiedFileByUser) {
                // Per-user files are split by day, e.g. user 42 writes
                // sw-sqlmon-sql-42-<yyyyMMdd>.log and the matching stack file.
                String strDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
                String sqlFileName = "sw-sqlmon-sql-" + mi.userId + "-" + strDate + ".log";
                String stackFileName = "sw-sqlmon-stack-" + mi.userId + "-" + strDate + ".log";
                File folder = null;
                // A usable logFile (non-null, non-empty path) is treated as the folder, not as a
                // file; otherwise ~/sw-logs/sqlmon is used.
                if (mi.hasLogFile()) {
                    folder = mi.getLogFile();
                } else {
                    folder = new File(System.getProperty("user.home"), "sw-logs/sqlmon");
                }

                if (!folder.exists()) {
                    folder.mkdirs();
                }

                sqlFile = new File(folder, sqlFileName);
                if (!sqlFile.exists()) {
                    sqlFile.createNewFile();
                }

                stackFile = new File(folder, stackFileName);
                if (!stackFile.exists()) {
                    stackFile.createNewFile();
                }

                writeLogToFiles(sqlFile, stackFile, timeToExecute, errorMsg, sql, mi, params);
            } else {
                // Per-session mode writes <sessionID>_sql.log and <sessionID>_stack.log in the JVM
                // temp folder, the names removeLogFiles deletes.
                String tempFolder = System.getProperty("java.io.tmpdir");
                sqlFile = new File(tempFolder, mi.sessionID + "_sql" + ".log");
                stackFile = new File(tempFolder, mi.sessionID + "_stack" + ".log");
                // createNewFile leaves an existing file untouched, so earlier entries stay and the
                // writer below appends.
                sqlFile.createNewFile();
                stackFile.createNewFile();

                writeLogToFiles(sqlFile, stackFile, timeToExecute, errorMsg, sql, mi, params);
            }

            // Incremented only after both files were written, so the next call gets the next ID;
            // an exception skips the increment.
            mi.callSequence++;
        } finally {

            if (hnd != null) {
                hnd.release();
            }

        }
    }

    /**
     * Opens each file in append mode, writes the whole buffered entry at once and closes it before
     * moving to the other file.
     */
    private static void writeLogToFiles(File sqlFile, File stackFile, long timeToExecute, String errorMsg, String sql, MonitorInfo mi, Map params) throws Exception {
        StringBuffer buf = new StringBuffer();
        FileWriter fw = new FileWriter(sqlFile, true);
        writeLn("-------------------------------------------------------------------------------------------------------", buf);
        // The same callSequence value heads the stack entry below, linking the two records.
        writeLn("##ID_" + mi.callSequence + "## tempo: " + timeToExecute + " (ms)", buf);

        if (errorMsg == null) {
            writeLn(sql, buf);
        } else {
            writeLn("ERRO: " + sql, buf);
        }

        writeLn("Params:", buf);
        // Every parameter entry is written as "key = value"; an empty map yields only the
        // "Params:" header.
        Iterator ite = params.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry entry = (Map.Entry)ite.next();
            writeLn("  " + entry.getKey() + " = " + entry.getValue(), buf);
        }

        fw.write(buf.toString());
        fw.flush();
        fw.close();
        buf = new StringBuffer();
        fw = new FileWriter(stackFile, true);
        writeLn("-------------------------------------------------------------------------------------------------------", buf);
        writeLn("##ID_" + mi.callSequence + "##", buf);

        if (errorMsg != null) {
            writeLn("ERRO: " + errorMsg, buf);
        }

        // The trace is captured here, so it starts with this method and logSql and then shows the
        // code that issued the SQL.
        writeLn(buildStackInfo(new Exception()), buf);
        fw.write(buf.toString());
        fw.flush();
        fw.close();
    }


    /**
     * Clears the JapeSessionContext first, then drops the monitor from this thread.
     */
    public static void clearCtx() {
        JapeSessionContext.clear();
        unregistryMonitor();
    }

    /**
     * Deletes only the per-session temp-folder files plus <sessionID>.zip; missing files are
     * skipped and any exception is printed, not thrown.
     */
    public static void removeLogFiles(String sessionID) {
        try {
            String tempDir = System.getProperty("java.io.tmpdir");
            Collection<String> files = new ArrayList<String>();
            files.add(sessionID + "_sql.log");
            files.add(sessionID + "_stack.log");
            files.add(sessionID + ".zip");

            Iterator iterator = files.iterator();
            while (iterator.hasNext()) {
                String fileName = (String)iterator.next();
                java.io.File file = new java.io.File(tempDir, fileName);
                if (file.exists()) {
                    file.delete();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }



    public static void registryMonitor(MonitorInfo m) {
        sessionMonitors.set(m);
    }

    public static void unregistryMonitor() {
        sessionMonitors.remove();
    }

    /**
     * False when no monitor is registered on this thread or the registered one was deactivated.
     */
    public static boolean isMonitoring() {
        MonitorInfo mi = (MonitorInfo)sessionMonitors.get();
        return (mi != null) && mi.isActive();
    }

    /**
     * Per-session monitoring state; callSequence is changed by logSql, not by this class.
     */
    public static class MonitorInfo implements java.io.Serializable {

        private boolean	active;
        private String sessionID;
        private long callSequence;
        private boolean useUnifiedFileByUser;
        private int userId;
        private File logFile = null;

        /**
         * Defaults to userId -1 and per-session (non-unified) files.
         */
        public MonitorInfo(String sessionID) {
            this(sessionID, -1, false);
        }

        public MonitorInfo(String sessionID, int userId, boolean useUnifiedFileByUser) {
            this.active = true;
            this.sessionID = sessionID;
            this.useUnifiedFileByUser = useUnifiedFileByUser;
            this.userId = userId;

            // A unified file is shared by all of a user's sessions for the day, so starting from
            // the current time in milliseconds keeps IDs of different sessions from all starting
            // at 1.
            this.callSequence = useUnifiedFileByUser ? System.currentTimeMillis() : 1;
        }

        public MonitorInfo(String sessionID, int userId, boolean useUnifiedFileByUser, File logFile) {
            this(sessionID, userId, useUnifiedFileByUser);
            this.logFile = logFile;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public boolean isActive() {
            return active;
        }

        public boolean hasLogFile() {
            return logFile != null && !logFile.getPath().equals("");
        }

        public File getLogFile() {
            return logFile;
        }

    }

     /**
      * Returns null when no monitor is registered on this thread.
      */
     public static MonitorInfo getCurrent() {
         return  (MonitorInfo)  sessionMonitors.get();
     }

}
