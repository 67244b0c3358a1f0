/*
 * Holds one voice message's timestamp, length and addressant list, with a read flag per addressant
 * kept in isRead at the same index as in addressants.
 */
package com.zennotec.cp.app.voicemsg.impl;

import com.zennotec.cp.app.voicemsg.VoiceMessage;

public class VoiceMsg implements VoiceMessage
{
    long timestamp;
    long length;
    
    int[] addressants;
    boolean isNew = false;
    boolean[] isRead;
    
    VMControl control;
    
    public VoiceMsg(VMControl control)
    {
        this.control = control;
    }
    
    public boolean isRead(int addressant)
    {
        // Addressant 0 asks about all recipients and gives true only if every flag is set, while
        // an unknown addressant counts as read. For example, with addressants {5, 7} and isRead
        // {true, false}, 7 and 0 give false and 9 gives true.
        if(addressant == 0)
        {
            for(int i = 0; i < isRead.length; i++)
            {
                if(!isRead[i])
                {
                    return false;
                }
                
            }
            return true;
        }
        
        for(int i = 0; i < addressants.length; i++)
        {
            if(addressants[i] == addressant)
            {
                return isRead[i];
            }
            
        }
        return true;
        
    }
    
    public int[] getaAdressants() { return addressants; }
    public long  getTimestamp() { return timestamp; }
    public long  getLength() { return length; }
}
