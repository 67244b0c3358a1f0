/*
 * A call with one peer station, which callers answer, terminate or expire and whose camera they
 * choose.
 */
package com.zennotec.cp.app.des;

public interface DESSession {

    public DESStation getPeer();

    public void answer() throws Exception;

    public void terminate();

    public void expire();

    public boolean isEstablished();

    public boolean isGuardUnit();

    void setActiveCamera(String cameraId);

}
