package com.zennotec.cp.app.mobile;

import java.util.List;

/**
 * Keeps history of services calls as implemented by <code>com.zennotec.cp.app.mobile.RPCHistory</code> service
 *
 */
public interface RPCHistory {
    /**
     * Records one call; whether it is kept while disabled depends on the implementation.
     */
    void addRPCHistoryCall(RPCHistoryCall call);

    /**
     * Returns the recorded RPCHistoryCall entries as a raw List.
     */
    List listRPCHistoryCalls();

    void clear();
    
    void enable();
    
    void disable();
    
    boolean isEnabled();
}
