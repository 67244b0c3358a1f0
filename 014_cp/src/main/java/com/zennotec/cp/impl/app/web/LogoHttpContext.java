package com.zennotec.cp.impl.app.web;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.http.HttpContext;

/**
 * Serves the same logo file for every request name.
 */
public class LogoHttpContext implements HttpContext {

    /**
     * Return the MIME type of the resource. Only HTML resources are supported.
     *
     * @param name the name of the resource.
     * @return the MIME type or <tt>null</tt> if the type is unknown.
     */
    public String getMimeType(String name) {
        // Returns null for any other name, such as the .jpg logo, and leaves the type to the HTTP
        // service.
        if(name.endsWith(".html") || name.endsWith(".htm")) {
            return "text/html";
        }
        return null;
    }

    /**
     * Get the location of the logo image, whatever resource is requested.
     * @param str the name of the resource
     * @return the URL of the logo or null
     */
    public URL getResource(String str) {
        // Tries the storage root, with "storage" as the default, and falls back to a path relative
        // to the working directory. The fallback is returned even when that file does not exist
        // either.
        File file = new File(System.getProperty("mbs.storage.root", "storage")
                            +"/resources/images/web-logo.jpg");
        if(!file.exists()) {
            file = new File("../../../web-logo.jpg");
        }
        try {
            return file.toURL();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Handle the security.
     * @param req the request
     * @param res the response
     * @return always true
     * @throws java.io.IOException if an error occurs during checking security
     */
    public boolean handleSecurity(HttpServletRequest req,
                                  HttpServletResponse res) throws IOException {
        return true;
    }
}
