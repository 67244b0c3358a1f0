/*
 * Holds four values describing a fault: a numeric code, a sub-code, a reason and a detail text.
 * They are set only by the constructor and read through getters or toString.
 */
package com.zennotec.cp.impl.sys.ncc.onvif.port;

public class OnvifFault {
	private int code;
	private String subCode;
	private String reason;
	private String detail;
	
	public OnvifFault (int code, String subCode, String reason, String detail) {
		this.code = code;
		this.subCode = subCode;
		this.reason = reason;
		this.detail = detail;
	}
	
	public int getCode() {
		return code;
	}
	
	public String getSubCode() {
		return subCode;
	}
	
	public String getReason() {
		return reason;
	}
	
	public String getDetail() {
		return detail;
	}
	
	/**
	 * With code 400 and the other parts null, the result is {Code: 400 SubCode: null Reason: null
	 * Detail: null}.
	 */
	public String toString() {
		return new StringBuffer("{Code: ").append(code).append(" SubCode: ").append(subCode).append(" Reason: ").append(reason).append(" Detail: ").append(detail).append("}").toString();
	}
}
