package com.zennotec.cp.impl.sys.ncc.mobotix;

import com.zennotec.cp.sys.ncc.AbstractNetworkControl;
import com.zennotec.cp.sys.ncc.ConnectionStatusListener;
import com.zennotec.cp.sys.ncc.NetworkCameraException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class MobotixControl extends AbstractNetworkControl {

    /**
     * System property names read below to override the PTZ URI, the step size in pixels and the
     * move mode; each field that reads one supplies its own default.
     */
    private static final String PTZ_URI_KEY = "bje.cp.mobotix.ptzuri";
    private static final String MOVE_LEVEL_KEY = "bje.cp.mobotix.movelevel";
    private static final String MOVE_MODE_KEY = "bje.cp.mobotix.movemode";

    /** set of additional args that is appended to the media url */
    private static String MOBOTIX_EXTRA_ARGS = System.getProperty("bje.cp.mobotix.args", "nomouse");

    // zoom levels stepped through by zoomIn/zoomOut
    private static String[] ZOOM_LEVELS = { "1000", "2000", "4000" };

    /** URI used for ptz control requests */
    private String ptzURI = System.getProperty(PTZ_URI_KEY, "/control/click.cgi");

    /** index of the current zoom level in ZOOM_LEVELS */
    private int currentZoomLevel;

    /** the X center of the camera */
    private int centerX;

    /** the Y center of the camera */
    private int centerY;

    /** the X maximum size of the camera */
    private int maxX;

    /** the Y maximum size of the camera */
    private int maxY;

    /** the number of pixels to move each step */
    private int moveLevel = Integer.getInteger(MOVE_LEVEL_KEY, 10);

    /** the mode to move the ptz camera */
    private String moveMode = System.getProperty(MOVE_MODE_KEY, "0");

    /** counter appended to the URIs to make them "unique" */
    private static int rnd = 0;

    public MobotixControl(String ipAddress, int port, String username, String password) {
        super(ipAddress, port, username, password);
        // The URL builder in getVideoURL inserts its own comma before the extra args, so one
        // leading comma is dropped here: ",nomouse" becomes "nomouse". The field is static, so the
        // first instance rewrites it for every later one.
        if (MOBOTIX_EXTRA_ARGS != null && MOBOTIX_EXTRA_ARGS.startsWith(",")) {
            MOBOTIX_EXTRA_ARGS = MOBOTIX_EXTRA_ARGS.substring(1, MOBOTIX_EXTRA_ARGS.length());
        }
    }

    @Override
    public void addConnectionStatusListener(ConnectionStatusListener listener) {

    }

    @Override
    public void removeConnectionStatusListener(ConnectionStatusListener listener) {

    }

    /**
     * Probes the camera with a "list" request on control/control and maps the outcome to a status
     * code: 0 when it answers, 1 when the camera error code is 2, and 3 for any other camera error
     * or any other exception.
     */
    @Override
    public int getStatus() {
        String pingURI = "control/control";
        requestProperties.put("list", "");

        try {
            sendRequest(pingURI);
            return 0;
        } catch (NetworkCameraException ne) {
            byte errorCode = ne.getErrorCode();
            switch (errorCode) {
                case 2 :
                    // we can speak to the camera, but we dont have permission
                    return 1;

                default :
                    // we cant speak to the camera
                    return 3;
            }

        } catch (Exception e) {
            // we cant speak to the camera
            return 3;
        }

    }

    @Override
    public void stopTransmitting() throws NetworkCameraException {
    }

    @Override
    public String getVideoURL() throws NetworkCameraException {
        return getVideoURL(false);
    }

    @Override
    public String getVideoURL(boolean noAudio) throws NetworkCameraException {

        // get max values for the camera
        getMaxValues();
        try {
            // force camera to return to centre position first
            requestProperties.setProperty("center", "yes");
            requestProperties.setProperty("rand", Integer.toString(rnd++));
            sendRequest(ptzURI);
        } catch (Exception e) {
            // ignore
        }

        // force camera to return to first zoom level
        try {
            requestProperties.setProperty("zoom", ZOOM_LEVELS[0]);
            requestProperties.setProperty("rand", Integer.toString(rnd++));
            sendRequest(ptzURI);
        } catch (Exception e) {
            // ignore
        }

        // The local zoom index is reset to match the ZOOM_LEVELS[0] request even if that request
        // failed. The centre is half the image size, so 640x480 gives (320, 240) and the 320x240
        // fallback gives (160, 120).
        this.currentZoomLevel = 0;
        this.centerX = this.maxX / 2;
        this.centerY = this.maxY / 2;

        // return media url
        return "mxg://" +
            "host=" + ipAddress +
            ":" + port +
            (username != null && username.length() > 0 ? ",user=" + username : "") +
            (password != null && password.length() > 0 ? ",password=" + password : "") +
            ",stream=MxPEG" +
            (MOBOTIX_EXTRA_ARGS != null ? "," + MOBOTIX_EXTRA_ARGS : "") +
            (noAudio ? ",noaudio" : "");
    }

    /**
     * Clicks at the horizontal centre, moveLevel pixels above the bottom edge; at 640x480 with
     * moveLevel 10 that is (320, 470). centerX is set only in getVideoURL, while maxY changes on
     * every getMaxValues call.
     */
    @Override
    public void stepDown() throws NetworkCameraException {

        int x = centerX;
        int y = maxY - moveLevel;

        requestProperties.setProperty("x", Integer.toString(x));
        requestProperties.setProperty("y", Integer.toString(y));
        requestProperties.setProperty("rand", Integer.toString(rnd++));
        requestProperties.setProperty("mode", moveMode);

        sendRequest(ptzURI);

    }

    /**
     * Clicks moveLevel pixels in from the left edge at the vertical centre, for example (10, 240)
     * for a 640x480 image after getVideoURL.
     */
    @Override
    public void stepLeft() throws NetworkCameraException {
        int x = 0 + moveLevel;
        int y = centerY;

        requestProperties.setProperty("x", Integer.toString(x));
        requestProperties.setProperty("y", Integer.toString(y));
        requestProperties.setProperty("rand", Integer.toString(rnd++));
        requestProperties.setProperty("mode", moveMode);

        sendRequest(ptzURI);
    }

    /**
     * Mirror of stepLeft at the right edge: x is maxX minus moveLevel, so an image 640 wide with
     * moveLevel 10 gives x 630.
     */
    @Override
    public void stepRight() throws NetworkCameraException {

        int x = maxX - moveLevel;
        int y = centerY;

        requestProperties.setProperty("x", Integer.toString(x));
        requestProperties.setProperty("y", Integer.toString(y));
        requestProperties.setProperty("rand", Integer.toString(rnd++));
        requestProperties.setProperty("mode", moveMode);

        sendRequest(ptzURI);

    }

    /**
     * Clicks moveLevel pixels below the top edge at the horizontal centre, which is (320, 10) for
     * 640x480.
     */
    @Override
    public void stepUp() throws NetworkCameraException {

        int x = centerX;
        int y = 0 + moveLevel;

        requestProperties.setProperty("x", Integer.toString(x));
        requestProperties.setProperty("y", Integer.toString(y));
        requestProperties.setProperty("rand", Integer.toString(rnd++));
        requestProperties.setProperty("mode", moveMode);

        sendRequest(ptzURI);

    }

    /**
     * Moves one entry up ZOOM_LEVELS and clamps at the last index, so at the top level the same
     * "4000" is sent again. The index changes before the request, so it stays advanced even if
     * sendRequest throws. After the request the thread pauses 100 ms, and an interrupt during the
     * pause is swallowed.
     */
    @Override
    public void zoomIn() throws NetworkCameraException {
        currentZoomLevel++;
        if (currentZoomLevel > ZOOM_LEVELS.length - 1) {
            currentZoomLevel = ZOOM_LEVELS.length - 1;
        }

        requestProperties.setProperty("zoom", ZOOM_LEVELS[currentZoomLevel]);
        requestProperties.setProperty("rand", Integer.toString(rnd++));

        sendRequest(ptzURI);

        try {
            Thread.sleep(100L);
        } catch (Exception e) {
        }
    }

    /**
     * Steps one entry down ZOOM_LEVELS and clamps at index 0, then sends and pauses in the same
     * way as zoomIn.
     */
    @Override
    public void zoomOut() throws NetworkCameraException {
        currentZoomLevel--;
        if (currentZoomLevel < 0) {
            currentZoomLevel = 0;
        }

        requestProperties.setProperty("zoom", ZOOM_LEVELS[currentZoomLevel]);
        requestProperties.setProperty("rand", Integer.toString(rnd++));

        sendRequest(ptzURI);

        try {
            Thread.sleep(100L);
        } catch (Exception e) {
        }

    }

    /**
     * Returns the bytes of /record/current.jpg as delivered by the inherited byte-array request.
     */
    @Override
    public byte[] captureSnapshot() throws NetworkCameraException {
        return sendRequestAsByteArray("/record/current.jpg");
    }

    /**
     * Answers true when the help text reports an API major version above 2. Otherwise, including
     * when the version cannot be read, it falls back to checking that the list response names x, y
     * and zoom parameters.
     */
    @Override
    public boolean hasPTZ() throws NetworkCameraException {
        int[] api = getAPIVersion();
        if (api != null && api[0] > 2) {
            // API version 3 and later has ptz
            return true;
        }
        return hasXYZoom();
    }

    /**
     * Asks control/control for the imagecontrol size and stores it in maxX and maxY. A request
     * error, a response without a line matched by "size=", or a value with no 'x' or with
     * non-numeric parts all end in the 320x240 default; in the last two cases substring or
     * parseInt throws.
     */
    private void getMaxValues() {

        InputStream in = null;

        try {
            requestProperties.put("read", "");
            requestProperties.put("section", "imagecontrol");
            requestProperties.put("size", "size");

            in = sendRequestAsStream("control/control");
        } catch (NetworkCameraException ne) {
            defaultMaxValues();
            return;
        }

        try {
            String sizeLine = "size=";
            String resLine = getMatchedLine(in, sizeLine);
            if (resLine == null) {
                defaultMaxValues();
                return;
            }

            // extract the values. format: "size=640x480"
            String imageSizeValue = resLine.substring(sizeLine.length(), resLine.length());
            // For "size=640x480" the value is "640x480" and xindex is 3, giving 640 and 480.
            int xindex = imageSizeValue.indexOf("x");

            String x = imageSizeValue.substring(0, xindex);
            String y = imageSizeValue.substring(xindex + 1, imageSizeValue.length());
            maxX = Integer.parseInt(x);
            maxY = Integer.parseInt(y);

        } catch (Exception e) {
            defaultMaxValues();
        }

    }

    private void defaultMaxValues() {
        // just assume default resolution
        maxX = 320;
        maxY = 240;
    }

    /**
     * Reads the version after "API v" in the help response as {major, minor}. Five characters are
     * taken, trimmed and stripped of one trailing comma, so "API v2.10," gives "2.10," then "2.10"
     * and {2, 10}. It returns null when the marker or the dot is absent, and on any exception,
     * such as fewer than five characters following the marker.
     */
    private int[] getAPIVersion() {
        try {
            requestProperties.setProperty("help", "");
            String response = sendRequest(ptzURI);
            int index = response.indexOf("API v");
            if (index == -1) {
                return null;
            }

            String version = response.substring(index + 5, index + 10).trim();
            if (version.charAt(version.length() - 1) == ',') {
                version = version.substring(0, version.length() - 1);
            }

            int i = version.indexOf(".");
            if (i == -1) {
                return null;
            }

            int a = Integer.parseInt(version.substring(0, i));
            int b = Integer.parseInt(version.substring(i + 1, version.length()));

            return new int[] { a, b };
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Splits the list response on CR and LF and reports true only when some line begins with "x",
     * some with "y" and some with "zoom", each followed by a space or '#'. Once a flag is set,
     * later lines cannot clear it. Any failure yields false.
     */
    private boolean hasXYZoom() {

        try {

            requestProperties.setProperty("list", "");
            String response = sendRequest(ptzURI);
            StringTokenizer stok = new StringTokenizer(response, "\r\n");

            boolean hasX = false;
            boolean hasY = false;
            boolean hasZoom = false;
            while (stok.hasMoreTokens()) {
                String line = stok.nextToken();
                if (!hasX) {
                    hasX = line.startsWith("x ") || line.startsWith("x#");
                }
                if (!hasY) {
                    hasY = line.startsWith("y ") || line.startsWith("y#");
                }
                if (!hasZoom) {
                    hasZoom = line.startsWith("zoom ") || line.startsWith("zoom#");
                }
            }
            return hasX && hasY && hasZoom;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * The Mobotix has no media profiles: the list is empty and there is no current profile.
     */
    @Override
    public ArrayList listProfiles() throws NetworkCameraException {
        return new ArrayList();
    }

    @Override
    public String getCurrentProfile() throws NetworkCameraException {
        return null;
    }

    @Override
    public void setCurrentProfile(String profile) throws NetworkCameraException {
        throw new NetworkCameraException("Profiles not supported", (byte) 6);
    }

    /**
     * The one resolution is the camera's image size ("WxH", 320x240 when it cannot be read).
     */
    @Override
    public ArrayList listResolutions() throws NetworkCameraException {
        ArrayList list = new ArrayList();
        list.add(getCurrentResolution());
        return list;
    }

    @Override
    public String getCurrentResolution() throws NetworkCameraException {
        // Queries the camera on every call, refreshing the maxX and maxY that the step methods
        // read, but not centerX or centerY.
        getMaxValues();
        return maxX + "x" + maxY;
    }

    @Override
    public void setCurrentResolution(String resolution) throws NetworkCameraException {
        throw new NetworkCameraException("Resolution change not supported", (byte) 6);
    }

    /**
     * The camera streams at its own image size, so a preferred one is ignored.
     */
    @Override
    public void setPreferedResolution(String resolution) throws NetworkCameraException {
    }
}
