/*
 * Swaps a page link button's text for a room view image loaded by path, and can stretch the button
 * over several rows. initConfigProperties reads the image path and turns frameSize into a row
 * count. createKControlFrame relies on those values to size the frame and set the image, and sends
 * any load failure to error.
 */
package com.zennotec.cp.impl.gui.cf;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.control.KControlFrame;
import com.zennotec.cp.app.gui.control.KLinkButton;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.trolltech.qt.gui.QPixmap;

public class CFRoomViewLinkButtonGUI extends CFPageLinkButtonGUI {
    private int rows;

    public CFRoomViewLinkButtonGUI(ApplicationContext appContext,
                                   CFApplicationGUIFactory factory) {
        super(appContext, factory);
    }

    public void initConfigProperties() {
        super.initConfigProperties();

        //Reset the path for the room view image
        buttonText = getString("ROOM_VIEW_PATH",null);
        // A configured size of 2 or less gives 2 rows at the unchanged width. A larger size
        // becomes size + 1 rows at width 1, so size 3 gives 4 rows by 1.
        if (frameSize <= 2) {
            rows = 2;
        } else {
            rows = frameSize + 1;
            frameSize = 1;
        }

    }

    protected byte getMaxFrameSize() {
        return (byte) (KUtils.is9Inch() ?  3 : 4);
    }

    protected KControlFrame createKControlFrame() {
        KLinkButton linkControl = (KLinkButton) super.createKControlFrame();

          // initConfigProperties always sets rows to at least 2, so this resize applies whenever
          // that method ran first. Before it runs, rows is 0 and the default size stays.
          if (rows > 1) {
              ((KComponent) linkControl).setSize(GUIConstants.getControlFrameSize(rows, frameSize));
          }

        //Set user image
        if (buttonText != null) {
            // A null image and a thrown exception both leave the button without the image and log
            // the path, but only the exception is passed along.
            try {
                QPixmap image = KSkinManager.loadUserImage(buttonText);
                if (image != null) {
                    linkControl.setButtonImage(image);
                } else {
                    error("Cannot load room view image: " + buttonText, null);
                }

            } catch (Exception e) {
                error("Cannot load room view image: " + buttonText, e);
            }
        }

        return linkControl;
    }

}
