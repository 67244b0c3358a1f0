/*
 * Swaps in the next slideshow image: when run, it sets the given pixmap as the background of the
 * panel's imagePanel and starts fadeAnimation forward. Each step is skipped when the field it
 * needs is null.
 */
package com.zennotec.cp.impl.gui.screensaver;

import com.zennotec.cp.app.gui.util.QTRunnable;
import com.trolltech.qt.gui.QPixmap;

class SlideshowPanelFadeInNextImage extends QTRunnable
    {
            private final QPixmap nextImage;
            private final SlideshowPanel panel;

            SlideshowPanelFadeInNextImage( SlideshowPanel panel, QPixmap nextImage )
            {
                      this.panel = panel;
                      this.nextImage = nextImage;
            }

            public void safeRun()
            {
                      // The background is replaced before the animation starts, so the fade runs
                      // over the new image.
                      if( this.panel.imagePanel != null )
                              this.panel.imagePanel.setBackground( this.nextImage );
                      if( this.panel.fadeAnimation != null )
                              this.panel.fadeAnimation.startForward();
            }
    }
