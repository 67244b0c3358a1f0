// Stand-in for the project editor's (host program) Status: an Eclipse status that also names the
// object it is about, with the error and warning texts of a validity check.
package com.zennotec.ipp.core.objects;

public class Status extends org.eclipse.core.runtime.Status {
	public static final Status OK_STATUS = new Status(OK, "com.zennotec.ipp.core", "", null, null);

	private final IObject object;
	private final String errorMessage;
	private final String warnMessage;

	public Status(int severity, String pluginId, String message, IObject object, Throwable exception) {
		super(severity, pluginId, 0, message, exception);
		this.object = object;
		this.errorMessage = severity == ERROR ? message : "";
		this.warnMessage = severity == WARNING ? message : "";
	}

	public Status(int severity, String pluginId, int code, String message, IObject object, Throwable exception) {
		super(severity, pluginId, code, message, exception);
		this.object = object;
		this.errorMessage = severity == ERROR ? message : "";
		this.warnMessage = severity == WARNING ? message : "";
	}

	public Status(int severity, String pluginId, String message, IObject object) {
		this(severity, pluginId, message, object, null);
	}

	public Status(String pluginId, String errorMessage, String warnMessage, IObject object) {
		super("".equals(errorMessage) ? WARNING : ERROR, pluginId, 0, errorMessage + warnMessage, null);
		this.object = object;
		this.errorMessage = errorMessage;
		this.warnMessage = warnMessage;
	}

	public IObject getObject() {
		return object;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getWarnMessage() {
		return warnMessage;
	}
}
