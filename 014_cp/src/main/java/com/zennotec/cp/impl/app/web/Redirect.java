/*
 * Sends the same HTML page, read once from the class path, in answer to every request.
 */
package com.zennotec.cp.impl.app.web;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

public class Redirect extends HttpServlet {

    private String output = null;

    public Redirect() {
        // The page is loaded once, at construction. If the resource is missing, the stream is null
        // and every response body is empty.
        output = loadString(getClass().getResourceAsStream("/resources/redirect.html"));
    }

    public void service(ServletRequest request, ServletResponse response)
            throws ServletException, IOException {

        ServletOutputStream out = response.getOutputStream();
        out.print(output);
        out.flush();

    }

    /*
     * Load string from InputStream
     */
    public static final String loadString(InputStream is){
        StringBuffer sb = new StringBuffer();
        if(is != null){
            byte buf[] = new byte[4096];
            int len;
            try {
                do{
                    len = is.read(buf);
                    // Each chunk is decoded on its own with the platform default charset. A
                    // 5000-byte page takes reads of 4096 and 904 bytes before -1 ends the loop.
                    if(len != -1) sb.append(new String(buf, 0, len));
                }while(len != -1);
                is.close();
            } catch (IOException exception) {}
        }
        return sb.toString();
    }
}
