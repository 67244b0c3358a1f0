package com.zennotec.cp.sys.bc;

/**
 * Decides whether a RemoteCP counts as alive; the service key it declares is the short string
 * "app".
 */
public interface BroadcastLiveHandler {
	
    public static final String APP_NAME_SERVICE_KEY = "app";
    
    /**
     * Determines if the given remote CP is available.
     * 
     * @param remoteCp
     *            The remote CP to determine live-ness
     * @return true if the CP is alive, false if not
     */
    public boolean isAlive(RemoteCP remoteCp);

}
