/*
 * Handles device identity and certificate pairing for the mobile app. The constructor loads the
 * server key pair and certificate from the JSSE keystore. Callers can then decode and verify a
 * client's Base64 PKCS#10 request, issue an X.509 v1 client certificate signed with the server key
 * whose CN carries the device id plus the gateway id, and return it Base64-encoded. Later requests
 * take their device id from that certificate on secure connections, from the MPRM header when
 * unsecured clients are disallowed, or else from an HTTP session bound to the device id.
 */
package com.zennotec.cp.impl.app.mobile;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.security.auth.x500.X500Principal;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.X509V1CertificateGenerator;

public class SecurityHandler {

	private static final int LOG_LEVEL = 8;
	
	/**
	 * Read with Boolean.getBoolean, so unsecured clients are allowed only when this system
	 * property equals true, ignoring case; unset or any other value means not allowed.
	 */
	private final static String ALLOW_UNSECURED_CLIENTS_KEY = "bje.cp.mobile.allow.unsecure";

	/**
	 * When this system property is true, dump also prints security details to standard output.
	 */
	private final static String SECURITY_DEBUG_KEY = "bje.cp.mobile.security.debug";
	
	/**
	 * Both stay null until loadServerCredentials finds a private key under the configured alias;
	 * certificate generation needs them.
	 */
	private KeyPair serverPair = null;	
	private X509Certificate serverCertificate = null;

	private MobileApplicationImpl mobileApp;

	public SecurityHandler(MobileApplicationImpl mobileApp) {
		this.mobileApp = mobileApp;

		// Failures are logged and swallowed, so the handler is still built, with null server
		// credentials.
		try {
			loadServerCredentials();
		}
		catch (Exception e) {
			error("Failed loading server credentials.", e);
			e.printStackTrace();
		}
	}

	public void close() {
		this.mobileApp = null;
	}

	public boolean isUnsecureClientsAllowed() {
		return Boolean.getBoolean(ALLOW_UNSECURED_CLIENTS_KEY);
	}
	
	/**
	 * Drops any existing session first, so the device does not keep the previous session's
	 * attributes. A fresh session bound to the device id is created only when unsecured clients
	 * are allowed; otherwise the request is left with no session.
	 */
	public void pairRequest(String deviceId, HttpServletRequest request) throws Exception {

	    // invalidate current session if any
        HttpSession session = request.getSession(false);
        if (session != null) {
        	// invalidate throws IllegalStateException on a session that is already invalidated;
        	// that and any other failure are ignored, since the aim is only to end the session.
        	try {
        		session.invalidate();
                
        	}
        	catch(Exception e) {
        		// ignore
        	}
        }
        
        if (isUnsecureClientsAllowed()) {
        	// create new session
            handleHttpSession(deviceId, request);            
        }
    }

	public PKCS10CertificationRequest decodePKCS10CertificationRequest(String pkcs10RequestBase64) throws Exception {
		if (Logger.isDebugOn(LOG_LEVEL)) {
			debug("Decode PKCS10CertificationRequest: " + pkcs10RequestBase64);
		}
		
		// Null or empty input returns null instead of throwing, so callers must check for a
		// missing request.
		if (pkcs10RequestBase64 == null || pkcs10RequestBase64.length() == 0) {
			return null;
		}
		
		byte[] pkcs10RequestBytes = Base64.decode(pkcs10RequestBase64.getBytes());
		PKCS10CertificationRequest pkcs10Request = new PKCS10CertificationRequest(pkcs10RequestBytes);
		
		// verify request 
		if (!pkcs10Request.verify()) {
			// Reached when the signature does not match the public key carried in the request, so
			// the sender has not proven it holds the matching private key.
			throw new Exception("Invalid signature in PKCS10CertificationRequest");
		}
		
		return pkcs10Request;
	}

	public X509Certificate generateClientCertificate(PKCS10CertificationRequest pkcs10Request) throws Exception {
		
		if (Logger.isDebugOn(LOG_LEVEL)) {
			debug("Generate client certicate...");
		}
		
		// Uses the credentials loaded at construction; if loading failed they are null and
		// generation fails.
		X509Certificate clientCertificate = generateClientCertificate(serverPair, serverCertificate, pkcs10Request);

		if (Logger.isDebugOn(LOG_LEVEL)) {
			debug("Generated client certicate: " + clientCertificate);
		}
		
		return clientCertificate;
	}

