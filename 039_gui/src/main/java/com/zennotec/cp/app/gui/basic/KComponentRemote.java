package com.zennotec.cp.app.gui.basic;

/**
 * A component that another application opens to get a result from it (e.g. a recorded voice
 * message to attach): initUI sets it up, the callback receives the result.
 */
public interface KComponentRemote {

	void initUI(Object[] initArgs, KComponentRemoteCallback callback);

	public interface KComponentRemoteCallback {

		void onSuccess(Object result);

		void onError(Object error);
	}
}
