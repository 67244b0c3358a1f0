package com.zennotec.cp.sys.mielegw;

/**
 * Represents an information of a single Homebus device
 */
public class MieleAppliance {
	
	private int deviceClass;
	private String deviceUID;
	private String deviceName;
	private String deviceURL;
	private String cuType;
	private String cuId;
	
	
	/**
	 * detailsURL must not be null and must contain "type=" followed by "&" and also "id=", or the
	 * parsing throws during construction.
	 */
	public MieleAppliance(int deviceClass, String uid, String name, String detailsURL) {
		this.deviceClass = deviceClass;
		this.deviceUID = uid;
		this.deviceName = name;
		this.deviceURL = detailsURL;
		extractCuInfo();
	}

	
	public int getDeviceClass() {
		return deviceClass;
	}
	
	public String getUID() {
		return deviceUID;
	}
	
	public String getName() {
		return deviceName;
	}

	
	/**
	 * Returns the URL associated with that appliance
	 *
	 */
	public String getDetailsURL() {
		return deviceURL;
	}
	
	/**
	 * Returns the control unit type taken from the "type=" parameter of the details URL
	 * @return
	 */
	public String getCuType() {
		return cuType;
	}
	
	
	/**
	 * Returns the control unit ID taken from the "id=" parameter of the details URL
	 * @return
	 */
	public String getCuId() {
		return cuId;
	}
	
	
	/**
	 * For ".../x?type=OV_H4680&id=123" cuType becomes "OV_H4680" and cuId "123"; if "&" is
	 * missing, j is -1 and substring throws.
	 */
	private void extractCuInfo() {
		int i = deviceURL.indexOf("type=");
		int	j = deviceURL.indexOf("&", i);
		cuType = deviceURL.substring(i + 5, j);
		// Takes the first "id=" anywhere in the URL and everything after it, so cuId must be the
		// last parameter.
		i = deviceURL.indexOf("id=");
		cuId = deviceURL.substring(i + 3);
	}
	
	
	public String toString() {
		return "MieleAppliance@" + this.hashCode() +
			   ", class: " + deviceClass +
			   ", UID: " + deviceUID +
			   ", name: " + deviceName;
	}
}
