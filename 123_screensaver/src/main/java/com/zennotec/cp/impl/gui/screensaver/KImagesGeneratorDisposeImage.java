/*
 * Releases the native resources of the generator's pending image when run: safeRun disposes
 * imageToDispose through QtJambiObject and then clears the field.
 */
package com.zennotec.cp.impl.gui.screensaver;

import com.zennotec.cp.app.gui.util.QTRunnable;
import com.trolltech.qt.QtJambiObject;

class KImagesGeneratorDisposeImage extends QTRunnable
        {
              private final SlideshowPanel.KImagesGenerator generator;

              KImagesGeneratorDisposeImage(SlideshowPanel.KImagesGenerator generator)
              {
                  this.generator = generator;
              }

              public void safeRun()
              {
                  if (this.generator.imageToDispose != null)
                  {
                      ((QtJambiObject) this.generator.imageToDispose).dispose();
                      // Clearing the field means a second run, or a run with no pending image,
                      // does nothing.
                      this.generator.imageToDispose = null;
                  }
              }
        }
