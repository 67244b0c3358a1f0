package com.zennotec.cp.impl.gui.des;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.des.DESApplication;
import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.app.guimodel.KShell;
import com.zennotec.cp.app.impl.des.DESApplicationTest;
import com.zennotec.cp.impl.app.guimodel.KShellImpl;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.linphone.CallListener;
import com.zennotec.cp.sys.linphone.VoipCall;
import com.zennotec.cp.sys.pac.PhoneApplicationContainer;

import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Test;

/**
 * The door-entry screen (112) of CP-DES: a call of the door station, as the linphone back end
 * hands it to the phone application container, rings on the shown screen.
 */
public class DESGUITest {

  @After
  public void delete() {
    Panel.service(ApplicationManager.class).deleteApplication("CP-DES", -1);
  }

  @Test
  public void doorStationCallRingsOnTheDoorEntryScreen() throws Exception {
    final DESApplication des = DESApplicationTest.des();
    final KShellImpl shell = (KShellImpl) Panel.service(KShell.class);
    shell.showApplicationGUI("CP-DES", -1);
    assertTrue("CP-DES is shown", Gui.waitFor(() -> shell.getActiveApplicationGUI() instanceof GUIImpl));
    MainDESPanel screen = ((GUIImpl) shell.getActiveApplicationGUI()).desPanel;
    assertFalse(screen.isRinging);

    VoipCall call = (VoipCall) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {VoipCall.class},
        (proxy, method, args) -> method.getName().equals("getCallerId") ? "sip:127.0.0.1" : null);
    final CallListener pac = (CallListener) Panel.service(PhoneApplicationContainer.class);
    assertTrue("the container takes the call", Gui.waitFor(() -> pac.incomingCall(call)));
    assertTrue(des.getActiveSession() != null);
    assertTrue("the screen rings", Gui.waitFor(() -> screen.isRinging));
  }
}
