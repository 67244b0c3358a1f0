/*
 * Registers phone applications under a name with option strings and returns a context for them;
 * unregister takes the same name.
 */
package com.zennotec.cp.sys.pac;

import com.zalnoren.mgui.nativewm.NComponent;

public interface PhoneApplicationContainer {

    public PhoneApplicationContext registerPhoneApplication(String name, PhoneApplication client, String[] linphonecOpts) throws Exception;


    public void unregister(String name);


    public NComponent getSharedNComponent();
}
