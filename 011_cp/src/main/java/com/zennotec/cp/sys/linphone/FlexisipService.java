package com.zennotec.cp.sys.linphone;

public interface FlexisipService {
    /**
     * Flexisip group call configured host.port
     */
    public static final String FLEXISIP_GROUPCALL = "sip:fork@localhost:15060";
    /**
     * Call multiple distinct peers simulatniously.
     * @param peers are the peer addresses.
     */
    void call(String[] peers) throws Exception;
    /**
     * Terminate all connections.
     */
    void terminate();
}
