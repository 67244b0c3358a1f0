package com.zennotec.cp.sys.mielegw;

/**
 * Represents results of action execution
 */
public class ActionExecutionInfo {
	/**
	 * Response code OK
	 */
	public static final int OK = 0;
	
	/**
	 * Response code general error
	 */
	public static final int ERROR = 1;
	
	
	/**
	 * Holds OK or ERROR; any other int is stored as given, since neither the constructor nor the
	 * setter checks the range.
	 */
	private int responseCode; // response code
	/**
	 * Only set when the action fails; it stays null after a successful action unless a setter
	 * assigns it.
	 */
	private String errorType; // when action is unsuccessful specifies the reason
	private String action;	  // action that was executed
	private String message;   // message string received
	private String cuType;	  // control unit type
	private String cuId;	  // control unit UID
	
	/**
	 * Only the response code is set here, so every other field stays null until its setter is
	 * called.
	 */
	public ActionExecutionInfo(int responseCode) {
		this.responseCode = responseCode;
	}
	
	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}
	
	public void setErrorType(String errorType) {
		this.errorType = errorType;
	}
	
	public void setAction(String action) {
		this.action = action;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	public void setCuType(String cuType) {
		this.cuType = cuType;
	}
	
	public void setCuId(String cuId) {
		this.cuId = cuId;
	}
	
	
	public int getResponseCode() {
		return responseCode;
	}
	
	/**
	 * @return the reason of an unsuccessful action
	 */
	public String getErrorType() {
		return errorType;
	}

	public String getAction() {
		return action;
	}
	
	public String getMessage() {
		return message;
	}
	
	public String getCuType() {
		return cuType;
	}

	public String getCuId() {
		return cuId;
	}

}
