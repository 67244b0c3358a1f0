/*
 * Holds a connection type, one of the three constants, and an address; a null address is stored as
 * an empty string, so equals can compare addresses without null checks.
 */
package com.zennotec.cp.sys.linphone;

public class NetworkConfig {
	public static final int DIRECT_CONNECTION = 1;
	public static final int GW_IP = 2;
	public static final int STUN_SERVER = 3;
	
	private int conn_type = 0;
	private String address = "";

	public NetworkConfig(int conn_type, String address) {
		this.conn_type = conn_type;
		this.address = (address != null ? address : "");
	}
	
	public int getConnectionType() { return conn_type; }
	public String getAddress() { return address; }


	public boolean equals(Object obj) {
		if (!(obj instanceof NetworkConfig)) {
			return false;
		}
		NetworkConfig nConf = (NetworkConfig) obj;
		return (nConf.conn_type == this.conn_type && nConf.address.equals(this.address));
	}

}
