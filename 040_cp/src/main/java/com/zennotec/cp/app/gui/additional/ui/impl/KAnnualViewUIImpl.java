package com.zennotec.cp.app.gui.additional.ui.impl;

import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KFonts;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.additional.KAnnualView;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.MouseListener;
import com.zalnoren.mgui.event.MouseMotionListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.ui.ComponentUI;
import com.zalnoren.mgui.ui.ComponentUIImpl;

/**
 * Historical view for annual tracking.
 *
 */
public class KAnnualViewUIImpl extends ComponentUIImpl implements KSections, KFonts, KColors, MouseListener,
    MouseMotionListener {
	
  private Color dayColorNormal;
  private Color dayColorMarked;
  private Color functionLine;
  private Color highlightedColor;

  private boolean isPressed;
  private boolean isArmed;
  private int textY;

  protected static final int leftInset = 5;
  protected static final int topInset = 6;
  
  protected static final int horizontalGap = 3;  
  protected static final int verticalGap = 3;
  protected static final int INSETS_LEFT = 5;
  protected static final int INSETS_RIGHT = 5;
  protected static final int INSETS_BOTTOM = 7;  
  
  protected static final Dimension dayRect = Dimension.getDimension(20, 16);

  /**
   * Should return new user interface implementation for the given 
   * <code>component</code>.
   *
   * @param component the PComponent for which a user interface 
   *                       implementation should be created.
   * @return new user interface implementation.
   */
  public static ComponentUI createUI(PComponent component) {
    return new KAnnualViewUIImpl();
  }

  /**
   * Performs initializing work for the given <code>component</code>. It should 
   * be called when the component is added to UI hierarchy tree. It gives 
   * possibility to the UI handler to initialize installed PComponent instance.
   *
   * @param component the PComponent that should be initialized.
   */
  public void installUI(PComponent component) {
    KAnnualView view = (KAnnualView) component;
    installDefaults(view);
    installListeners(view);
  }

  protected void installDefaults(KAnnualView view) {
    this.functionLine = LookAndFeel.
                           getLFColor("AnnualView", "Function Line Default");
    this.dayColorNormal = LookAndFeel.
                             getLFColor("AnnualView", "Day Default");
    this.dayColorMarked = LookAndFeel.
                             getLFColor("AnnualView", "Day Marked");
    Color fg = LookAndFeel.getLFColor("AnnualView", "Foreground");
    Font f1 = LookAndFeel.getLFFont("AnnualView", "Font");
    
    view.setFont(f1);
    view.setForeground(fg);
    
    Image background = 
    	ImageManager.getImage("CP_CF","def","CP_CF6.4.3-app");
       view.setBackgroundImage(background);
       view.setBackgroundImageDrawStyle(5);
       
    this.isArmed = false;
    this.isPressed = false;
    this.highlightedColor = LookAndFeel.getLFColor("AnnualView",
                                                   "Highlight Background");
    // textY is fixed from the height at install time, so a later resize does not move the name
    // baseline.
    this.textY = view.getHeight() - INSETS_BOTTOM;
  }

  /**
   * The highlight color and the listeners are not cleared here. uninstallUI removes the listeners
   * separately, first.
   */
  protected void uninstallDefaults(PComponent comp) {
    functionLine = null;
    dayColorNormal = null;
    dayColorMarked = null;
  }

  private void installListeners(KAnnualView view) {
    view.addMouseListener(this);
    view.addMouseMotionListener(this);
  }
  
  /**
   * Should make the opposite of what method <code>installUI()</code> does, 
   * that is removes initializations made for the given PComponent.
   *
   * @param c the PComponent for which the initialized the UI handler removal 
   *          is being performed.
   */
  public void uninstallUI(PComponent c) {
    KAnnualView view = (KAnnualView) c;
    uninstallListeners(view);
    uninstallDefaults(view);
  }

  private void uninstallListeners(KAnnualView view) {
    view.removeMouseListener(this);
    view.removeMouseMotionListener(this);
  }  
  
  /**
   * Should update the representation of the given <code>component</code>. This
   * method may be called before painting of the given PComponent and in 
   * this method may be cleared the background of the PComponent or perform 
   * procedures that should be done for every paint(redraw) operation.
   *
   * @param g the current graphics that is used for painting.
   * @param c the PComponent for which the update is performed.
   */  
  public void update(Graphics g, PComponent c) {
    Rectangle clip = g.getClipBounds();
    int width = c.getWidth();
    int height = c.getHeight();

    if (c.isOpaque()) {
      // The highlight fill is used only while the button is held and the pointer is still inside
      // the view, which is what mouseDragged keeps in isArmed.
      if (isPressed && isArmed) {
        g.setColor(highlightedColor);
        // With no clip set, the whole component is filled and a rectangle is created so that it
        // can be restored and recycled below.
        if(clip == null) {
          clip = Rectangle.getRectangle(0, 0, width, height);
        }
        g.fillRect(clip.x, clip.y, clip.width, clip.height);
      } else {
        Image image = c.getBackgroundImage();
        if (image != null) {
          drawBackgroundImage(g, c, image, c.getBackgroundImageDrawStyle(), 0,0, 
                              width, height);
        }
      }
    }

    paint(g, c);
    // The clip is restored after paint and the rectangle is handed back to the Recycler, so it
    // must not be used after this point.
    if (clip != null) {
      g.setClip(clip.x, clip.y, clip.width, clip.height);
      Recycler.recycle(clip);
    }
  }  
  
  /**
   * Should do the actual paint of the given <code>component</code>. This 
   * method is called after update() and it does not have any influence 
   * where it should be called. It is used in display composition.
   *
   * @param comp the PComponent that should be displayed.
   * @param g the current graphics that is used for painting.
   */
  public void paint(Graphics g, PComponent comp) {
    KAnnualView view = (KAnnualView) comp;
    int ww = view.getWidth();

    g.setColor(functionLine);
    g.drawLine(0, 0, ww, 0);
    int count = view.getDayCount();
    int[] marked = view.getMarkedDays();
    boolean isMarked;
    boolean isRightToLeft = view.isRightToLeft(); 
    for (int i = 0; i < count; i++) {
      isMarked = false;
      // Linear search over the marked array for every day. The array must be non-null, but it may
      // be empty, and then every cell uses the normal color.
      for (int j = 0; j < marked.length; j++) {
        if (i == marked[j]) {
          isMarked = true;
          break;
        }
      }
      g.setColor(isMarked ? dayColorMarked : dayColorNormal);
      // Cells wrap every 8 days. For example i = 9 gives column 1, so x = 5 + 1 * (20 + 3) = 28,
      // and row 1, so y = 6 + 1 * (16 + 3) = 25.
      int x = leftInset + (i % 8) * (dayRect.width + horizontalGap);
      // In right-to-left mode the x position is mirrored against the width, so column 0 sits on
      // the right edge.
      x = isRightToLeft ? ww - x - dayRect.width : x;
      g.fillRect(x, topInset + (i / 8) * (dayRect.height + verticalGap), 
                 dayRect.width, dayRect.height);
    }

    // draw the name of the KAnnualView
    String name = view.getName();
    if (name != null && name.length() > 0) {
      int llx;
      Font f = view.getFont();
      if (isRightToLeft) {
        llx = leftInset;
      }
      else {
       // The name is right-aligned, 5 pixels from the right edge, and clamped to leftInset so that
       // a long name is never drawn starting off the left side.
       llx = ww - INSETS_RIGHT - f.getStringWidth(name);
        llx = llx < leftInset ? leftInset : llx;       
      }

      g.setColor(view.getForeground());
      g.setFont(f);
      g.drawString(name, llx, textY);
    }
  }

  public void mouseClicked(MouseEvent e) {
  }

  public void mousePressed(MouseEvent e) {
    if (e.isConsumed()) {
      return;
    }
    if (PGUIUtilities.isLeftMouseButton(e)) {
      KAnnualView view = (KAnnualView) e.getSource();
      // A press outside the view's bounds is ignored and neither arms nor highlights the view.
      if (! view.contains(e.getPoint())) {
        return;
      }
      isArmed = true;
      isPressed = true;
      view.repaint();
    }
  }

  public void mouseReleased(MouseEvent e) {
    if (e.isConsumed()) {
      return;
    }
    // isPressed is cleared on every unconsumed release, even one that did not start here, so the
    // highlight always goes away.
    isPressed = false;
    KAnnualView view = (KAnnualView) e.getSource();
    view.repaint();
    // The action fires only when the release happens while armed, that is, with the pointer inside
    // the view. Dragging out before releasing cancels it.
    if (isArmed) {
    	view.fireActionPerformed();
    }
    isArmed = false;
  }

  public void mouseEntered(MouseEvent e) {
  }

  public void mouseExited(MouseEvent e) {
  }

  public void mouseMoved(MouseEvent e) {
  }

  public void mouseDragged(MouseEvent e) {
    if (e.isConsumed()) {
      return;
    }
    KAnnualView view = (KAnnualView) e.getSource();

    // While the button is held, armed follows whether the pointer is inside. The view repaints
    // only when that state actually changes.
    if (isPressed) {
      boolean armed = view.contains(e.getPoint());
      if (isArmed != armed) {
        isArmed = armed;
        view.repaint();
      }
    }
  }
}
