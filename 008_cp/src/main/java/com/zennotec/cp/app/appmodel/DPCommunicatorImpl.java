/*
 * Connects the datapoint machinery in the DPCommunicator superclass to one ApplicationService. The
 * constructor registers the app's type and instance id with the superclass and gives the app's
 * enabled datapoint a one-byte value of 1 when no value is stored yet. handleRequest passes each
 * incoming value on to the app, but only while this object is still the app's current
 * dpCommunicator. release frees the superclass state and drops the app reference. clean frees the
 * same state but keeps the app reference.
 */
package com.zennotec.cp.app.appmodel;

import com.zennotec.cp.impl.sys.lib.SysLibLog;
import com.zennotec.cp.sys.dpe.DPCommunicator;
import com.zennotec.cp.sys.dpe.DPCommunicatorException;

class DPCommunicatorImpl extends DPCommunicator {
    private static final String HEADER = "DPCommunicatorImpl";

    private ApplicationService app;

    public DPCommunicatorImpl(ApplicationService app)
        throws DPCommunicatorException {
        super(app.getType(), app.getInstanceId());
        this.app = app;

        if (SysLibLog.isDebugOn(9)) {
            SysLibLog.debug(HEADER, 9,
                "!!!! NEW Datapoint Communicator for " + app);
        }
        // An id of -1 skips seeding; for example, an enabled id of 5 with no entry in dpValues
        // gets {0x01}, while a value that is already stored stays unchanged.
        int enabledId = app.getEnabledDatapoint();
        if (enabledId != -1) {
            byte[] raw = (byte[]) dpValues.get(enabledId);
            if (raw == null) {
                dpValues.put(enabledId, new byte[] { 0x01 }); // always enabled.
            }
        }
    }

    public void handleRequest(int dpId, Object value) {
        // The thread carries a descriptive name while the request runs, for example "worker
        // App:T,3 DP:7=1", so logs and thread dumps show which app and datapoint it is busy with.
        Thread th = Thread.currentThread();
        String oldName = th.getName();
        StringBuffer nameBuffer = new StringBuffer(oldName.length() + 40);
        nameBuffer.append(oldName);
        nameBuffer.append(" App:");
        nameBuffer.append(getAppType());
        nameBuffer.append(",");
        nameBuffer.append(getAppId());
        nameBuffer.append(" DP:");
        nameBuffer.append(dpId);
        nameBuffer.append("=");
        nameBuffer.append(value);
        th.setName(nameBuffer.toString());
        try {
            if (SysLibLog.isDebugOn(9)) {
                SysLibLog.debug(HEADER, 9, "Received datapoint " + dpId
                    + " value=" + value + ", notify application: " + app);
            }
            // Only the communicator the app currently holds may deliver values, so late requests
            // to a replaced communicator are logged and dropped.
            if (this == app.dpCommunicator) {
                app.handleRequest(dpId, value);
            }
            else {
                if (SysLibLog.isDebugOn(9)) {
                    SysLibLog.debug(HEADER, 9,
                        "!!! ignore DP of old communicator: "
                            + this + ", new communicator is "
                            + app.dpCommunicator);
                }
            }
        }
        catch (Throwable t) {
            SysLibLog.error(app, HEADER, 9, "error with DP=" + dpId
                + ", value=" + value, t);
            t.printStackTrace();
        }
        th.setName(oldName);
    }

    public void release() {
        if (SysLibLog.isDebugOn(9)) {
            SysLibLog.debug(HEADER, 9,
                "!!!! RELEASING Datapoint Communicator for " + app);
        }
        super.release();
        app = null;
    }
    
    public void clean() {
        if (SysLibLog.isDebugOn(9)) {
            SysLibLog.debug(HEADER, 9,
                "!!!! CLEANING Datapoint Communicator for " + app);
        }
        // Unlike release, app stays set, so toString still reports its hash.
        super.release();
    }

    public String toString() {
        return super.toString() + ", appHash=" + (app != null ? app.hashCode() + "" : "null");
    }

} //DPCommunicatorImpl
