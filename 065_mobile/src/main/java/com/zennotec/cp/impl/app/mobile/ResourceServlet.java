/*
 * Serves user image files over HTTP for the mobile app. GET and POST both go through one
 * dispatcher that reads the action parameter and, for the user action, streams the named file from
 * the images folder. Missing or unknown parameters get 400, an unknown file 404, an unsupported
 * extension 400, and any exception while sending 500.
 */
package com.zennotec.cp.impl.app.mobile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;

public class ResourceServlet extends HttpServlet {

	public static final String SERVLET_ALIAS = "/bjemc";

	private static final int LOG_LEVEL = 7;
	
    private static final long serialVersionUID = 12121L;

	private static final String ACTION_PARAM = "a";
	
    private static final String GET_USER_IMAGE_ACTION = "user";

    private static final String USER_IMAGE_PARAM = "image";
    
    private BundleContext bc = null;
    
    public ResourceServlet(BundleContext bc) {
        this.bc = bc;
    }
    
    protected void cleanup() {
        this.bc = null;
    }
    
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doProccess(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doProccess(request, response);
    }

    protected void doProccess(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // Must run before the first getParameter call, since the container decodes request
        // parameters with the encoding in effect at that point.
        request.setCharacterEncoding("UTF-8");
        
        String action = request.getParameter(ACTION_PARAM);

        if (isDebugOn()) {
            debug("New request." + " host: " + request.getRemoteAddr() + " method: " + request.getMethod()
                + " action: " + action);
        }

        // A missing action, a missing image name and any action other than user all end in 400.
        if (action == null) {
            if (isDebugOn()) {
                debug("Missing '" + ACTION_PARAM + "' request param");
            }
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        }

        else if (action.equals(GET_USER_IMAGE_ACTION)) {

            String imageFileName = request.getParameter(USER_IMAGE_PARAM);
            if (imageFileName != null) {
                // Any exception while locating or streaming the file is logged and answered with
                // 500.
                try {
                    sendUserImage(request, response, imageFileName);
                } catch (Exception e) {
                    error("ERROR! Reason: " + e.getMessage(), e);
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            } else {
                if (isDebugOn()) {
                    debug("Missing '" + USER_IMAGE_PARAM + "' request param");
                }
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            }
        } else {
            if (isDebugOn()) {
                debug("Unknown action request '" + action + "'");
            }
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        }
    }

    private void sendUserImage(HttpServletRequest request, HttpServletResponse response, String fileName) throws Exception {

        if (isDebugOn()) {
            debug("Image request from " + request.getRemoteHost() + " File: " + fileName);
        }

        // The existence and path check comes first, so a name that is missing, escapes the folder
        // or cannot be canonicalised answers 404 even when its extension is unsupported.
        File file = getUserImageFile(fileName);
        if (file == null) {
            error("User image not found: '" + fileName + "'", null);
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        String mimeType = getMimeType(fileName);
        if (mimeType == null) {
            error("Unsupported extension of the file: '" + fileName + "'", null);
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        BufferedInputStream buf = null;
        try {
            // The response stream belongs to the container and is only flushed here; the finally
            // block closes just the file stream.
            BufferedOutputStream out = new BufferedOutputStream(response.getOutputStream());
            buf = new BufferedInputStream(new FileInputStream(file));

            response.setHeader("connection", "close");

            response.setContentType(mimeType);

            // The content length is the file's byte count, so the client knows where the image
            // ends on a connection marked to close.
            int size = (int) file.length();
            response.setContentLength(size);

            if (isDebugOn()) {
                debug("Sending image: " + file.getAbsolutePath() + " Size: " + size + " ...");
            }

            long t1 = System.currentTimeMillis();
            // Copies in 2048-byte chunks until read returns -1; a short last chunk is written with
            // its real length, e.g. a 5000-byte file goes out as 2048, 2048 and 904 bytes.
            byte[] buffer = new byte[2048];
            int readBytes = 0;

            while ((readBytes = buf.read(buffer)) != -1) {
                out.write(buffer, 0, readBytes);
            }
            out.flush();

            if (isDebugOn()) {
                debug("Image sent: " + file.getAbsolutePath() + ". Time: " + (System.currentTimeMillis() - t1));
            }

            response.setStatus(HttpServletResponse.SC_OK);
        }

        finally {
            // Close failures are ignored so they cannot replace an exception already thrown from
            // the try block.
            if (buf != null) {
                try {
                    buf.close();
                } catch (Exception e) {
                }

                buf = null;
            }
        }
    }

    
    /**
     * Lower-cases the name first, so PHOTO.JPG and photo.jpeg both map to image/jpeg; any other
     * extension, or none, gives null and a 400.
     */
    private String getMimeType(String filename) {

        filename = filename.toLowerCase();

        if (filename.endsWith(".png")) {
            return "image/png";
        }

        else if (filename.endsWith(".gif")) {
            return "image/gif";
        }

        else if (filename.endsWith(".jpg")) {
            return "image/jpeg";
        }

        else if (filename.endsWith(".jpeg")) {
            return "image/jpeg";
        }

        else if (filename.endsWith(".bmp")) {
            return "image/bmp";
        }

        return null;
    }

	/**
	 * Returns the file with the given name from the user images folder, or null if it doesn't exist.
	 */
	private File getUserImageFile(String fileName) {
		
		// The folder defaults to storage/resources/images under the process working directory when
		// mbs.storage.root is not set.
		File userImageFolder = new File(System.getProperty("mbs.storage.root", "storage") + File.separator + "resources" + File.separator + "images");
		
		File file = new File(userImageFolder, fileName);
	
		// reject names that point outside the images folder
		try {
			// Appending the separator keeps a sibling folder with the same prefix, such as
			// images2, from passing the test; a name like ../secret.png canonicalises outside the
			// folder and is rejected.
			if (!file.getCanonicalPath().startsWith(userImageFolder.getCanonicalPath() + File.separator)) return null;
		} catch (IOException e) {
			return null;
		}
	
		if (!file.exists()) return null;
		
		return file; 
		
	}

    /**
     * Logging helpers bound to level 7 of the shared Logger; debug messages are built only when
     * that level is on.
     */
    private boolean isDebugOn() {
        return Logger.isDebugOn(LOG_LEVEL);
    }

    private void debug(String msg) {
        Logger.debug(LOG_LEVEL, msg);
    }

    private void error(String msg, Throwable t) {
        Logger.error(LOG_LEVEL, msg, t);
    }
    
}
