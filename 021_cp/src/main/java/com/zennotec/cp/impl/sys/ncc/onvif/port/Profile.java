/*
 * Holds one media profile's settings as public fields: video encoder values, multicast and
 * rate-control details, and pan/tilt/zoom support with its ranges. Callers fill the fields
 * directly. toString gives a one-line summary and profileToString gives a multi-line dump, and
 * each prints the video and PTZ parts only when that part's configuration flag is set.
 * cloneProfile builds a new instance by field assignment and marks it as a copy.
 */
package com.zennotec.cp.impl.sys.ncc.onvif.port;

public class Profile {
	
	public String id = null;
	public String name = null;
	/**
	 * -1 is the starting value for width, height and quality, and both string forms print it
	 * unchanged if it is never set.
	 */
	public int width = -1;
	public int height = -1;
	public String encoding = null;
	public int quality = -1;
	/**
	 * Only cloneProfile sets this to true.
	 */
	public boolean cloned = false;

    public boolean videoEncoderConfiguration = false;
    public String videoToken = null;
    public String videoName = null;
    public String videoUseCount = null;
    
    /**
     * Multicast and rate-control values are kept as text, not parsed into numbers.
     */
    public String videoMulticastType = null;
    public String videoMulticastIP4Address = null;
    public String videoMulticastPort = null;
    public String videoMulticastTTL = null;
    public String videoMulticastAutoStart = null;
    
    public boolean rateControl = false;
    public String rateControlFPS = null;
    public String rateControlEI = null;
    public String rateControlBL = null;
 
    public boolean ptzConfiguration = false;
    public boolean panTiltRelativeSupport = false;
    public boolean zoomRelativeSupport = false;
    public boolean panTiltRange = false;
    /**
     * Pan/tilt and zoom limits start at -1..1. profileToString prints them whenever
     * ptzConfiguration is true, whatever panTiltRange or zoomRange hold.
     */
    public double panTiltXMin = -1;
    public double panTiltXMax = 1;
    public double panTiltYMin = -1;
    public double panTiltYMax = 1;
    public boolean zoomRange = false;
    public double zoomXMin = -1;
    public double zoomXMax = 1;
    
    public String toString() {
    	// Example: id "p1", encoding "H264", 1280x720, quality 5, PT true and Z false give "p1:
    	// H264@1280x720(5) PT: true Z: false"; with both flags false the result is "p1:novideo
    	// noptz".
    	String videoInfo = videoEncoderConfiguration ? (" " + encoding + "@" + width + "x" + height + "(" + quality + ")") : "novideo";
    	String ptzInfo = (ptzConfiguration ? ("PT: " + panTiltRelativeSupport + " Z: " + zoomRelativeSupport) : "noptz"); 
		return id + ":" + videoInfo + " " + ptzInfo;
	}
    
    public String profileToString() {
    	// Each entry ends in CRLF, and the fps line appears only when both
    	// videoEncoderConfiguration and rateControl are true.
    	StringBuffer sb = new StringBuffer();
    	sb.append("id: " + id + "\r\n");
    	sb.append(" videoEncoderConfiguration: " + videoEncoderConfiguration + "\r\n");
    	if(videoEncoderConfiguration) {
    		sb.append("   videoToken: " + videoToken + "\r\n");
    		sb.append("   encoding: " + encoding + "\r\n");
    		sb.append("   width: " + width + "\r\n");
    		sb.append("   height: " + height + "\r\n");
    		if(rateControl) {
    			sb.append("   fps: " + rateControlFPS + "\r\n");
    		}
    	}    	
    	sb.append(" ptzConfiguration: " + ptzConfiguration + "\r\n");
    	if(ptzConfiguration) {
    		sb.append("   panTiltRelative: " + panTiltRelativeSupport + "\r\n");
        	sb.append("   panTiltRange: " + panTiltRange + "\r\n");
    		sb.append("     panTiltX: " + panTiltXMin + ".." + panTiltXMax + "\r\n");
    		sb.append("     panTiltY: " + panTiltYMin + ".." + panTiltYMax + "\r\n");
    		sb.append("   zoomRelative: " + zoomRelativeSupport + "\r\n");
    		sb.append("   zoomRange: " + zoomRange + "\r\n");
    		sb.append("     zoomX: " + zoomXMin + ".." + zoomXMax + "\r\n");
    	}
    	return sb.toString();
	}
    
    /**
     * o must not be null. Fields are copied by plain assignment, so the copy shares the same
     * String references.
     */
    public static Profile cloneProfile(Profile o) {    	
    	Profile n = new Profile();
    	
    	n.id =  o.id ;
    	n.name =  o.name ;
    	n.width =  o.width ;
    	n.height =  o.height ;
    	n.encoding =  o.encoding ;
    	n.quality =  o.quality ;
    	n.videoEncoderConfiguration = o.videoEncoderConfiguration;
    	n.videoToken = o.videoToken;
    	n.videoName = o.videoName ;
    	n.videoUseCount = o.videoUseCount;
    	    
    	n.videoMulticastType = o.videoMulticastType ;
    	n.videoMulticastIP4Address = o.videoMulticastIP4Address ;
    	n.videoMulticastPort = o.videoMulticastPort ;
    	n.videoMulticastTTL = o.videoMulticastTTL ;
    	n.videoMulticastAutoStart = o.videoMulticastAutoStart ;
    	
    	n.ptzConfiguration =  o.ptzConfiguration ;
        n.panTiltRelativeSupport =  o.panTiltRelativeSupport ;
        n.zoomRelativeSupport = o.zoomRelativeSupport ;

        n.panTiltRange = o.panTiltRange;
        n.panTiltXMin = o.panTiltXMin ;
        n.panTiltXMax = o.panTiltXMax ;
        n.panTiltYMin = o.panTiltYMin ;
        n.panTiltYMax = o.panTiltYMax ;
        
        n.zoomRange = o.zoomRange;
        n.zoomXMin = o.zoomXMin ;
        n.zoomXMax = o.zoomXMax ;
	    
    	n.cloned = true;
    	
    	return n;
    }
				

}
