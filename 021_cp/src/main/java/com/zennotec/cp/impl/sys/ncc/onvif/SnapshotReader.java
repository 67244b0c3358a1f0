/*
 * Downloads a camera snapshot by HTTP GET with credentials and maps every failure to
 * NetworkCameraException, using code 2 for HTTP 401 and code 1 for all other errors.
 */
package com.zennotec.cp.impl.sys.ncc.onvif;

import com.zennotec.cp.impl.sys.ncc.onvif.port.HttpConnection;
import com.zennotec.cp.impl.sys.ncc.onvif.port.HttpResponse;
import com.zennotec.cp.sys.ncc.NetworkCameraException;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

public class SnapshotReader {
    public static final String NEW_LINE = "\r\n";
    
    public static byte[] downloadSnapshot(String urlstr, String username, String password) throws NetworkCameraException {
        try {
            HttpConnection conn = new HttpConnection(urlstr);
            conn.setUserData(username, password);
            conn.setMethod("GET");
            conn.setRetryOnUnauthorized(true);
            HttpResponse response = conn.sendRequest();
            int responseCode = response.getResponseCode();
            // Any status other than 200, including other 2xx codes, is treated as an error.
            if(responseCode != HttpURLConnection.HTTP_OK) {
                if(responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    throw new NetworkCameraException("Unauthorized", (byte) 2);
                }
                throw new NetworkCameraException("HTTP error: " + responseCode, (byte) 1);
            }
            // Returns the response body bytes.
            return response.getResponse();
        } catch (SocketTimeoutException se) {
            throw new NetworkCameraException("Timeout url: " + urlstr, (byte) 1);
        } catch (IllegalArgumentException iea) {
            throw new NetworkCameraException("Invalid url: " + urlstr, (byte) 1);
        } catch (NetworkCameraException ne) {
            // Rethrown unchanged so the exceptions thrown above keep their codes instead of being
            // rewrapped by the generic catch below.
            throw ne;
        } catch (Exception e) {
            throw new NetworkCameraException("Error url: " + urlstr + ". Reason: " + e.getMessage(), (byte) 1);
        }
    }
}
