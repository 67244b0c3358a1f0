/*
 * Holds one profile's video encoder and PTZ range settings as public fields, with boolean flags
 * marking which groups were filled in. toString prints a one-line summary that includes only the
 * flagged groups, and cloneProfile makes a field-by-field copy marked as cloned.
 */
package com.zennotec.cp.impl.sys.ncc.onvif;

public class Profile {
	public String id = null;
	public String name = null;
	/**
	 * Width, height and quality start at -1 until assigned.
	 */
	public int width = -1;
	public int height = -1;
	public String encoding = null;
	public int quality = -1;
	/**
	 * Only cloneProfile sets this; new Profile() leaves it false.
	 */
	public boolean cloned = false;
	
	
	// video encoder configuration
	public boolean videoEncoderConfiguration = false;
	/**
	 * When false, toString skips encoding, size and quality and prints "novideo".
	 */
	public String videoToken = null;
	public String videoName = null;
	public String videoUseCount = null;
	public String videoMulticastType = null;
	public String videoMulticastIP4Address = null;
	public String videoMulticastPort = null;
	public String videoMulticastTTL = null;
	public String videoMulticastAutoStart = null;

	// ptz config.
	public boolean ptzConfiguration = false;

	
	// ptz range.
	public boolean panTiltRange = false;
	public String panTiltXMin = null;
	public String panTiltXMax = null;
	/**
	 * Steps default to 0.2 and are doubles, while min and max stay strings.
	 */
	public double panTiltXStep = 0.2;
	public String panTiltYMin = null;
	public String panTiltYMax = null;
	public double panTiltYStep = 0.2;
	public boolean zoomRange = false;
	public String zoomXMin = null;
	public String zoomXMax = null;
	public double zoomXStep = 0.2;


	public String toString() {
		String videoInfo = "novideo";
		// With id "p1", encoding "H264", 1920x1080 and quality 5, the result begins "p1:
		// H264@1920x1080(5)"; the leading space comes from videoInfo itself.
		if (videoEncoderConfiguration) {
			videoInfo = new StringBuffer()
					.append(" ").append(encoding).append("@").append(width).append("x").append(height)
					.append("(").append(quality).append(")").toString();
		}
		
		String ptzInfo = "";
		// Only the two range flags are printed, never their min, max or step values, e.g. "PT:
		// true Z: false".
		if(ptzConfiguration) {
			ptzInfo = new StringBuffer()
					.append("PT: ").append(panTiltRange).append(" Z: ").append(zoomRange).toString();
		} else {
			ptzInfo = "noptz";
		}

		return new StringBuffer()
				.append(id).append(":")
				.append(videoInfo).append(" ")
				.append(ptzInfo)
				.toString();
	}


	/**
	 * A null argument throws NullPointerException at the first field read.
	 */
	public static Profile cloneProfile(Profile o) {
		
		Profile n = new Profile();
		n.id = o.id;
		n.name = o.name;
		n.width = o.width;
		n.height = o.height;
		n.encoding = o.encoding;
		n.quality = o.quality;
		
		n.videoEncoderConfiguration = o.videoEncoderConfiguration;
		n.videoToken = o.videoToken;
		n.videoName = o.videoName;
		n.videoUseCount = o.videoUseCount;
		n.videoMulticastType = o.videoMulticastType;
		n.videoMulticastIP4Address = o.videoMulticastIP4Address;
		n.videoMulticastPort = o.videoMulticastPort;
		n.videoMulticastTTL = o.videoMulticastTTL;
		n.videoMulticastAutoStart = o.videoMulticastAutoStart;

		n.ptzConfiguration = o.ptzConfiguration;

		n.panTiltRange = o.panTiltRange;
		n.panTiltXMin = o.panTiltXMin;
		n.panTiltXMax = o.panTiltXMax;
		n.panTiltXStep = o.panTiltXStep;
		n.panTiltYMin = o.panTiltYMin;
		n.panTiltYMax = o.panTiltYMax;
		n.panTiltYStep = o.panTiltYStep;

		n.zoomRange = o.zoomRange;
		n.zoomXMin = o.zoomXMin;
		n.zoomXMax = o.zoomXMax;
		n.zoomXStep = o.zoomXStep;

		// Set unconditionally rather than copied from o, so a copy is always marked cloned.
		n.cloned = true;
		
		return n;
	}

}
