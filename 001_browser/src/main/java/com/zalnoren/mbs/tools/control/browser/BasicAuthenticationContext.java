/*
 * Guards servlet and resource requests with HTTP Basic authentication checked through a
 * SimpleLogin service. handleSecurity lets a request through when security is off or the session
 * already holds an Authorization. Otherwise it decodes the Authorization header via getAuthData,
 * logs in, and stores the result on both the session and the request. Any failure answers 401 with
 * the realm challenge. setSimpleLogin must be called before a login can succeed; until then each
 * unauthenticated request is refused.
 */
package com.zalnoren.mbs.tools.control.browser;

import com.zalnoren.mbs.services.useradmin.SimpleLogin;
import com.zalnoren.util.encode.Base64;

import java.io.IOException;
import java.net.URL;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.osgi.service.http.HttpContext;
import org.osgi.service.useradmin.Authorization;

public class BasicAuthenticationContext implements HttpContext
{
	private SimpleLogin simpleLogin;
	
	/**
	 * Sent verbatim as the WWW-Authenticate header on a 401; setRealm replaces the whole string,
	 * so a new value must carry the "Basic realm=" prefix itself.
	 */
	private String realm = "Basic realm=\"mBedded Server\"";
	
	/**
	 * getResource resolves names through this Class, so relative names are looked up next to that
	 * class.
	 */
	private Class			loader;
	private boolean			securityEnabled = true;
				
	public BasicAuthenticationContext (Class clLoader) {
		this.loader = clLoader;
	}
	
	public boolean handleSecurity(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		
		if (!securityEnabled) {
			return true;
		}
		
		HttpSession session = request.getSession();
		// Any Authorization under this key means an earlier request in the same session already
		// logged in, so the header is not checked again.
		Object tmp = session.getAttribute("org.osgi.service.useradmin.authorization");
		if (tmp instanceof Authorization) {
			return true;
		}
		
		String header = null;
		// A header that cannot be decoded is treated like a missing one and ends in the 401
		// challenge.
		try {
			header = getAuthData(request);
		} catch(Exception e) {
			// EMPTY
		}
		
		if ((simpleLogin!=null) && (header!=null)) {
				
			// Decoded credentials have the form user:password; splitting at the first colon keeps
			// later colons in the password, e.g. "bob:a:b" gives user "bob" and password "a:b".
			int index = header.indexOf(':');
			String username = null, password = null;
			
			if (index!=-1) {
				username = header.substring(0,index);
				password = header.substring(index+1);
			}
			
			// Any exception from login counts as a rejection and falls through to the 401
			// response.
			try {
				com.zalnoren.mbs.services.useradmin.Authorization auth = 
					simpleLogin.login(username, password);
				
				// use HttpSession to hold user information
				session = request.getSession(true);
				
				// add useradmin.Authorization object to the session as an attribute
				session.setAttribute(HttpContext.AUTHORIZATION, auth);
				// add the user as an attribute (for Authentication info)
				session.setAttribute(HttpContext.REMOTE_USER, username);
				
				// set the authentication type of the request
				request.setAttribute(HttpContext.AUTHENTICATION_TYPE, "Basic");
				// add useradmin.Authorization object to the request as an attribute
				request.setAttribute(HttpContext.AUTHORIZATION, auth);
				// add the user as an attribute (for Authentication info)
				request.setAttribute(HttpContext.REMOTE_USER, username);
					
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}	

		response.setHeader("WWW-Authenticate",realm);
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		response.setContentLength(0);
		response.flushBuffer();

		return false;
	}

	public URL getResource(String res) {
		return loader.getResource(res);
	}
	
	public String getMimeType(String type) {
		return null;
	}

	public void setRealm(String realm) {
		this.realm = realm;
	}

	public void setSimpleLogin(SimpleLogin simpleLogin) {
		this.simpleLogin = simpleLogin;
	}

	/**
	 * Returns the Base64-decoded text after the first "Basic " in the Authorization header, or
	 * null when the header is absent or nothing follows the scheme; a header of exactly "Basic "
	 * gives null because bIndex+6 equals its length.
	 */
	public static final String getAuthData(HttpServletRequest request) throws Exception {
		// reteriving Authorization header
		String authorizationHeader = request.getHeader("Authorization");
		String result = null;
		if (authorizationHeader!=null) {
			int bIndex = authorizationHeader.indexOf("Basic ");
			if ((bIndex!=-1)&&(bIndex+6<authorizationHeader.length())) {
				// reteriving base64 encoded info
				byte[] bs = authorizationHeader.substring(bIndex+6).
								getBytes();
				// decoding base64
				result = new String(Base64.decode(bs));
			}
		}
		
		return result;
	}

	public boolean isSecurityEnabled() {
		return securityEnabled;
	}

	public void setSecurityEnabled(boolean securityEnabled) {
		this.securityEnabled = securityEnabled;
	}
}
