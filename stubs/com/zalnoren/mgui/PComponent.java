// Stand-in for com.zalnoren.mgui.PComponent (maker's mgui GUI toolkit): base of the components.
// Plain: there is no display; it keeps bounds, children and listeners, paints nothing, and
// passes property changes to its listeners.
package com.zalnoren.mgui;

import com.zalnoren.mgui.event.ComponentListener;
import com.zalnoren.mgui.event.HierarchyBoundsListener;
import com.zalnoren.mgui.event.HierarchyListener;
import com.zalnoren.mgui.event.PropertyChangeEvent;
import com.zalnoren.mgui.event.PropertyChangeListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Rectangle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PComponent {

    /** Layer above the normal content, used for overlays. */
    public static final int PALETTE_LAYER = 100;

    protected Color background;
    protected Rectangle _bounds = new Rectangle(0, 0, 0, 0);
    protected boolean disposed;

    private boolean opaque;
    private boolean rightToLeft;
    private boolean componentFitsWidth;
    private boolean componentFitsHeight;
    private PComponent parent;
    private final List<PComponent> children = new CopyOnWriteArrayList<PComponent>();
    private final List<Object> listeners = new CopyOnWriteArrayList<Object>();

    public void setOpaque(boolean opaque) {
        this.opaque = opaque;
    }

    public void setBounds(int x, int y, int width, int height) {
        _bounds = new Rectangle(x, y, width, height);
    }

    public Rectangle getBounds() {
        return new Rectangle(_bounds.x, _bounds.y, _bounds.width, _bounds.height);
    }

    public void add(PComponent child, int layer, int index) {
        if (child.parent != null) {
            child.parent.remove(child);
        }
        child.parent = this;
        children.add(Math.max(0, Math.min(index, children.size())), child);
    }

    public void remove(PComponent child) {
        if (children.remove(child)) {
            child.parent = null;
        }
    }

    public void repaint() {
    }

    public void paintImmediately() {
    }

    public void paint(Graphics g) {
        paintComponent(g);
    }

    protected void paintComponent(Graphics g) {
    }

    public void updateUI() {
    }

    public boolean isRightToLeft() {
        return rightToLeft;
    }

    public void setRightToLeft(boolean rightToLeft) {
        this.rightToLeft = rightToLeft;
    }

    public void setComponentFitsWidth(boolean fits) {
        componentFitsWidth = fits;
    }

    public void setComponentFitsHeight(boolean fits) {
        componentFitsHeight = fits;
    }

    public void addHierarchyListener(HierarchyListener l) {
        listeners.add(l);
    }

    public void addHierarchyBoundsListener(HierarchyBoundsListener l) {
        listeners.add(l);
    }

    public void addComponentListener(ComponentListener l) {
        listeners.add(l);
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        listeners.add(l);
    }

    protected void firePropertyChange(String name, Object oldValue, Object newValue) {
        if (oldValue != null && oldValue.equals(newValue)) {
            return;
        }
        PropertyChangeEvent e = new PropertyChangeEvent(this, name, oldValue, newValue);
        for (Object l : listeners) {
            if (l instanceof PropertyChangeListener) {
                ((PropertyChangeListener) l).propertyChange(e);
            }
        }
    }

    protected void firePropertyChange(String name, boolean oldValue, boolean newValue) {
        firePropertyChange(name, Boolean.valueOf(oldValue), Boolean.valueOf(newValue));
    }

    public void dispose() {
        disposed = true;
        if (parent != null) {
            parent.remove(this);
        }
        children.clear();
        listeners.clear();
    }

    /** Layer of components being dragged, above all others. */
    public static final int DRAG_LAYER = 400;

    private final java.util.BitSet flags = new java.util.BitSet();
    private boolean visible = true;
    private com.zalnoren.mgui.gfx.Dimension minimumSize;

    public void add(PComponent child) {
        add(child, 0, Integer.MAX_VALUE);
    }

    public void add(PComponent child, int layer) {
        add(child, layer, Integer.MAX_VALUE);
    }

    public PComponent getParent() {
        return parent;
    }

    /** Sets one of the toolkit's numbered component flags; the stand-in only keeps it. */
    public void setFlag(int flag, boolean on) {
        flags.set(flag, on);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    /** Visible, and on a visible desktop through visible parents. */
    public boolean isShowing() {
        return visible && (parent != null ? parent.isShowing() : this instanceof Desktop);
    }

    public int getWidth() {
        return _bounds.width;
    }

    public int getHeight() {
        return _bounds.height;
    }

    public void setMinimumSize(com.zalnoren.mgui.gfx.Dimension size) {
        minimumSize = size;
    }

    public void repaint(int x, int y, int width, int height) {
    }

    public void removeHierarchyListener(HierarchyListener l) {
        listeners.remove(l);
    }

    public void removeHierarchyBoundsListener(HierarchyBoundsListener l) {
        listeners.remove(l);
    }

    public boolean isDisposed() {
        return disposed;
    }
}
