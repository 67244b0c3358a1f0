// Stand-in for the project editor's (host program) HelpUtil: the online help is a remote web site,
// not reached here; the topic asked for is printed.
package com.zennotec.ipp.core.util;

public class HelpUtil {
	public static void openHelp(String topic) {
		System.out.println("online help: " + topic);
	}
}
