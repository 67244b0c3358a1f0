// Stand-in for the project editor's (host program) ConsistencyCheckError: one finding of the
// consistency check.
package com.zennotec.ipp.core.util;

import com.zennotec.ipp.core.objects.IObject;

public class ConsistencyCheckError {
	public IObject object;
	public String message;
	public boolean isError;

	public ConsistencyCheckError(IObject object, String message, boolean isError) {
		this.object = object;
		this.message = message;
		this.isError = isError;
	}
}
