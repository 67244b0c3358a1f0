package com.zennotec.cp.app.gui.basic;

/**
 * A component that one application shows for another: it is started with its arguments and
 * hands its result back to the callback.
 */
public interface KComponentRemote {

	/**
	 * Receives the result of a remote component, or its error.
	 */
	public interface KComponentRemoteCallback {

		public void onSuccess(Object result);

		public void onError(Object error);
	}

	/**
	 * Starts the component with initArgs. Its result or error is reported through the given
	 * callback.
	 */
	public void initUI(Object[] initArgs, KComponentRemoteCallback callback);
}
