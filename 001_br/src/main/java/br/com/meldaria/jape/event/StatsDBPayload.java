/*
 * Mutable record of one database command's statistics, filled through setters starting from
 * build(). Most setters return this for chaining, but setExecutionTotalTime, setDtCommand and
 * setStackTraceWhenCreated return void and end a chain. dtCommand starts at the moment of
 * construction, props holds free-form extra values, and EndEvent is a separate small record for
 * completion figures.
 */
package br.com.meldaria.jape.event;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class StatsDBPayload {

    private int sid;
    private String command;
    private String commandWithOutParams;
    private long tstart;
    private boolean call;
    private Thread thread;
    private String uid;
    private String globalID;
    /**
     * Run by cancel; if none was set, cancel throws NullPointerException.
     */
    private Runnable runCancel;
    private String stackTraceWhenCreated;
    private Long executionTotalTime;
    private String dbUserName;
    private boolean isDML;
    /**
     * Created with the object, so addProp, getProp and isProp work without any setup.
     */
    private Map<String, Object> props = new HashMap<>();
    private BigDecimal userId;
    /**
     * Defaults to the construction time, so build() stamps the command date unless setDtCommand
     * replaces it.
     */
    private Date dtCommand = new Date();
    private long tEnd;
    private String callID;

    public static StatsDBPayload build() {
        return new StatsDBPayload();
    }

    public void cancel() {
        runCancel.run();
    }

    public int getSid() {
        return sid;
    }

    public StatsDBPayload setSid(int sid) {
        this.sid = sid;
        return this;
    }

    public String getCommand() {
        return command;
    }

    public StatsDBPayload setCommand(String command) {
        this.command = command;
        return this;
    }

    public String getCommandWithOutParams() {
        return commandWithOutParams;
    }

    public StatsDBPayload setCommandWithOutParams(String commandWithOutParams) {
        this.commandWithOutParams = commandWithOutParams;
        return this;
    }

    public long getTstart() {
        return tstart;
    }

    public StatsDBPayload setTstart(long tstart) {
        this.tstart = tstart;
        return this;
    }

    public boolean isCall() {
        return call;
    }

    public StatsDBPayload setCall(boolean call) {
        this.call = call;
        return this;
    }

    public Thread getThread() {
        return thread;
    }

    public StatsDBPayload setThread(Thread thread) {
        this.thread = thread;
        return this;
    }

    public String getUid() {
        return uid;
    }

    public StatsDBPayload setUid(String uid) {
        this.uid = uid;
        return this;
    }

    public StatsDBPayload setRunCancel(Runnable runCancel) {
        this.runCancel = runCancel;
        return this;
    }

    /**
     * Returns the live map, so changes made through it change this payload.
     */
    public Map<String, Object> getProps() {
        return this.props;
    }

    public void addProp(String key, Object value) {
        this.props.put(key, value);
    }

    public Object getProp(String key) {
        return this.props.get(key);
    }

    /**
     * Differs from getProp for keys mapped to null: after addProp("k", null), isProp("k") is true
     * while getProp("k") returns null.
     */
    public boolean isProp(String key) {
        return this.props.containsKey(key);
    }

    public Runnable getRunCancel() {
        return runCancel;
    }

    public Long getExecutionTotalTime() {
        return executionTotalTime;
    }

    public void setExecutionTotalTime(Long executionTotalTime) {
        this.executionTotalTime = executionTotalTime;
    }

    public String getDbUserName() {
        return dbUserName;
    }

    public StatsDBPayload setDbUserName(String dbUserName) {
        this.dbUserName = dbUserName;
        return this;
    }

    public boolean isDML() {
        return isDML;
    }

    /**
     * A null globalID is returned as an empty string, while log prints the raw field.
     */
    public String getGlobalID() {
        return globalID == null ? "" : globalID;
    }

    public StatsDBPayload setGlobalID(String globalID) {
        this.globalID = globalID;
        return this;
    }

    public StatsDBPayload setDML(boolean isDML) {
        this.isDML = isDML;
        return this;
    }

    public Date getDtCommand() {
        return dtCommand;
    }

    public void setDtCommand(Date dtCommand) {
        this.dtCommand = dtCommand;
    }

    public BigDecimal getUserId() {
        return userId;
    }

    public StatsDBPayload setUserId(BigDecimal userId) {
        this.userId = userId;
        return this;
    }

    public String getStackTraceWhenCreated() {
        return stackTraceWhenCreated;
    }

    public void setStackTraceWhenCreated(String stackTraceWhenCreated) {
        this.stackTraceWhenCreated = stackTraceWhenCreated;
    }

    public long getTEnd() {
        return tEnd;
    }

    public StatsDBPayload setTEnd(long tEnd) {
        this.tEnd = tEnd;
        return this;
    }

    public String getCallID() {
        return callID;
    }

    public StatsDBPayload setCallID(String callID) {
        this.callID = callID;
        return this;
    }

    /**
     * Prints to standard output, and only three fields.
     */
    public void log() {
        System.out.println("uId: " + uid);
        System.out.println("trun :" + executionTotalTime);
        System.out.println("GlobalID :" + globalID);
    }

    /**
     * Carries a command's completion figures, matched by uId; all three setters chain, and uId and
     * executionTotalTime are package-visible fields.
     */
    public static class EndEvent {
        String uId;
        long executionTotalTime;
        private long tEnd;

        public String getuId() {
            return uId;
        }

        public EndEvent setuId(String uId) {
            this.uId = uId;
            return this;
        }

        public long getExecutionTotalTime() {
            return executionTotalTime;
        }

        public EndEvent setExecutionTotalTime(long executionTotalTime) {
            this.executionTotalTime = executionTotalTime;
            return this;
        }

        public long getTEnd() {
            return tEnd;
        }

        public EndEvent setTEnd(long tEnd) {
            this.tEnd = tEnd;
            return this;
        }

        /**
         * Prints to standard output, like the outer class's log.
         */
        public void log() {
            System.out.println("uId: " + uId);
            System.out.println("trun :" + executionTotalTime);
            System.out.println("tEnd :" + tEnd);
        }
    }

}
