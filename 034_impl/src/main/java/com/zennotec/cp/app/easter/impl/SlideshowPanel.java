package com.zennotec.cp.app.easter.impl;

import com.zennotec.cp.app.easter.impl.activator.Activator;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.MouseListener;
import com.zalnoren.mgui.event.MouseMotionListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

import org.osgi.framework.BundleContext;

public class SlideshowPanel extends KPanel implements ActionListener {

    private static int OPERATION_FADE = 1;
    private static int OPERATION_FLY = 2;
    private static int OPERATION_ZOOM = 4;
    
    private String[] bjeImages;
    private URL[] psImages;
    private int current;
    private File bjeImagesFolder;
    private Timer fadeTimer;
    private boolean stopFade;
    private boolean stopped;
    private Timer zoomOutTimer;
    private boolean stopZoom;
    private boolean fromFolder = false;
    private Image backgroundImg;
    private int alpha;
    private MouseListener listener;
    private MouseMotionListener motionListener;
    
    private int operationType;
    private float currentX;
    private float currentY;
    private float dx;
    private float dy;
    private int zoomSteps;
    
    public SlideshowPanel(BundleContext bc) {
        super(null, "Slide show panel");
        fadeTimer = new Timer(5000, this);
        try {
            Vector temp = new Vector();
            // Bundle entries are collected first; if the folder listing below finds images, it
            // takes precedence over these.
            Enumeration entries = bc.getBundle().findEntries("resources", "*", false);
            while (entries.hasMoreElements()) {
                temp.add(entries.nextElement());
            }
            psImages = new URL[temp.size()];
            temp.copyInto(psImages);
            
            // Sort it so we show images in alphabetical order
            Arrays.sort(psImages, new Comparator() {
                public int compare(Object o1, Object o2) {
                    URL u1 = (URL)o1;
                    URL u2 = (URL)o2;
                    return u1.toString().compareTo(u2.toString());
                }
            });
            if (isDebugOn()) {
                System.out.println("Loaded " + psImages.length + " images from easter.jar/resources");
                for (int i = 0; i < psImages.length; i++) {
                    System.out.println(psImages[i]);
                }
            }
        } catch (Exception e) {
            if (isDebugOn()) {
                System.out.println("Cannot load images from easter.jar/resources");
                e.printStackTrace();
            }
        }
        
        final String folderLocation = System.getProperty("com.zennotec.easter", "/static/pictures");
        try {
            bjeImagesFolder = new File(folderLocation);
            // Only .jpg, .jpeg and .png names, checked case-insensitively. list() returns null if
            // the folder is missing or unreadable.
            bjeImages = bjeImagesFolder.list(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    name = name.toLowerCase();
                    return (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"));
                }
            });
            if (bjeImages != null) {
                Arrays.sort(bjeImages);
            }
            // fromFolder is true only for a non-empty listing, so getImage never takes the modulo
            // over an empty folder list.
            if (bjeImages == null || bjeImages.length == 0) {
                fromFolder = false;
                if (isDebugOn()) {
                    System.out.println("No images in folder " + folderLocation);
                }
            } else {
                fromFolder = true;
                if (isDebugOn()) {
                    System.out.println("Loaded " + bjeImages.length + " images from folder " + folderLocation);
                }
            }
        } catch (Exception e) {
            fromFolder = false;
            if (isDebugOn()) {
                System.out.println("Cannot load images from folder " + folderLocation);
                e.printStackTrace();
            }
        }
        // -1 makes the first forward getImage show index 0.
        current = -1;
        
