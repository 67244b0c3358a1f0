/*
 * Shows one user image inside an inner panel, centred by the component acting as its own layout
 * manager, and on each timer tick moves that panel to a random offset. startSingleImage loads the
 * file from the images folder under the storage root, shrinking it to fit 820x500, and sets it as
 * the panel's background before starting the timer. stopSingleImage stops the timer and detaches
 * and disposes the image. The timer callback and the layout methods both read the panel's
 * background image and share this object's lock.
 */
package com.zennotec.cp.app.gui.additional;

import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.LayoutManager;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Image;

import java.io.File;
import java.io.IOException;
import java.util.Random;

public class KSingleImage extends PComponent implements ActionListener, LayoutManager
{
    /**
     * Background image panel
     */
    private KPanel singleImage;

    /**
     * Timer for moving the displayed image.
     */
    private Timer timer;

    private Random randomGen = new Random();

    public KSingleImage()
    {
        Color backgroundColor = LookAndFeel.getLFColor("Screen Saver", "Background");
        setBackground(backgroundColor);

        singleImage = new KPanel();
        singleImage.setBackgroundImageDrawStyle(3);

        add(singleImage);
        // Registering itself as layout manager makes layout() the code that sizes and positions
        // the inner panel.
        setLayout(this);
    }

    public synchronized void startSingleImage(String path)
    throws IOException
    {
        Image image = getImage(path);
        if(image == null)
        {
            throw new IOException("Cannot load image: " + path);
        }

        singleImage.setBackgroundImage(image);
        // Sizes and centres the panel to the new image before the timer first moves it.
        doLayout();

        // This component is the timer's listener, so each tick arrives in actionPerformed.
        timer = new Timer(10000, 10000, true, this, 0);
        timer.start();
    }

    public synchronized void stopSingleImage()
    {
        if(timer != null)
        {
            timer.stop();
        }

        // The image is detached before it is disposed, so later ticks and layouts find null and
        // return early.
        Image image = singleImage.getBackgroundImage();
        singleImage.setBackgroundImage(null);

        if(image != null && !image.isDisposed())
        {
            image.dispose();
        }
    }

    // ActionListener implementation
    public synchronized void actionPerformed(ActionEvent e)
    {
        Image image = singleImage.getBackgroundImage();

        if(image == null)
        {
            return;
        }

        if(image.isDisposed())
        {
            return;
        }

        int compWidth = getWidth();
        int compHeight = getHeight();

        // A component not yet laid out has no size, so there is nothing to place the image
        // against.
        if(compWidth <= 0 || compHeight <= 0)
        {
            return;
        }

        // The offset stays within the size difference: an image 1000 wide in an 800 wide component
        // gives 1..200, then negated below to -200..-1, so the image still covers the component; a
        // 600 wide image gives 1..200, keeping its right edge at or inside 800.
        int x = getRandom(Math.abs(image.getWidth() - compWidth)) + 1;
        int y = getRandom(Math.abs(image.getHeight() - compHeight)) + 1;

        if(image.getWidth() > compWidth)
        {
            x = -x;
        }

        if(image.getHeight() > compHeight)
        {
            y = -y;
        }

        singleImage.setLocation( x, y );
    }

    private int getRandom(int max)
    {
        // Random.nextInt rejects a bound of zero, which happens when image and component are the
        // same size; a bound of 1 always yields 0.
        if(max == 0)
        {
            max = 1;
        }

        return randomGen.nextInt(max);
    }

    private Image getImage(String imageFile)
    throws IOException
    {
        boolean resized = false;

        // check if the requested image file is in the
        // resources/images folder of the storage root
        File userImagesFolder = new File(
                System.getProperty("mbs.storage.root", "storage") +
                File.separator +
                "resources" +
                File.separator +
                "images"
        );

        // Both checks fail with an IOException that names the path, before the image manager is
        // asked for the file.
        if(!(userImagesFolder.exists() && userImagesFolder.isDirectory()))
        {
            throw new IOException("Not existing images folder: " +
                                  userImagesFolder.getAbsolutePath()
                                 );
        }

        File file = new File(userImagesFolder, imageFile);

        if(!(file.exists() && !file.isDirectory()))
        {
            throw new IOException("Not existing image file: " + file.getAbsolutePath());
        }

        Image image = ImageManager.getUserImage(imageFile);
        if(image != null)
        {
            int width = image.getWidth();
            int height = image.getHeight();

            // scale the image down, keeping its aspect ratio,
            // if it is bigger than 820x500
            if(width > 820)
            {
                // Integer arithmetic truncates: 1000x1200 becomes 820x984 here, then 416x500 in
                // the height step below.
                height = (height * 820 )/width;
                width = 820;
                resized = true;
            }

            if(height > 500)
            {
                width = (width * 500)/height;
                height = 500;
                resized = true;
            }

            if(resized)
            {
                Image newImage = image.getScaledInstance(width, height, 1);
                // The unscaled image is disposed once its scaled copy exists, so only the copy is
                // kept.
                image.dispose();
                image = newImage;
            }
        }

        return image;
    }

    public void addLayoutComponent(PComponent comp, Object constraints) { /* Nothing to do */ }

    public void removeLayoutComponent(PComponent comp) { /* Nothing to do */ }

    public synchronized Dimension getMinimumLayoutSize(PComponent parent)
    {
        Image image = singleImage.getBackgroundImage();
        return (image == null || image.isDisposed()) ? Dimension.getDimension(0,0) : Dimension.getDimension(image.getWidth(), image.getHeight());
    }

    public Dimension getPreferredLayoutSize(PComponent parent)
    {
        return null;
    }

    public Dimension getMaximumLayoutSize(PComponent parent)
    {
        return null;
    }

    public void invalidateLayout(PComponent parent) { /* Nothing to do */ }

    public synchronized void layout(PComponent parent)
    {
        Image image = singleImage.getBackgroundImage();

        if(image == null || image.isDisposed())
        {
            return;
        }

        singleImage.setSize(image.getWidth(), image.getHeight());
        // When the image is larger than the component, these offsets are negative and the panel
        // overhangs both sides equally.
        singleImage.setLocation((getWidth() - image.getWidth())/2, (getHeight() - image.getHeight())/2);
    }

}
