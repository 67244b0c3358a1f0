package com.zennotec.cp.sys.mielegw;

/**
 * Describes one executable action of a device; type is expected to be one of the TYPE_xxx tokens
 * but is not checked.
 */
public class ActionInfo {
	/** Turn on device action */
	public static final String TYPE_START = "start";
	
	/** Turn off device action */
	public static final String TYPE_STOP = "stop";

	/** Turn on freezing action */
	public static final String TYPE_START_FREEZE = "startsuperfreeze";

	/** Turn off freezing action */
	public static final String TYPE_STOP_FREEZE = "stopsuperfreeze";

	/** Turn on super cool */
	public static final String TYPE_START_COOL = "startsupercool";

	/** Turn off super cool */
	public static final String TYPE_STOP_COOL = "stopsupercool";

	/** Turn light on */
	public static final String TYPE_LIGHT_ON = "switchlighton";
	
	/** Turn light off */
	public static final String TYPE_LIGHT_OFF = "switchlightoff";


	
	
	private String name;
	private String url;
	private String line;
	private String type;
	
	/**
	 * The parameter order is name, url, type, line, while the fields are declared as line then
	 * type, so watch the order at call sites.
	 */
	public ActionInfo(String name, String url, String type, String line) {
		this.name = name;
		this.url = url;
		this.type = type;
		this.line = line;
	}
	
	
	public String getName() {
		return name;
	}
	
	public String getUrl() {
		return url;
	}
	
	/**
	 * See TYPE_xxx tokens
	 * @return returns one of TYPE_xxx strings
	 */
	public String getType() {
		return type;
	}
	
	public String getLine() {
		return line;
	}

	
	/**
	 * The type and line parts are left out when null, but name and url are always printed, even as
	 * "null".
	 */
	public String toString() {
		StringBuffer b = new StringBuffer("Action: name=" + name);
		b.append("; url=").append(url);
		if (type != null) 
			b.append("; type=").append(type);
		if (line != null)
			b.append("; line=").append(line);
		return b.toString();
	}
}
