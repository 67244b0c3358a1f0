package com.zennotec.cp.impl.app.avserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.avserver.AVServer;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;
import com.zennotec.cp.sys.ncc.NetworkCameraHandler;

import org.junit.Test;

/**
 * The A/V server of the panel (063) asked over "RMCAM" messages by the INTERNAL camera driver
 * (062), both as the launcher starts them, on loopback.
 */
public class AVServerTest {

  @Test
  public void theServerAnswersAStatusRequestWithoutACamera() throws Exception {
    assertNotNull(Panel.service(AVServer.class));
    // The port comes from the system property bje.cp.ncc.rm.port. Integer.getInteger returns null
    // when the property is unset, and intValue then throws.
    NetworkCameraControl panel = Panel.service(NetworkCameraHandler.class).getNetworkCameraControl("INTERNAL",
        "127.0.0.1", Integer.getInteger("bje.cp.ncc.rm.port").intValue(), null, null, "CP-INTCOM");
    // no camera is installed in this panel (AVServerImpl: status 2)
    assertEquals(2, panel.getStatus());
  }
}
