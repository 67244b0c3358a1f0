/*
 * Records one remote-service call: the caller address, whether the channel was secured, session
 * id, method name, parameters, start timestamp and execution time. The constructor sets every
 * field, and only the execution time can change afterwards, through its setter.
 */
package com.zennotec.cp.app.mobile;

/**
 * Descriptor of API's call to Remote services
 */
public class RPCHistoryCall {
    private String remoteAddress;
    private String method;
    private String params;
    private long callTimestamp;
    private long executionTime;
    private String sessionId;
    private boolean secured;

    /**
     * The argument order differs from the field order: secured and sessionId come before method
     * and params, so callers must pass them in this order.
     */
    public RPCHistoryCall(String remoteAddress, boolean secured, String sessionId, String method, String params,
                          long callTimestamp, long executionTime) {
        this.remoteAddress = remoteAddress;
        this.secured = secured;
        this.method = method;
        this.params = params;
        this.callTimestamp = callTimestamp;
        this.executionTime = executionTime;
        this.sessionId = sessionId;
    }

    public boolean isSecured() {
        return secured;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public long getExecutionTime() {
        return executionTime;
    }

    public void setExecutionTime(long executionTime) {
        this.executionTime = executionTime;
    }

    public String getMethod() {
        return method;
    }

    public String getParams() {
        return params;
    }

    public long getCallTimestamp() {
        return callTimestamp;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Leaves out params, the secured flag and the call timestamp; for example, address a, session
     * s, method m and time 12 give "RPCHistoryCall [a][s] m 12".
     */
    public String toString() {
        return new StringBuffer().append("RPCHistoryCall [").append(remoteAddress).append("][")
                .append(sessionId).append("] ").append(method).append(" ").append(executionTime).toString();
    }
}
