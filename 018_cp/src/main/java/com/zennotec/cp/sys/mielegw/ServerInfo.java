package com.zennotec.cp.sys.mielegw;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Contains information about Miele server at any given time 
 */
public class ServerInfo {
	
	// can also be alias when in a DNS-server
	private String host;
	
	private int port;
	private String alias;
	private String lang;
	
	private int pollingInterval; 
	
	private String[] serverAddress;
	
	
	
	public ServerInfo() {
		// default constructor, all fields left unset
	}
	
	/**
	 * The loopback is resolved before the address lookup, so serverAddress holds the real address
	 * for later checkAddress calls.
	 */
	public ServerInfo(String host, int port, String alias, String lang, int pollingInterval) {
		this.host = host;
		
		// replace loopback host with this machine's address
		if (this.host != null && 
		    (this.host.equals("localhost") || this.host.equals("127.0.0.1"))) {
			try {
				this.host = InetAddress.getLocalHost().getHostAddress();
			} catch (UnknownHostException e) {
				// If resolving fails, host keeps its loopback value.
				e.printStackTrace();
			}
		}
		this.port = port;
		this.alias = alias;
		this.lang = lang;
		this.pollingInterval = pollingInterval;

		// trim trailing slash which generateRootURL will add itself
		if (this.alias != null && this.alias.endsWith("/")) {
			// A single "/" becomes "" and only one trailing slash is removed; with "a//" the
			// result is "a/".
			this.alias = this.alias.substring(0, alias.length() - 1);
		}
		
		// empty language is treated as no language
		if (this.lang != null && lang.equals("")) {
			this.lang = null;
		}
		
		// This runs in the constructor and does a DNS lookup, so constructing can block on the
		// network.
		getServerIPs();
	}

	
	/**
	 * Always leaves serverAddress non-null; on any failure it falls back to the raw host string,
	 * which may itself be null.
	 */
	protected void getServerIPs() {
		try {
			InetAddress[] addresses = InetAddress.getAllByName(getHost());
			if (addresses != null) {
				serverAddress = new String[addresses.length];
				for (int i = 0; i < addresses.length; i++) {
					serverAddress[i] = addresses[i].getHostAddress();
				}
			}
		} catch (Throwable e) { // catches both Exceptions and Errors
			e.printStackTrace();
			serverAddress = new String[] { getHost() }; 
		}
		if (serverAddress == null) {
			serverAddress = new String[] { getHost() }; 
		}
	}

	
	/**
	 * Compares an IP address to the internal list of addresses
	 * @param address
	 * @return
	 */
	public boolean checkAddress(String address) {
		// The default constructor never calls getServerIPs, so serverAddress is null there and
		// this loop throws.
		for (int i = 0; i < serverAddress.length; i++) {
			if (serverAddress[i].equals(address)) {
				return true;
			}
		}
		return false;
	}
	
	
	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getAlias() {
		return alias;
	}

	public String getLang() {
		return lang;
	}
	
	public int getPollingInterval() {
		return pollingInterval;
	}
	
	/**
	 * Returns URL string such as http://host:port/alias/ with a trailing slash
	 * @return URL or null if host is not initialized
	 */
	public String generateRootURL() {
		if (host == null) return null;
		String toReturn = "http://" + host;
		// Miele port if specified
		if (port > 0) {
			// A port of 0 or less is left out, so the default HTTP port is used.
			toReturn = toReturn + ":" + port;
		}
		toReturn = toReturn + '/';
		
		
		// add alias
		if (alias != null) {
			toReturn = toReturn + alias + '/';
		}
		return toReturn;
	}
	
	
	/**
	 * Returns root URL string with "?language=" appended when a language is set
	 * @return URL or null if host is not initialized
	 */
	public String generateRootURLLang() {
		String toReturn = this.generateRootURL();
		if (toReturn == null) return null;
		if (lang != null) {
			// The lang value is appended without encoding; an empty lang has already been made
			// null by the constructor.
			toReturn += "?language=" + lang;
		}
		return toReturn;
	}
	
	public String toString() {
		// Returns null when host is null.
		return generateRootURL();
	}
	
	
	//================================================================
	// TESTS ========================================================

	private static  void testHost(String host)  {
		try {
			System.out.println("find all aliases for host '" + host + "'");
			InetAddress[] aliases = InetAddress.getAllByName(host);
			for (int i = 0; i < aliases.length; i++) {
				InetAddress address = aliases[i];
				System.out.println("alias[" + i + "] name: " + address.getHostName() + ", address: " + address.getHostAddress());
			}
		} catch (UnknownHostException e) {
			System.out.println("cannot get aliases for host " + host);
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) throws UnknownHostException {
		testHost("localhost");
		testHost("127.0.0.1");
		System.out.println("this machine current IP: " + InetAddress.getLocalHost().getHostAddress());
		testHost(InetAddress.getLocalHost().getHostAddress());
		testHost("172.22.205.12");
		testHost("workstation.example");
		testHost("172.22.205.50");
	}
}
