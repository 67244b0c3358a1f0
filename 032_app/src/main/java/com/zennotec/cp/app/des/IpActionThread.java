/*
 * Runs one viewManager.executeAction call for an IP address on its own thread, passing the stored
 * action and type with false as the last argument.
 */
package com.zennotec.cp.app.des;

class IpActionThread extends Thread {

    private final ViewManager viewManager;

    private final String ip;
    private final int action;
    private final int type;

    IpActionThread(ViewManager viewManager, String ip, int action, int type) {
        this.viewManager = viewManager;
        this.ip = ip;
        this.action = action;
        this.type = type;
    }

    public void run() {
        viewManager.executeAction(ip, action, type, false);
    }

}