	public String encodeClientCertificate(X509Certificate clientCertificate) throws Exception {
		
		if (Logger.isDebugOn(LOG_LEVEL)) {
			debug("Encode client certicate...");
		}
		
		// getEncoded gives the certificate's DER form, which is then Base64-encoded as text.
		byte[] clientCertificateBytes = clientCertificate.getEncoded();
		String clientCertificateBase64 = new String(Base64.encode(clientCertificateBytes));
		
		if (Logger.isDebugOn(LOG_LEVEL)) {
			debug("Encoded client certificate: " + clientCertificateBase64);
		}
		
		return clientCertificateBase64;
	}

	public String getDeviceIdTrustedRequest(HttpServletRequest request, X509Certificate clientCertificate) throws Exception {

		boolean isSecure = request.isSecure();

		// Three sources, tried in order. A secure connection trusts only the client certificate
		// and returns null when none was presented. An unsecured request, when unsecured clients
		// are disallowed, is resolved by the mobile application from the MPRM header. Otherwise
		// the device id stored in the session is used.
		if (isSecure) {
			// secured request: deviceId from the client certificate
            if (clientCertificate == null) {
            	return null;
            }
			
			return getDeviceIdFromClientCertificate(clientCertificate);			
		}
		else if (!isUnsecureClientsAllowed()) {
		    // unsecured clients not allowed: deviceId from the MPRM header
			return mobileApp.getDeviceIdTrustedRequestFromMPRMHeader(request);
		}
		else {
			// unsecured request: deviceId from the session
			return getDeviceIdFromSession(request);
		}
	}

	/**
	 * Synchronized on this handler so concurrent pairings do not interleave session setup. A new
	 * session gets a 60-second inactivity timeout when unsecured clients are disallowed, or else
	 * -1, which under the Servlet API means it never times out. It is then bound to the device id
	 * and a new SessionTracker.
	 */
	protected synchronized void handleHttpSession(String deviceId, HttpServletRequest request) throws Exception {

		// get or create session
		HttpSession session = request.getSession(true);
			
		if (session.isNew()) {
			
			if (Logger.isDebugOn(LOG_LEVEL)) {
				debug("NEW session: " + session.getId() + " deviceId: " + deviceId);
			}
			
			if (!isUnsecureClientsAllowed()) {
				session.setMaxInactiveInterval(60);	// 60 seconds
			}
			else {
				if (Logger.isDebugOn(LOG_LEVEL)) {
					debug("Unsecured allowed. Set no session inactive interval.");
				}
				
				// set unlimited session timeout
				session.setMaxInactiveInterval(-1);	
			}
			
			// explicitly save deviceId in session
				
			session.setAttribute("DEVICEID", deviceId);			
			session.setAttribute("SESSION_TRACKER", new SessionTracker(deviceId, mobileApp));
		}
		else {
			// session attributes already exist
			String sessionDeviceId = (String) session.getAttribute("DEVICEID");
			// deviceId must be non-null here. When an existing session arrives with a different
			// device id, the cached per-device attributes are removed and a new tracker replaces
			// the old one; with the same id nothing changes.
			if (!deviceId.equals(sessionDeviceId)) {
					
				if (Logger.isDebugOn(LOG_LEVEL)) {
					debug("Update session: " + session.getId() + " deviceId: " + deviceId);
				}
				
				if (!isUnsecureClientsAllowed()) {
					session.setMaxInactiveInterval(60);	// 60 seconds
				}
				else {
					if (Logger.isDebugOn(LOG_LEVEL)) {
						debug("Unsecured allowed. Set no session inactive interval.");
					}
					
					// set unlimited session timeout
					session.setMaxInactiveInterval(-1);	
				}
				
				// new deviceId then remove the config instance and get another one instance associated to the new deviceId
                
				session.removeAttribute("ALL_CONFIGURABLES");
				session.removeAttribute("GA_LIST");
				session.removeAttribute("EVENT_MANAGER");
				session.removeAttribute("EVENT_MANAGER");
				session.removeAttribute("SESSION_TRACKER");

				// explicitly save deviceId in session
				session.setAttribute("DEVICEID", deviceId);			
				session.setAttribute("SESSION_TRACKER", new SessionTracker(deviceId, mobileApp));
			}
		}
	}

