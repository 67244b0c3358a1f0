package com.zennotec.cp.impl.sys.mielegw;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.StringTokenizer;

/**
 * This is a replacement class for HttpURLConnection in the MieleGWConnection,
 * giving direct control over the TCP connection.
 * This class is thought only for quering for XML output. It makes a
 * connection on a property domain running on a port with
 * a path. It also supplies the query. All of these are supplied as
 * a URL object to the constructor.
 */

public class SimpleHttpConnection {
    
    private Socket socket;
    int code = -1;
    
    /**
     * Creates a connection to the http server having these <code>URL</code> parameters
     * @param url The URL of the host and path to connect to.
     *            PLEASE NOTE IT MUST BE PREFIXED WITH http:// 
     *            exactly like http://192.168.6.133:80/path/to/file
     * @param authorizationBase64 the security in <code>base64</code> encoding 
     *            which must be included in the Authorization header 
     */
    public SimpleHttpConnection(URL url, String authorizationBase64) throws IOException
    {
        String host = url.getHost();
        // URL.getPort() is -1 when the URL names no port, so HTTP's default 80 is used.
        int port = url.getPort() == -1 ? 80 : url.getPort();
        
        socket = new Socket();
        // Both connect and every read time out after 10 seconds; a read timeout surfaces as an
        // IOException from the constructor.
        socket.connect(new InetSocketAddress(host, port), 10000);
        socket.setSoTimeout(10000);
        
        OutputStream os = socket.getOutputStream();
        // Uses the platform default charset, so non-ASCII in path or auth is encoded per platform.
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(os));

        // HTTP/1.0 makes the server close the connection after the body, so the caller can read
        // the stream until end of file.
        writer.println("GET " + url.getPath() + (url.getQuery() != null ? "?" + url.getQuery() : "") + " HTTP/1.0");

        // The port is always written, even when it is the default 80.
        writer.println("Host: "+url.getHost()+":"+port);

        if (authorizationBase64 != null)
        {
            writer.println("Authorization: Basic " + authorizationBase64);
        }

        writer.println("");
        writer.flush();
        
        // we have read only the 1st line (because it gives us the responce code)
        // we should continue by reading the rest of headers. Though.
        String header = readLine().trim();    // the HTTP header in trimmed version
        
        code = readResponseCode(header);
        