        // Create a black image, used as the background during transitions
        Env env = Env.getShared();
        // Fixed 800x480, matching the coordinate ranges assumed by the zoom code.
        backgroundImg = env.createImage(800, 480);
        int[] imageData = backgroundImg.getImageData();
        for (int i = 0; i < imageData.length; i++) {
            imageData[i] = Color.black.getRGB();
        }
        backgroundImg.setImageData(imageData, 32);
    }

    /**
     * The listener is kept so each temporary overlay panel can be given it. Otherwise clicks
     * landing on an overlay would not reach it.
     */
    public void addMouseListener(MouseListener listener) {
        this.listener = listener;
        super.addMouseListener(listener);
    }
    
    public void addMouseMotionListener(MouseMotionListener motionListener) {
        this.motionListener = motionListener;
        super.addMouseMotionListener(motionListener);
    }
    
    /**
     * The panel's current background and the shared black image are both disposed. The timers are
     * stopped so no transition starts on a disposed panel.
     */
    public void dispose() {
        super.dispose();
        Image bg = getBackgroundImage();
        if (bg != null) {
            bg.dispose();
        }
        if (backgroundImg != null) {
            backgroundImg.dispose();
            backgroundImg = null;
        }
        bjeImages = null;
        psImages = null;
        fadeTimer.stop();
        if (zoomOutTimer != null) {
            zoomOutTimer.stop();
        }
    }
    
    boolean hasImages() {
        // Only a null array counts as no images here; an empty bundle array still passes.
        if ((fromFolder && bjeImages == null) || (!fromFolder && psImages == null)) {
            if (isDebugOn()) {
                System.out.println("No images found in " + (fromFolder ? "folder" : "bundle"));
            }
            return false;
        }
        return true;
    }
    
    void startSlideshow() {
        // Clearing the background makes the first fade skip the fade-out phase, since previous is
        // null.
        setBackgroundImage(null);
        current = -1;
        stopped = false;
        // The transition sleeps between frames, so it is handed to Activator.execute instead of
        // running in the caller.
        Activator.execute(new Runnable() {
            public void run() {
                switchImageFade();
            }
        });
    }
    
    void stopSlideshow() {
        // The timers are stopped so no new transition is scheduled after this call.
        stopped = true;
        operationType = 0;
        fadeTimer.stop();
        if (zoomOutTimer != null) {
            zoomOutTimer.stop();
            zoomOutTimer = null;
        }
    }

    /**
     * Overrides the default, to ensure a black background when using a fade-in
     * effect.
     */
    public void paint(Graphics g) {
        // Fill the background with black if in the middle of a fade in/out operation
        if (operationType == OPERATION_FADE && getComponentCount() == 1) {
            g.setColor(Color.black);
            g.fillRect(0, 0, getWidth(), getHeight());
            Image image = Env.getShared().createImage(getWidth(), getHeight());
            Graphics imageGraphics = image.getGraphics();
            // The child is painted opaque only for this off-screen copy, then set back so normal
            // painting is unchanged.
            getComponent(0).setOpaque(true);
            getComponent(0).paint(imageGraphics);
            getComponent(0).setOpaque(false);
            image.setAlpha(alpha);
            g.drawImage(image, 0, 0);
            image.dispose();
        } else {
            super.paint(g);
        }
    }
    
    final KPanel getPanel() {
        return this;
    }
    
    /**
     * Simple transition effect, where the old image fades out and the new image fades in.
     */
    private void switchImageFade() {
        // The timer is stopped while a transition runs and restarted at its end, so the 5000 ms
        // delay is counted between transitions, not overlapping them.
        fadeTimer.stop();
        operationType = OPERATION_FADE;
        
        Image previous = getBackgroundImage();
        // Clone this panel using a temporary panel
        KPanel panel = new KPanel(null, "Temp panel") {
            // Events from the overlay are re-sourced to this panel, so listeners see the same
            // source whichever panel was hit.
            public void fireMouseEvent(MouseEvent event) {
                // Set the source of the event to be the outer panel
                event.setSource(SlideshowPanel.this.getPanel());
                super.fireMouseEvent(event);
            }
            public void fireMouseMotionEvent(MouseEvent event) {
                // Set the source of the event to be the outer panel
                event.setSource(SlideshowPanel.this.getPanel());
                super.fireMouseMotionEvent(event);
            }
        };
        // Ensure our temporary panel receives mouse events
        panel.addMouseListener(listener);
        panel.addMouseMotionListener(motionListener);
        panel.setBounds(0, 0, getWidth(), getHeight());
        // Tell the panel to display a copy of the old image
        panel.setBackgroundImage(previous);
        // Don't let our panel paint itself until we're done
        setFlag(12, true);
        setFlag(13, true);
        // Add the temp panel on top of ourself
        add(panel);
        // Restore the background and our paint flags
        setBackgroundImage(backgroundImg);
        setFlag(12, false);
        setFlag(13, false);
        
        // The number of steps is the number of alpha values we're going to try
        // e.g. 32 steps means alpha changes by 8 each step: 255, 247, 239, ..., 0 and 0..255
        final int steps = Integer.parseInt(System.getProperty("bje.cp.easter.steps", "32"));
    
        // The goal of this function is to have the old image fade out and the
        // new image fade in, on top of a black background, so you don't see
        // anything behind the images.
        
        // Change alpha value from 255 to 0
        if (previous != null) {
            int i;
            for (i = 0; !stopFade && i < steps; i++) {
                // With 32 steps alpha drops by 256/32 = 8: 255, 247, ..., 7. Then it is forced to
                // 0 so the old image fully disappears even when the loop ends early or steps does
                // not divide 256.
                alpha = 255 - (i * 256 / steps);
                pause();
            }
            alpha = 0;
            pause();
        }
        
        // Load the next image before we get underway with the fade-in
        Image next = stopFade ? previous : getImage(true);

        // Set the new image in the temporary panel
        panel.setFlag(12, true);
        panel.setFlag(13, true);
        panel.setBackgroundImage(next);
        panel.setFlag(12, false);
        panel.setFlag(13, false);

        if (next != previous && previous != null) {
            // Dispose of the no-longer-needed previous image
            previous.dispose();
        }
        
        if (next != null) {
            // Restore the alpha value to fully opaque
            int i;
            for (i = 0; !stopFade && i < steps; i++) {
                // Fade-in goes 0, 8, ..., 248 and is then forced to 255, so the new image ends
                // fully opaque.
                alpha = i * 256 / steps;
                pause();
            }
            alpha = 255;
            pause();
        }
        panel.removeMouseListener(listener);
        panel.removeMouseMotionListener(motionListener);

        // Move the background to this panel and remove the temp panel
        this.setFlag(12, true);
        this.setFlag(13, true);
        panel.setFlag(12, true);
        panel.setFlag(13, true);
        // The final image moves to this panel before the temp panel is removed, so it is never
        // shown without an image.
        this.setBackgroundImage(panel.getBackgroundImage());
        this.remove(panel);
        this.setFlag(12, false);
        this.setFlag(13, false);
        panel.setFlag(12, false);
        panel.setFlag(13, false);
        // Do a final repaint and dispose of the temp panel
        repaint();
        panel.dispose();
        
        operationType = 0;
        if (!stopped) {
            fadeTimer.start();
        }
    }
   
    /**
     * A transition, where both the old image fly out to the left or right
     * and a new image fly in from right or left respectively.
     */
    void switchImageFly(boolean forward) {
        fadeTimer.stop();

        // A running fade polls stopFade and ends by resetting operationType to 0. We spin until
        // then so two transitions never share the temporary panels.
        if (operationType == OPERATION_FADE) {
            stopFade = true;
            while (operationType == OPERATION_FADE) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    // Ignore
                }
            }
            stopFade = false;
            
        } else if (operationType == OPERATION_ZOOM) {
            stopZoom = true;
            if (zoomOutTimer != null) {
                // Zoom out straight away
                zoomOutTimer.stop();
                zoomOutImage();
            }
            while (operationType == OPERATION_ZOOM) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    // Ignore
                }
            }
            stopZoom = false;
        }
        
        operationType = OPERATION_FLY;
        
        // Clone this panel using an temporary panel that holds the previous image
        Image prevImage = getBackgroundImage();
        KPanel previousPanel = new KPanel() {
            public void fireMouseEvent(MouseEvent event) {
                // Set the source of the event to be the outer panel
                event.setSource(SlideshowPanel.this.getPanel());
                super.fireMouseEvent(event);
            }
        };
        previousPanel.addMouseListener(listener);
        previousPanel.setBounds(0, 0, getWidth(), getHeight());
        previousPanel.setBackgroundImage(prevImage);

        // Create another temp panel that holds the next image
        Image nextImage = getImage(forward);
        KPanel nextPanel = new KPanel() {
            public void fireMouseEvent(MouseEvent event) {
                // Set the source of the event to be the outer panel
                event.setSource(SlideshowPanel.this.getPanel());
                super.fireMouseEvent(event);
            }
        };
        nextPanel.addMouseListener(listener);
        nextPanel.setBackgroundImage(nextImage);
        // Set the next image offset to the left or right
        int dist = 10;
        // The next panel starts just off-screen on the side it flies in from: right when moving
        // forward, left when moving back.
        nextPanel.setBounds(forward ? getWidth()+dist : -getWidth()-dist, 0, getWidth(), getHeight());

        // Add the temp panels to our panel
        setFlag(12, true);
        setFlag(13, true);
        add(previousPanel);
        add(nextPanel);
        setBackgroundImage(backgroundImg);
        setFlag(12, false);
        setFlag(13, false);
        paintImmediately();
        
        // The number of steps is the number of movements we're going to use;
        // each step moves the images by width/steps pixels
        final int steps = Integer.parseInt(System.getProperty("bje.cp.easter.steps", "32"));
        
        // Move the two images
        int i;
        // Uses <= so the final step lands exactly on a full width: with i == steps the old panel
        // sits at -width or +width.
        for (i = 0; i <= steps; i++) {
            previousPanel.setFlag(14, true);
            nextPanel.setFlag(14, true);
            previousPanel.setLocation(forward ? -i*getWidth()/steps : i*getWidth()/steps, 0);
            // The next panel trails the old one by dist pixels, so a 10-pixel black gap separates
            // the two images during the move.
            nextPanel.setLocation(forward ? previousPanel.getX()+previousPanel.getWidth()+dist : previousPanel.getX()-nextPanel.getWidth()-dist, 0);
            previousPanel.setFlag(14, false);
            nextPanel.setFlag(14, false);
            pause();
        }
        
        // Move the next image background to the main panel
        setBackgroundImage(nextImage);
        // And remove the temporary panels
        remove(previousPanel);
        remove(nextPanel);
        // Tidy up - dispose of the no longer needed image
        if (prevImage != null) {
            prevImage.dispose();
        }
        previousPanel.removeMouseListener(listener);
        nextPanel.removeMouseListener(listener);
        previousPanel.dispose();
        nextPanel.dispose();
        
        operationType = 0;
        if (!stopped) {
            fadeTimer.start();
        }
    }
    
    /**
     * Zooms in to a particular x,y position and then zooms out again.
     */
    void zoomInImage(int x, int y) {
        fadeTimer.stop();

        // Check which operation is currently running
        if (operationType == OPERATION_FADE) {
            // Stop the current fade
            stopFade = true;
            while (operationType == OPERATION_FADE) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    // Ignore
                }
            }
            stopFade = false;
        } else if (operationType == OPERATION_ZOOM || operationType == OPERATION_FLY) {
            // Already zooming or flying - ignore this click
            return;
        }
        
        operationType = OPERATION_ZOOM;
        
        // These are in the range 0-800 and 0-480
        if (x > 600) x = 600;
        if (x < 200) x = 200;
        if (y > 360) y = 360;
        if (y < 120) y = 120;
        
        Image bgImage = getBackgroundImage();
        KPanel zoomPanel = new KPanel() {
            public void fireMouseEvent(MouseEvent event) {
                // Set the source of the event to be the outer panel
                event.setSource(SlideshowPanel.this.getPanel());
                super.fireMouseEvent(event);
            }
            public void fireMouseMotionEvent(MouseEvent e) {
                // Set the source of the event to be the outer panel
                e.setSource(SlideshowPanel.this.getPanel());
                super.fireMouseMotionEvent(e);
            }
        };
        zoomPanel.addMouseListener(listener);
        zoomPanel.addMouseMotionListener(motionListener);
        zoomPanel.setBounds(0, 0, getWidth(), getHeight());
        zoomPanel.setBackgroundImage(bgImage);
        zoomPanel.setBackgroundImageDrawStyle(5);

        // Now we've made a clone of the image, we can enlarge this new one and
        // move it around to make it look like we're zooming in onto the image.
        
        setFlag(12, true);
        setFlag(13, true);
        add(zoomPanel);
        setFlag(12, false);
        setFlag(13, false);
        
        zoomSteps = Integer.parseInt(System.getProperty("bje.cp.easter.zoomsteps", "64"));
        
        currentX = 0;
        currentY = 0;
        // Clicks are clamped to 200..600 and 120..360 so the doubled panel always covers the view.
        // After all steps the panel is 1600x960 at offset -2*(x-200). For x=600 that is -800,
        // spanning 0..1600, and the clicked point stays fixed: 2*600-800 = 600.
        dx = ((float)(x-200) / (float)(zoomSteps/2F));
        dy = ((float)(y-120) / (float)(zoomSteps/2F));
        
        int i;
        // Each step grows the panel by 800/zoomSteps by 480/zoomSteps; with 64 steps that is 12.5
        // by 7.5, reaching exactly 1600x960.
        for (i = 0; !stopZoom && i < zoomSteps; i++) {
            zoomPanel.setFlag(14, true);
            zoomPanel.setBounds(
                    Math.round(currentX -= dx), 
                    Math.round(currentY -= dy), 
                    Math.round(800 + (i+1) * (800F/zoomSteps)), 
                    Math.round(480 + (i+1) * (480F/zoomSteps)));
            zoomPanel.setFlag(14, false);
            pause();
        }
        
        // An interrupted zoom-in skips the zoom-out animation and drops the enlarged panel at
        // once.
        if (stopZoom) {
            // Zoom was stopped - remove the zoom panel straight away
            setFlag(12, true);
            setFlag(13, true);
            remove(zoomPanel);
            setFlag(12, false);
            setFlag(13, false);
            pause();
            operationType = 0;
        } else {
            // One-shot timer: the zoomed view stays for 20 seconds before actionPerformed zooms
            // back out.
            zoomOutTimer = new Timer(20000, this);
            zoomOutTimer.setRepeats(false);
            zoomOutTimer.start();
        }
    }
    
    /**
     * Zooms out of the image.
     */
    void zoomOutImage() {
        if (operationType != OPERATION_ZOOM) {
            return;
        }
        // This relies on the zoom panel being the only child while operationType is
        // OPERATION_ZOOM.
        KPanel zoomPanel = (KPanel)getComponent(0);

        // Zoom was stopped - remove the zoom panel straight away
        if (stopZoom) {
            setFlag(12, true);
            setFlag(13, true);
            remove(zoomPanel);
            setFlag(12, false);
            setFlag(13, false);
            pause();
            operationType = 0;
            return;
        }
        
        // Now zoom back out
        int i;
        for (i = 0; !stopZoom && i < zoomSteps; i++) {
            zoomPanel.setFlag(14, true);
            // This reverses the zoom-in exactly. The same dx and dy are added back and the size
            // shrinks from 1600x960 to 800x480, so the panel ends at 0,0 full size.
            zoomPanel.setBounds(
                    Math.round(currentX += dx),
                    Math.round(currentY += dy),
                    Math.round(1600 - 800F * (i+1) / zoomSteps),
                    Math.round(960 - 480F * (i+1) / zoomSteps));
            zoomPanel.setFlag(14, false);
            pause();
        }
        // Remove the temporary panel
        setFlag(12, true);
        setFlag(13, true);
        remove(zoomPanel);
        setFlag(12, false);
        setFlag(13, false);
        pause();
        zoomPanel.removeMouseListener(listener);
        zoomPanel.dispose();
        operationType = 0;
        if (!stopped) {
            fadeTimer.start();
        }
    }

    private void pause() {
        // Each frame is painted synchronously before sleeping. The sleep length, default 1 ms, is
        // re-read every frame.
        paintImmediately();
        try {
            int sleep = Integer.parseInt(System.getProperty("bje.cp.easter.sleep", "1"));
            Thread.sleep(sleep);
        } catch (InterruptedException e) {
            // Ignore
        }
    }
    
    private Image getImage(boolean forward) {
        Image result = null;
        try {
            // Get the next image, scrolling to the front if necessary
            Env env = Env.getShared();
            if (fromFolder) {
                // Adding the length before the modulo keeps the index non-negative when stepping
                // back from 0. From the initial -1 with 5 images, forward gives (-1+1+5)%5 = 0 and
                // backward gives (-1-1+5)%5 = 3. An empty list makes the modulo throw, which is
                // caught below and yields a null image.
                current = (current + (forward ? 1 : -1) + bjeImages.length) % bjeImages.length;
                String name = bjeImages[current];
                result = env.createImage(new BufferedInputStream(new FileInputStream(new File(bjeImagesFolder, name))));
            } else {
                current = (current + (forward ? 1 : -1) + psImages.length) % psImages.length;
                result = env.createImage(psImages[current]);
            }
        } catch (Exception e) {
            // On any error, return no image
        }
        return result;
    }

    public void actionPerformed(ActionEvent e) {
        // The fade runs via Activator.execute, while the zoom-out runs directly in the timer
        // callback.
        if (e.getSource().equals(fadeTimer)) {
            Activator.execute(new Runnable() {
                public void run() {
                    switchImageFade();
                }
            });
        } else if (e.getSource().equals(zoomOutTimer)) {
            zoomOutImage();
        }
    }
   
    public boolean isFromFolder() {
        return fromFolder;
    }

    private static boolean isDebugOn() {
        return KEasterEggsApp.isDebugOn();
    }
}