	public X509Certificate getClientCertificate(HttpServletRequest request) {

		if (Logger.isDebugOn(LOG_LEVEL)) {
			debug("Get client certifcate from http request...");
		}
		
		// Standard servlet attribute holding the client's certificate chain on a TLS request; the
		// first element is the client's own certificate.
		X509Certificate[] certs = (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");
		if (certs != null && certs.length > 0) {
			X509Certificate clientCertificate = certs[0];

			if (Logger.isDebugOn(LOG_LEVEL)) {
				debug("Found client certificate in http request: " + clientCertificate);
			}
			
			return clientCertificate;
		}

		if (Logger.isDebugOn(LOG_LEVEL)) {
			debug("Not found client certificate in request");
		}
		
		return null;
	}

	/**
	 * Uses the standard JSSE keystore system properties, and the alias defaults to bje. If the
	 * entry is missing or is not a private key, the fields stay null and only a not-loaded message
	 * is logged.
	 */
	private void loadServerCredentials() throws Exception {
		String keystoreFile = System.getProperty("javax.net.ssl.keyStore");
		String password = System.getProperty("javax.net.ssl.keyStorePassword");
		String alias = System.getProperty("bje.mobile.cert.alias", "bje");
        
		info("Loading server certifcate from keystore: " + keystoreFile);
	    
		// The stream is closed in finally even when load fails on a wrong password or a corrupt
		// file.
		FileInputStream is = new FileInputStream(keystoreFile);
		KeyStore keystore =  KeyStore.getInstance(KeyStore.getDefaultType());
		try {
			keystore.load(is, password.toCharArray());
		}
		finally {
			is.close();
		}

		// The keystore password doubles as the key password.
		Key key = keystore.getKey(alias, password.toCharArray());

		if (key instanceof PrivateKey) {
			// Get certificate of public key
			serverCertificate = (X509Certificate) keystore.getCertificate(alias);

			// Build server key pair
			serverPair = new KeyPair(serverCertificate.getPublicKey(), (PrivateKey) key);
		}

		if (serverCertificate != null) {
			info("LOADED SERVER CERTIFICATE:\r\n" + serverCertificate);
			dump("SERVER CERTIFICATE:\r\n" + serverCertificate);
		}
		else {
			info("NOT LOADED SERVER CERTIFICATE");
			dump("NOT LOADED SERVER CERTIFICATE");
		}
	}

	/**
	 * Alternative loader that takes the key pair from a named KeyManagerFactory provider instead
	 * of a keystore file. It uses the first X509KeyManager returned, picks an RSA server alias,
	 * and takes the first certificate of that alias's chain with its private key.
	 */
	private void loadServerCredentials0() throws Exception {
		
		if (Logger.isDebugOn(LOG_LEVEL)) {
			debug("Loading server certifcate...");
		}
		
	    KeyManagerFactory keyManagerFactory = null;
	    X509KeyManager keyManager = null;
	    
	    String defaultAlg = "ZalnorenX509";
	    String provider = "Zalnoren Key/Trust Manager";
	    String serverKeyType = "RSA";

	    dump("Get KeyManagerFactory(" + defaultAlg + "," + provider + ")");
	    keyManagerFactory = KeyManagerFactory.getInstance(defaultAlg, provider);
	    // A null key store and password leave the choice of key material to the provider.
	    keyManagerFactory.init(null, null);
	    
		KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
		if (keyManagers != null) {
			
			dump("KeyManagers length: " + keyManagers.length);
			
			for (int i=0; i<keyManagers.length; i++) {
				
				dump("KeyManager[" + i + "] " + keyManagers[i].getClass().getName());
				
				if (keyManagers[i] instanceof X509KeyManager) {
					dump("Found X509KeyManager");
					
					keyManager = (X509KeyManager) keyManagers[i];
					break;
				}
			}
		}
		else {
			dump("Not found KeyManagers");
		}

	    if (keyManager != null) {
	    	// get server alias
		    String alias = keyManager.chooseServerAlias(serverKeyType, null, null);
    		dump("Server KeyType: '" + serverKeyType + "' Server alias: '" + alias + "'");	    	

	        X509Certificate[] certs = keyManager.getCertificateChain(alias);
	        if (certs != null && certs.length > 0) {
	    		dump("CertificateChain length for alias '" + alias + "' : " + certs.length);
	    		
	    		// get server certificate
	    		serverCertificate = certs[0];

	    		// Build server key pair
	    		serverPair = new KeyPair(serverCertificate.getPublicKey(), keyManager.getPrivateKey(alias));
	        }
	        else {
	    		dump("Missing CertificateChain for Server alias '" + alias + "'");	    			    	
	        }
	    }

		if (serverCertificate != null) {
			info("LOADED SERVER CERTIFICATE:\r\n" + serverCertificate);
			dump("SERVER CERTIFICATE:\r\n" + serverCertificate);
		}
		else {
			info("NOT LOADED SERVER CERTIFICATE");
			dump("NOT LOADED SERVER CERTIFICATE");
		}
	}
	
	/**
	 * Generates X509V1 certificate based on serverPair and ServerCertificate
	 */
	private X509Certificate generateClientCertificate(KeyPair serverPair, X509Certificate serverCert, PKCS10CertificationRequest pkcs10Request) throws Exception {

        // The serial number is the current time in milliseconds, and validity runs from now to 60
        // years ahead. The issuer is the server certificate's subject and the public key comes
        // from the request. The certificate is signed with SHA1WithRSA using the server private
        // key through the BC provider.
        BigInteger serialNumber = BigInteger.valueOf(System.currentTimeMillis());

        Calendar beginCalendar = Calendar.getInstance();
        Date validityBeginDate = beginCalendar.getTime();

        Calendar endCalendar = Calendar.getInstance();
        endCalendar.add(Calendar.YEAR, 60); // number of year to add
        Date validityEndDate = endCalendar.getTime();

		// parse the Request Subject 
		X500Name subject = pkcs10Request.getCertificationRequestInfo().getSubject();
		String newSubject = generateCertificateX509Name(pkcs10Request);
		
		// transform into cert
        X509V1CertificateGenerator certGen = new X509V1CertificateGenerator();
        certGen.setSerialNumber(serialNumber);
        certGen.setIssuerDN(serverCert.getSubjectX500Principal());
        // E.g. request CN dev42 with gateway id gw1 gives subject CN=dev42\;gw1, whose CN value is
        // dev42;gw1 because the backslash escapes the semicolon.
        certGen.setSubjectDN(new X500Principal("CN=" + newSubject));
        certGen.setNotBefore(validityBeginDate);
        certGen.setNotAfter(validityEndDate);
        certGen.setPublicKey(pkcs10Request.getPublicKey());
        certGen.setSignatureAlgorithm("SHA1WithRSA"); 

        return certGen.generate(serverPair.getPrivate(), "BC");
	}

	/**
	 * Builds the subject CN value from the request's first CN, an escaped semicolon and the
	 * gateway id; a request without a CN is rejected with an exception.
	 */
	private String generateCertificateX509Name(PKCS10CertificationRequest pkcs10Request) throws Exception {
		
		// parse the Request Subject 
		X500Name subject = pkcs10Request.getCertificationRequestInfo().getSubject();
		
	    // find the CN
		String CN = getCN(subject);
	    
	    if (CN == null) {
	    	throw new Exception("Missing CN in PKCS10CertificationRequest");
	    }
	    
	    // append to CN separator
	    String gatewayId = mobileApp.getGatewayID();
	    return CN + "\\;" + gatewayId;
	}

	/**
	 * Takes the first CN RDN and its first attribute value as a string; returns null when the name
	 * has no CN.
	 */
	private String getCN(X500Name subject) {

	    String CN = null;
	    RDN[] cnRDNs = subject.getRDNs(BCStyle.CN);
	    RDN currentCertificateSubjectCN = cnRDNs.length > 0 ? cnRDNs[0] : null;
	    if (currentCertificateSubjectCN != null) {
	    	CN = IETFUtils.valueToString(currentCertificateSubjectCN.getFirst().getValue());
	    }

	    return CN;
	}

	/**
	 * Unlike the client-certificate path, the device id here is the request's raw CN with no
	 * gateway suffix; a null request or a missing CN gives null.
	 */
	public String getDeviceIdFromPKCS10Request(PKCS10CertificationRequest pkcs10Request) throws Exception {
				
		if (pkcs10Request == null) {
			return null;
		}
				
		// parse the Request Subject 
		X500Name subject = pkcs10Request.getCertificationRequestInfo().getSubject();

		// find the CN
		String CN = getCN(subject);

		if (CN == null) {
			error("Missing X509Name.CN in PKCS10CertificationRequest.", null);
			return null;
		}

		String deviceId = CN;

		if (Logger.isDebugOn(LOG_LEVEL)) {
			debug("Got deviceId from PKCS10CertificationRequest. deviceId: " + deviceId);
		}				
		
		return deviceId;
	}

    /**
     * Reads the first CN of the certificate subject and passes it to
     * mobileApp.parseDeviceIdFromMPRMHeader to get the device id; returns null when the subject
     * has no CN.
     */
    @SuppressWarnings("unchecked")
    private String getDeviceIdFromClientCertificate(X509Certificate clientCertificate) throws Exception {
    	
    	X509Principal principal = PrincipalUtil.getSubjectX509Principal(clientCertificate);
    	Vector values = principal.getValues(X509Name.CN);
    	
		if (values == null || values.size() == 0) {
			
			if (Logger.isDebugOn(LOG_LEVEL)) {
				debug("Missing X509Name.CN in client certificate");
			}
			
			return null;
		}
		
		String value = String.valueOf(values.get(0));
		String deviceId = mobileApp.parseDeviceIdFromMPRMHeader(value);
		
		if (Logger.isDebugOn(LOG_LEVEL)) {
			debug("Got deviceId from client certificate. deviceId: " + deviceId);
		}
		
		return deviceId;
    }
    
    /**
     * True only when the certificate's first CN contains a semicolon, as the CN-plus-gateway-id
     * form issued by generateClientCertificate does; a null certificate or a subject without a CN
     * gives false.
     */
    @SuppressWarnings("unchecked")
    protected boolean isCloudRequestAllowed(X509Certificate clientCertificate) throws Exception {
    	
    	if (clientCertificate == null) {
    		return false;
    	}
    	
    	X509Principal principal = PrincipalUtil.getSubjectX509Principal(clientCertificate);
    	Vector values = principal.getValues(X509Name.CN);
    	
		if (values == null || values.size() == 0) {
			return false;
		}
		
		String deviceId = String.valueOf(values.get(0));
		
		int index = deviceId.indexOf(";");
		
		return (index != -1);
    }
    
    /**
     * Never creates a session; returns null when there is none or when it has no DEVICEID
     * attribute.
     */
    public String getDeviceIdFromSession(HttpServletRequest request) throws Exception {

		HttpSession session = request.getSession(false);
    	if (session == null) {
    		
			if (Logger.isDebugOn(LOG_LEVEL)) {
				debug("No session");
			}
    		
    		return null;
    	}
    	
    	String deviceId = (String) session.getAttribute("DEVICEID");
    	
		if (Logger.isDebugOn(LOG_LEVEL)) {
			debug("Get deviceId from session: " + session.getId() + " deviceId: " + deviceId);
		}
		
    	return deviceId;
    }

    /**
     * Writes to standard output, regardless of the Logger level, only when the security debug
     * property is true.
     */
    private void dump(String msg) {
		if (Boolean.getBoolean(SECURITY_DEBUG_KEY)) {
			System.out.println("[SecurityHandler] " + msg);
		}
    }
    
    private boolean isDebugOn() {
		return Logger.isDebugOn(LOG_LEVEL);
	}

	/**
	 * Logging helpers bound to level 8 of the shared Logger.
	 */
	private void debug(String msg) {
		Logger.debug(LOG_LEVEL, msg);
	}

	private void error(String msg, Exception e) {
		Logger.error(LOG_LEVEL, msg, e);
	}

	private void info(String msg) {
		Logger.info(LOG_LEVEL, msg);
	}
}
