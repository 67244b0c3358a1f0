/*
 * Speaks HTTP/1.1 over a plain socket. Each constructor builds a GET or POST request by hand,
 * connects and sends it with a 10-second timeout, then reads the status line and headers, so that
 * getInputStream starts at the response body. All I/O happens in the constructors; afterwards
 * callers use getResponseCode, getInputStream and disconnect, which closes the socket. Subclasses
 * see the headers through foundResponseHeader.
 */
package com.zennotec.cp.sys.ncc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.StringTokenizer;

public class CameraHttpConnection {

	public static final String NEW_LINE = "\r\n";
	int timeout = 10*1000;
	private Socket s;
	/**
	 * Stays -1 when the status line cannot be parsed.
	 */
	int code = -1;
	
	public CameraHttpConnection(URL url, String authorizationBase64) throws IOException {
		String host = url.getHost();
		int port = (url.getPort() == -1) ? 80 : url.getPort();
		String query = url.getPath() + ((url.getQuery() != null) ? "?" + url.getQuery() : "");
		StringBuffer sb = new StringBuffer();
		sb.append("GET ").append(query).append(" HTTP/1.1").append(NEW_LINE);
		// The GET Host header carries the port; the POST one carries only the host name.
		sb.append("HOST: ").append(host).append(":").append(port).append(NEW_LINE);
		if (authorizationBase64 != null) {
			sb.append("Authorization: Basic ").append(authorizationBase64).append(NEW_LINE);
		}
		sb.append("Accept: */*").append(NEW_LINE);
		sb.append(NEW_LINE);

		// connect
		s = new Socket();
		s.connect(new InetSocketAddress(host, port), timeout);
		s.setSoTimeout(timeout);
		// send get to server
		OutputStream os = s.getOutputStream();
		os.write(sb.toString().getBytes());
		os.flush();
		
		// read response
		String header = readLine().trim();
		code = readResponseCode(header);
		while (header != null && header.length() != 0) {
			header = readLine().trim();
			foundResponseHeader(header);
		}
	}

	/**
	 * Posts the data and reads the response headers.
	 */
	public CameraHttpConnection(URL url, String requestParamsEncoded, String authorizationBase64, String postData, String mimeType) throws Exception {
		// Create the Post String
		String host = url.getHost();
		int port = (url.getPort() == -1) ? 80 : url.getPort();
		
		StringBuffer sb = new StringBuffer();
		// Only the path goes into the request line; a query part of url is not sent.
		sb.append("POST ").append(url.getPath()).append(" HTTP/1.1").append(NEW_LINE);
		sb.append("HOST: ").append(host).append(NEW_LINE);
		sb.append("Accept: */*").append(NEW_LINE);
		sb.append("Content-Type: ").append(mimeType).append(NEW_LINE);
		// Content-Length counts the bytes of the data in the platform charset, the same charset
		// getBytes uses when the request is sent.
		sb.append("Content-Length: ").append(postData.getBytes().length).append(NEW_LINE);
		if (authorizationBase64 != null) {
			sb.append("Authorization: Basic ").append(authorizationBase64).append(NEW_LINE);
		}
		sb.append(NEW_LINE);
		// The body follows the blank line directly, so headers and data go out in one write.
		sb.append(postData);
		
		// connect
		s = new Socket();
		s.connect(new InetSocketAddress(host, port), timeout);
		s.setSoTimeout(timeout);
		// send post to server
		OutputStream os = s.getOutputStream();
		os.write(sb.toString().getBytes());
		os.flush();
		
		// read response
		String header = readLine().trim();
		code = readResponseCode(header);
		while (header != null && header.length() != 0) {
			header = readLine().trim();
			foundResponseHeader(header);
		}
	}
	
	protected void foundResponseHeader(String header) {
	}

	public int getResponseCode() {
		return code;
	}

	public InputStream getInputStream() throws IOException {
		return s.getInputStream();
	}

	private String readLine() throws IOException {
		StringBuffer sb = new StringBuffer(50);
		int ch = -1;
		while ((ch = getInputStream().read()) != -1) {
			// A carriage return ends the line, and the next byte is read and dropped as the line
			// feed of CRLF; a lone line feed also ends the line. Each byte becomes the char with
			// the same code.
			if (ch == (int) '\r') {
				ch = getInputStream().read();
				break;
			}
			if (ch == (int) '\n') {
				break;
			}
			sb.append((char) ch);
		}

		return sb.toString(); // returns an empty string if nothing is read
	}

	private int readResponseCode(String line) {
		if (line != null) {
			try {
				StringTokenizer sTok = new StringTokenizer(line, " ");
				sTok.nextToken(); // HTTP/1.1 part
				// The second space-separated token is the code, so "HTTP/1.1 401 Unauthorized"
				// gives 401; a line with fewer tokens or a non-number gives -1.
				return Integer.parseInt(sTok.nextToken());
			} catch (Exception ex) {
				System.out.println("[CameraHttpConnection] FAILED TO READ response code from line: " + line);
				return -1;
			}
		} else {
			System.out.println("[CameraHttpConnection] FAILED TO READ response code from line: " + line);
			return -1;
		}
	}
	
	public void disconnect() {
		try {
			// Close errors are ignored; the socket's input stream is closed along with it.
			s.close();
		} catch (IOException e) {
		}
	}

// -------------TEST METHODS ----------------
	
	public static void main(String[] args) {
		try {
			String autoBasic = null;
			URL url = new URL("http://203.0.113.10/snapshot.cgi?user=USER&pwd=PASSWORD");
			CameraHttpConnection conn = new CameraHttpConnection(url, autoBasic);
			System.out.println("RESPONSE CODE: "+conn.getResponseCode());
			int count;
			int BUFFER_SIZE = 4096;
			byte data[] = new byte[BUFFER_SIZE];
			long t1 = System.currentTimeMillis();
			count = 0;
			BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
			ByteArrayOutputStream cacheOut = new ByteArrayOutputStream();
			BufferedOutputStream dest = new BufferedOutputStream(cacheOut, BUFFER_SIZE);
			// Copies the body into memory chunk by chunk until the stream ends, printing each
			// chunk size and then the total time.
			while ((count = in.read(data, 0, BUFFER_SIZE)) != -1) {
				System.out.println(count);
				dest.write(data, 0, count);
			}
			dest.flush();
			dest.close();
			long t2 = System.currentTimeMillis();
			System.out.println("############# READ: " + (t2 - t1) + " mils");
			cacheOut.toByteArray();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
}
