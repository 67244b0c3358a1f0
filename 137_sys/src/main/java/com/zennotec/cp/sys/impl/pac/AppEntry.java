package com.zennotec.cp.sys.impl.pac;

import com.zennotec.cp.sys.linphone.CallStateListener;

import java.util.Vector;

/**
 * Internal data structure for the BJE Phone Application Container
 */
public class AppEntry {
	// The application type ID, as registered with the service
	public final String appType;

	// The incoming call number match patterns
	private final String[] wildcards;

	// True if any incoming call number is accepted (no patterns given)
	public final boolean isAnyMatch;

	// Contains the call objects we have handed out for this appType
	final Vector calls = new Vector();

	// The actual PhoneApplication intermediary
	public final PhoneApplicationWrapper phoneApp;

	/**
	 * AppEntry constructor.
	 */
	public AppEntry(String type, String[] matches, PhoneApplicationWrapper app) {
		this.phoneApp = app;
		this.appType = type;
		this.wildcards = matches;
		// A null pattern array means every number matches; an empty array matches nothing.
		this.isAnyMatch = null == matches;
	}

	/**
	 * Check to see if an incoming number matches the patterns 
	 * preset by the phone application.
	 * 
	 * @param  string The incoming call number
	 * @return True if the incoming call number matches the patterns for this
	 *         phone application or false if not
	 */
	public boolean isMatching(String string) {
		boolean matched = isAnyMatch;

		int i = 0;
		// isAnyMatch short-circuits the loop, so wildcards is never dereferenced when it is null.
		while (!matched && i < wildcards.length) {
			matched = this.wildcardMatch(string, wildcards[i]);
			++i;
		}

		return matched;
	}

	/**
	 * Get a PhoneCall object for the supplied event and store it in
	 * the calls array.
	 * 
	 * @param uri
	 * @param listener
	 * @return a PhoneCall object for the supplied event
	 */
	public synchronized PhoneCall initiatingCall(String uri, CallStateListener listener) {
		PhoneCall result = new PhoneCall(this, uri, listener);
		this.calls.add(result);

		return result;
	}

	/**
	 * Remove the reference to PhoneCall object passed.
	 * 
	 * @param call The PhoneCall object to remove
	 */
	public synchronized void terminatedCall(PhoneCall call) {
		// Removing the last occurrence keeps the index of an equal call that was added more than
		// once.
		int i = calls.lastIndexOf(call);
		if (i >= 0) {
			if (Logger.isDebugOn())
				Logger.debug("Dropped call object: " + call.URI);

			calls.remove(i);
			if (calls.size() == 0)
				notify();
		}
		// Each termination starts a separate thread that waits one second and then calls
		// checkLinphoneRSS, even when the call was not in the list.
		Runnable r = new Runnable() {
			public void run() {
				try {Thread.sleep(1000);} catch (InterruptedException e){}
				phoneApp.checkLinphoneRSS();
			}
		};
		(new Thread(r,"PAC: End Call Check RSS Thread")).start();
	}

	/**
	 * dropAllCalls is notified to terminate all current calls when the application
	 * is being terminated.
	 */
	public synchronized boolean dropAllCalls() {
		boolean result = false;

		// Calls are terminated but left in the list; result is true if at least one terminate
		// succeeded.
		for (int i = 0; i < calls.size(); i++) {
			try {
				((PhoneCall) calls.get(i)).voipCall.terminate();
				result = true;
			} catch (Exception e) {
				Logger.error("Error" + appType + "terminating call " + i, e);
			}
		}

		return result;
	}

	/**
	 * Removes all calls and marks each of them as terminated.
	 */
	public synchronized void releaseAllCalls() {
		while (calls.size() > 0) {
			// Removing from the front until empty takes every call, including any that
			// terminated() might add back while this lock is held.
			PhoneCall phCall = (PhoneCall)calls.remove(0);

			phCall.terminated();
		}
	}

	/**
	 * Takes a (very limited) regular expression and applies it to a string.
	 * 
	 * @param text the string to be compared to.
	 * @param wildcard the expression to be applied.
	 * 
	 * @return true if text matches expression, false otherwise.
	 */
	public boolean wildcardMatch(String text, String wildcard) {
		if ((text == null) && (wildcard == null)) {
			return true;
		} else if ((text == null) || (wildcard == null)) {
			return false;
		} else {
			// For example "12*3?" splits into "12", "*", "3", "?".
			String[] wcs = splitOnTokens(wildcard);

			boolean anyChars = false;
			int textIdx = 0;
			int wcsIdx = 0;
			int textLength = text.length();
			int wcsLength = wcs.length;

			while ((wcsIdx < wcsLength) && (textIdx < textLength)) {
				if (wcs[wcsIdx].equals("?")) {
					++textIdx;
					anyChars = false;

				} else if (wcs[wcsIdx].equals("*")) {
					anyChars = true;

				} else {
					if (anyChars) {
						// Try each occurrence of the next string at or after the current position
						StringBuffer rest = new StringBuffer();
						for (int j = wcsIdx + 1; j < wcsLength; ++j) {
							rest.append(wcs[j]);
						}
						int p = text.indexOf(wcs[wcsIdx], textIdx);
						while (p != -1) {
							if (wildcardMatch(text.substring(p + wcs[wcsIdx].length()), rest.toString())) {
								return true;
							}
							p = text.indexOf(wcs[wcsIdx], p + 1);
						}
						return false;
					} else {
						// Check the characters match
						if (!text.startsWith(wcs[wcsIdx], textIdx)) {
							return false;
						}
					}

					// Increment string and reset flag
					textIdx += wcs[wcsIdx].length();
					anyChars = false;
				}

				++wcsIdx;
			}

			// Both strings should have been consumed
			// or the expression ends in * or is blank
			// otherwise return false
			if (wcsIdx < wcsLength) {
				// Leftover tokens are accepted only when exactly one remains and it is "*" or "".
				if (((wcsIdx + 1) != wcsLength) || (!(wcs[wcsIdx].equals("*") || wcs[wcsIdx].equals("")))) {
					return (false);
				}
			}

			// A trailing "?" can push textIdx past the end when the text is too short.
			if (textIdx > textLength) {
				return false;
			}

			if (textIdx < textLength) {
				// Characters remain but expression is finished
				if (!anyChars) {
					return false;
				}
			}

			return true;
		}
	}

	/**
	 * Splits a string containing wildcard characters into tokens. The tokens
	 * are the character in the original string, combined into contiguous
	 * strings, and the wildcard characters.
	 * 
	 * @param text the string to be tokenized.
	 * 
	 * @return an array representing the resulting tokens.
	 */
	private String[] splitOnTokens(String text) {
		// A pattern without wildcards becomes one literal token, so it must equal the text
		// exactly.
		if ((text.indexOf("?") == -1) && (text.indexOf("*") == -1)) {
			return new String[] { text };
		} else {
			char[] array = text.toCharArray();
			Vector list = new Vector();

			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < array.length; ++i) {
				if ((array[i] == '?') || (array[i] == '*')) {
					if (buffer.length() != 0) {
						list.addElement(buffer.toString());
						buffer.setLength(0);
					}

					list.add(new String(new char[] { array[i] }));
				} else {
					buffer.append(array[i]);
				}
			}

			if (buffer.length() != 0) {
				list.addElement(buffer.toString());
			}

			String[] res = new String[list.size()];
			list.copyInto(res);

			return res;
		}
	}
}
