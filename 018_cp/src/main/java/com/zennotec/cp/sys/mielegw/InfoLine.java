package com.zennotec.cp.sys.mielegw;

/**
 * One parsed line of device data; group and type are expected to be GROUP_xxx and TYPE_xxx tokens
 * but any string is accepted.
 */
public class InfoLine {
	
	/** "popup" group line */
	public static final String GROUP_POPUP = "popup";
	
	/** "extras" group line */
	public static final String GROUP_EXTRAS = "extras";
	
	/** "state" group line */
	public static final String GROUP_STATE = "state";
	
	/** "main" group line */
	public static final String GROUP_MAIN = "main";
	
	
	/** "STATE" type line */
	public static final String TYPE_STATE = "state";
	
	/** "STATUS" type line */
	public static final String TYPE_STATUS = "status";
	
	/** "remaining time 1" */
	public static final String TYPE_REMTIME = "remtime";
	
	/** "remaining time 2" */
	public static final String TYPE_REMTIME2 = "remtime2";


	/** "remaining time 3" */
	public static final String TYPE_REMTIME3 = "remtime3";

	/** "remaining time 4" */
	public static final String TYPE_REMTIME4 = "remtime4";

	/** "temperature 1" */
	public static final String TYPE_TEMP = "temp";
	
	/** "temperature 2" */
	public static final String TYPE_TEMP2 = "temp2";
	
	/** Information */
	public static final String TYPE_INFO = "info";
	
	/** Warning */
	public static final String TYPE_WARNING = "warning";
	
	/** Error */
	public static final String TYPE_ERROR = "error";
	
	
	private String name;
	private String value;
	private String group; // see GROUP_xxx tokens
	private String type;  // see TYPE_xxx tokens
	private String line;
	private String raw;
	
	
	public InfoLine(String name, String value, String group, String type, String line, String raw) {
		this.name = name;
		this.value = value;
		this.group = group;
		this.type = type;
		this.line = line;
		this.raw = raw;
	}
	
	
	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
	
	/**
	 * If not null returns one of GROUP_xxx constant strings
	 * @return
	 */
	public String getGroup() {
		return group;
	}
	
	/**
	 * If not null returns one of TYPE_xxx constant strings
	 * @return
	 */
	public String getType() {
		return type;
	}
	
	public String getLine() {
		return line;
	}
	
	public String getRaw() {
		return raw;
	}
	
	
	/**
	 * Name and value are always printed (null shows as "null"); the group, type, line and raw
	 * parts are left out when null.
	 */
	public String toString() {
		StringBuffer b = new StringBuffer("Info: ");
		b.append(name).append('=').append(value);
		if (group != null) {
			b.append("; group=").append(group);
		}
		if (type != null) {
			b.append("; type=").append(type);
		}
		if (line != null) {
			b.append("; line=").append(line);
		}
		if (raw != null) {
			b.append("; raw=").append(raw);
		}
		return b.toString();
		
	}
}
