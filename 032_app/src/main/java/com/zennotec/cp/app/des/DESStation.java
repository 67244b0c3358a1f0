/*
 * Read-only description of one configured station: name and addressing (IP, SIP address, port, ID,
 * sequence number), a type code, feature flags such as door opening, light switching, elevator
 * request and SOS, guard-unit and Welcome M indoor or outdoor flags, additional cameras, several
 * timeouts, action codes, ringtone and static-image settings, and an incoming video mode.
 */
package com.zennotec.cp.app.des;

public interface DESStation {

    public static final int WELCOME_STATION_TYPE = 1;
    public static final int WELCOMEM_STATION_TYPE = 2;
    public static final int WELCOME8_STATION_TYPE = 3;
    public static final int GENERIC_STATION_TYPE = 4;
    /**
     * The only negative type code, set apart from the positive codes 1 to 4.
     */
    public static final int MOBOTIX_T24_STATION_TYPE = -1;

    public static final int DES_CAMERA_INCOMING = 1;
    public static final int STATIC_IMAGE_INCOMING = 2;
    public static final int CAMERA1_INCOMING = 3;

    /**
     * Camera IDs are strings, the same type DESSession.setActiveCamera takes.
     */
    public static final String DEFAULT_CAMERA_ID = "1";

    public String getName();

    public String getIPAddress();

    public String getSIPAddress();

    public int getPort();

    public String getID();

    public int getSequenceNumber();

    public int getType();

    public boolean isAnalog();

    public boolean hasBusyImage();

    public boolean doAutoConnect();

    public boolean hasOpenDoor();

    public boolean hasSwitchLight();

    public boolean hasRequestElevator();

    public String getGuardUnitID();

    public boolean isGuardUnit();

    public boolean isIndoorWelcomeM();

    public boolean hasSOS();

    public boolean hasFullScreenOnRinging();

    public DESCamera[] getAdditionalCameras();

    public int getCallTimeout();

    public int getMonitoringTimeout();

    public int getRingingTimeout();

    public int getWelcomeLevelButtonResetTimer();

    public int getInitCodeTimeout();

    public String getInitCode();

    public String getSwitchLightCode();

    public String getOpenDoorCode();

    public String getRingtone();

    public int getRingtoneReplay();

    public String getStaticImage();

    public int getIncomingVideoMode();

	public String get2ndCameraId();

	public boolean isOutdoorWelcomeM();
}
