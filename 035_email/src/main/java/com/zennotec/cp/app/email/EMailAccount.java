/*
 * Holds one mail account's settings in public fields and, on the first getAccountProperties call,
 * turns them into a Hashtable keyed pop3_*, smtp_*, display_name, e_mail and download_attachments.
 * The table is cached, so fields set later are not seen until dispose() clears it. equals compares
 * these tables, so two accounts are equal when their built properties match.
 */
package com.zennotec.cp.app.email;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * One mail account: its servers, login, poll cycle and filters.
 */
public class EMailAccount {
	public String pop3_server;
	public int pop3_port;
	public String smtp_server;
	public int smtp_port;
	public String account_name;
	public String user_id;
	public String user_password;
	public byte poll_cycle;
	public HashSet include_list = new HashSet();
	public ArrayList exclude_list = new ArrayList();
	public byte max_age;
	public byte user_level;
	
	private Dictionary accountProperties = null;

	public EMailAccount() {}
	
	public void dispose() {
		include_list = null;
		exclude_list = null;
		accountProperties = null;
	}
	
	public Dictionary getAccountProperties() {
		if (accountProperties == null) {
			accountProperties = new Hashtable();

			// Port and credentials go in only when the server is set; user_id and user_password
			// feed both the pop3 and the smtp keys.
			if (pop3_server != null) {
				accountProperties.put("pop3_server", pop3_server);
				accountProperties.put("pop3_port", "" + pop3_port);

				if (user_id != null) {
					accountProperties.put("pop3_user", user_id);
				}

				if (user_password != null) {
					accountProperties.put("pop3_password", user_password);
				}
			}

			if (smtp_server != null) {
				accountProperties.put("smtp_server", smtp_server);
				accountProperties.put("smtp_port", "" + smtp_port);
				
				if (user_id != null) {
					accountProperties.put("smtp_user", user_id);
				}

				if (user_password != null) {
					accountProperties.put("smtp_password", user_password);
				}
			}

			if (account_name != null) {
				accountProperties.put("display_name", account_name);
				
				if (account_name.indexOf("@") == -1) {
					accountProperties.put("e_mail", (account_name.startsWith("\"") ? 
						"" : "\"") + account_name + 
						(account_name.endsWith("\"") ? "" : "\""));
				} else {
					accountProperties.put("e_mail", account_name);
				}
			}

			accountProperties.put("download_attachments", Boolean.FALSE);
		}

		return accountProperties;
	}

	public boolean equals(Object obj) {
		if (obj instanceof EMailAccount) {
			return getAccountProperties().equals(((EMailAccount)obj).
						getAccountProperties());
		}

		return false;
	}
}
