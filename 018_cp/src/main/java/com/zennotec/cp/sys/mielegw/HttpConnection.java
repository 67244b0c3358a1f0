package com.zennotec.cp.sys.mielegw;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Abstraction of the HTTP connection
 */

public interface HttpConnection {
	
	/**
	 * "GET" the URL and return an input stream
	 * @param url URL to GET
	 * @return <code>InputStream</code>
	 * @throws IOException if the request fails
	 */
	InputStream openInputStream(URL url) throws IOException;

}