        // Stops at the blank line ending the headers; the input stream is then positioned at the
        // body. The blank line itself is also passed to foundResponseHeader.
        while (header != null && header.length() != 0)
        {
            // At end of stream readLine returns "", which also ends the loop, so a truncated
            // response cannot spin here.
            header = readLine().trim();
            foundResponseHeader(header);
        }
    }


    /**
     * Creates a connection to the http server having these <code>URL</code> parameters
     * @param url The URL of the host which to connect to.
     *            PLEASE NOTE IT MUST BE PREFIXED WITH http:// 
     *            exactly like http://192.168.6.133:80/path/to/file
     * @param requestParamsEncoded the params encoded (without the last '?') or null,
     *            which are written to the request body
     * @param authorizationBase64 the security in <code>base64</code> encoding if used 
     *            which must be included in the Authorization header
     * @param postData the data written to the request body, or null
     * @param mimeType if used must be like "application/x-www-form-urlencoded" or "text/xml" or whaterver
     */
    public SimpleHttpConnection(URL url, String requestParamsEncoded, String authorizationBase64, String postData, String mimeType) throws IOException
    {
        String host = url.getHost();
        int port = url.getPort() == -1 ? 80 : url.getPort();
        
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), 10000);
        socket.setSoTimeout(10000);
        
        OutputStream os = socket.getOutputStream();
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(os));

        writer.println("POST " + url.getPath() + (url.getQuery() != null ? "?" + url.getQuery() : "") + " HTTP/1.0");
        writer.println("Host: "+url.getHost()+":"+port);

        if (authorizationBase64 != null){
            writer.println("Authorization: Basic " + authorizationBase64);
        }
        
        // Counts the bytes of requestParamsEncoded and postData, each with the line break written
        // by println, in the same platform default charset the writer uses.
        String lineEnd = System.getProperty("line.separator");
        int contentLength = (requestParamsEncoded != null ? (requestParamsEncoded + lineEnd).getBytes().length : 0)
                + (postData != null ? (postData + lineEnd).getBytes().length : 0);
        writer.println("Content-Length: "+contentLength);
        // With a null mimeType this writes "Content-Type: null".
        writer.println("Content-Type: "+mimeType);

        writer.println("");

        if (requestParamsEncoded != null){
            writer.println(requestParamsEncoded);
        }
        
        if (postData != null){
            writer.println(postData);
        }

        writer.flush();
        
        // we have read only the 1st line (because it gives us the responce code)
        // we should continue by reading the rest of headers. Though.
        String header = readLine().trim();    // the HTTP header in trimmed version
        code = readResponseCode(header);
        
        while (header != null && header.length() != 0)
        {
            header = readLine().trim();
            foundResponseHeader(header);
        }
    }

    /**
     * override in subclases
     * @param header the HTTP response header param string
     */
    protected void foundResponseHeader(String header)
    {
    }
    
    /**
     * Returns the last response code. If -1 then there was error upon connecting.
     * @return response Code as read from the Http Header
     */
    public int getResponseCode()
    {
        return code;
    }
        
    /**
     * Returns the input stream for the socket. 
     * Read this stream to get the answer
     * 
     * @return the socket input stream.
     */
    public InputStream getInputStream() throws IOException
    {
            return socket.getInputStream();
    }
    
    private String readLine() throws IOException
    {
        StringBuffer buffer = new StringBuffer(50);
        int ch=-1;
        
        // Reads one byte at a time straight from the socket so no body bytes are consumed by
        // buffering before getInputStream is handed to the caller.
        while ((ch = getInputStream().read()) != -1) 
        {
            if(ch == '\r'){ //carriage return, we ignore it! read for a second time to ditch the new line as well.
                // Assumes CRLF endings: the byte after a CR is discarded whatever it is.
                ch = getInputStream().read();
                break;
            } else if (ch == '\n') { //newline - break out of loop to return the line.
                break; 
            }
            else {
                // Each byte is cast to a char, so header text is read as ISO-8859-1.
                buffer.append((char)ch);
            }
        }        

        return buffer.toString();
    }

    /**
     * Parses the response status code from the first line of the response.
     * @param line the string containing the first line of the response
     * @return response status code e.g. 200. -1 for problems parsing/unparsable.
     */
    private int readResponseCode(String line)
    {
        if (line != null)
        {
            try
            {
            	// For "HTTP/1.0 200 OK" the second token gives 200; a line with one token or a
            	// non-number ends in -1.
            	StringTokenizer sTok = new StringTokenizer(line, " ");
                // right now I dont bother about the HTTP ver...
                sTok.nextToken();
                return Integer.parseInt(sTok.nextToken());
            }
    
            catch (Exception ex)
            {
                System.out.println("[CameraHttpConnection] FAILED TO READ response code from line: "+line);
            }
        } else {
            System.out.println("[CameraHttpConnection] FAILED TO READ response code from line: "+line);
        }

        return -1;
    }

    /**
     * clean up method
     */
    public void disconnect() {
        try {
            // Closing the socket also closes the stream returned by getInputStream.
            socket.close();
        } catch (IOException e) {
            //ignore
        }
    }
    
    // performs a test
    public static void main(String s[])
    {
        try
        {
            URL url = new URL("http://localhost:80/system/console");

            SimpleHttpConnection conn = new SimpleHttpConnection(url, null);
            System.out.println("RESPONSE CODE: "+conn.getResponseCode());
            
            // now simply copy data
            InputStream in = conn.getInputStream();
            byte data[] = new byte[1024];
            int n;
            
            do
            {
                n = in.read(data);
                
                if (n != -1)
                    System.out.print(new String(data, 0, n));
            } while (n != -1);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
