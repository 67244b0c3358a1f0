/*
 * Wraps a SIPAccount together with an integer id so that it can be stored through the
 * Externalizable stream methods and ordered by id. writeObject writes the id, then server address,
 * user name, password, router, SIP identity and realm as strings, then expires as an int.
 * readObject reads the same fields back in the same order into a new SIPAccount. The versioned
 * readObject chooses between this layout (version -1) and an older version 0 layout made of the id
 * and four strings.
 */
package com.zennotec.cp.impl.sys.linphone;

import com.zennotec.cp.sys.linphone.SIPAccount;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * record to keep account information persistently
 */

public class LinphoneAccount implements Externalizable, Comparable {
	public SIPAccount server=null;
	/**
	 * The only key used by compareTo and equals; both stream layouts write it first.
	 */
	int id=0;
	
	/**
	 * An empty record throws instead of writing partial data.
	 */
	public void writeObject(OutputStream out) throws Exception {
		if(server!=null){
			if(Logger.DEBUG)if(Logger.dbgProps[___dbgindex])Logger.debug("LinphoneAccount.java:31 --> [LinphoneAccount][writeObject] - Serialize SIPAccount object "+server.getSipServerAddress()+" "+server.getSipIdentity());
			PDataStream.writeInt(id, out);
			PDataStream.writeString(server.getSipServerAddress(), out);
			PDataStream.writeString(server.getUserName(), out);
			PDataStream.writeString(server.getPassword(), out);
			PDataStream.writeString(server.getRouter(), out);
			PDataStream.writeString(server.getSipIdentity(), out);
			PDataStream.writeString(server.getRealm(), out);
			PDataStream.writeInt(server.getExpires(), out);
		}else{
			throw new Exception("Empty LinphoneAccount!");
		}
	}

	/**
	 * Fills only a fresh record; calling it on one that already holds an account throws.
	 */
	public void readObject(InputStream in) throws Exception {
		if(server==null){
			if(Logger.DEBUG)if(Logger.dbgProps[___dbgindex])Logger.debug("LinphoneAccount.java:51 --> [LinphoneAccount][readObject] - Reading LinphoneAccount");
			id=PDataStream.readInt(in);
			String sipAddress=PDataStream.readString(in);
			String user=PDataStream.readString(in);
			String pass=PDataStream.readString(in);
			String router=PDataStream.readString(in);
			String sipId=PDataStream.readString(in);
			String realm=PDataStream.readString(in);
			int expires=PDataStream.readInt(in);
			// The constructor takes identity before router and password before user, which differs
			// from the order of the fields in the stream.
			server=new SIPAccount(sipAddress, sipId, router, pass, user, realm, expires);
			if(Logger.DEBUG)if(Logger.dbgProps[___dbgindex])Logger.debug("LinphoneAccount.java:61 --> [LinphoneAccount][readObject] - Deserialize SIPAccount object "+server.getSipServerAddress()+" "+server.getSipIdentity());
		}else{
			throw new Exception("Non empty LinphoneAccount!");
		}
	}

	/**
	 * In version 0 the second string is the identity and the third is the password; user and realm
	 * become null and expires is fixed at 360.
	 */
	private void readObjectV0(InputStream in) throws Exception {
		if(Logger.DEBUG)if(Logger.dbgProps[___dbgindex])Logger.debug("LinphoneAccount.java:69 --> [LinphoneAccount][readObjectV0] - Reading LinphoneAccount V0");
		id=PDataStream.readInt(in);
		String sipAddress=PDataStream.readString(in);
		String sipId=PDataStream.readString(in);
		String pass=PDataStream.readString(in);
		String router=PDataStream.readString(in);
		
		
		server=new SIPAccount(sipAddress, sipId, router, pass, null, null, 360);
		if(Logger.DEBUG)if(Logger.dbgProps[___dbgindex])Logger.debug("LinphoneAccount.java:76 --> [LinphoneAccount][readObjectV0] - Deserialize SIPAccount object "+server.getSipServerAddress()+" "+server.getUserName());
	}

	public void readObject(InputStream in, int ver) throws Exception {
		if(server==null){
			// A version other than -1 or 0 leaves the record empty without throwing.
			switch(ver){
				case -1:readObject(in);break;
				case 0: readObjectV0(in);break;
			}
		}else{
			throw new Exception("Non empty LinphoneAccount!");
		}
	}

	/**
	 * Sorts ascending by id: with this id at 3 and the other at 5, the result is -1.
	 */
	public int compareTo(Object o) {
		if(o instanceof LinphoneAccount){
			LinphoneAccount l=(LinphoneAccount)o;
			
			if(l.id>id)
				return -1;
			else if(l.id<id)
				return 1;
			
			return 0;
		}
		return -1;
	}
	/**
	 * Two records with the same id are equal, whatever their account data.
	 */
	public boolean equals(Object o){
		if(o instanceof LinphoneAccount){
			LinphoneAccount l=(LinphoneAccount)o;
			return l.id==id;
		}
		return false;
	}
	private static int ___dbgindex=Logger.addDebugProperty("bje.linphone.debug.LinphoneAccount");
}
