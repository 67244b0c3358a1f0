/*
 * Runs one viewManager.executeAction call for a DESSession on its own thread, so the caller is not
 * blocked; the stored action and type are passed with false as the final argument.
 */
package com.zennotec.cp.app.des;

import com.zennotec.cp.sys.des.DESSession;

class SessionActionThread extends Thread {

    private final ViewManager viewManager;

    private final DESSession session;
    private final int action;
    private final int type;

    SessionActionThread(ViewManager viewManager, DESSession session, int action, int type) {
        this.viewManager = viewManager;
        this.session = session;
        this.action = action;
        this.type = type;
    }

    public void run() {
        viewManager.executeAction(session, action, type, false);
    }

}
