// Stand-in for the project editor's (host program) IPPObjectOperationException.
package com.zennotec.ipp.core.objects;

public class IPPObjectOperationException extends Exception {
	public IPPObjectOperationException(String message) {
		super(message);
	}
}
