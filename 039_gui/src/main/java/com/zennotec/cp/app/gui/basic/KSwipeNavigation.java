/*
 * Page indicator for a KSwipePanel that shows one dot per page through a lazily created
 * KSwipeNavigationUI and sizes its bounding rectangle from the page count. Page changes go through
 * the panel. The index stored here changes only when updateCurrentPage is called, which also
 * repaints. The size is computed once, and updateSize clears the flag to force a new computation.
 */
package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.basic.ui.KSwipeNavigationUI;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QPixmap;

public class KSwipeNavigation
    extends KComponent
{
    private KSwipeNavigationUI uiComp; 
    private KSwipePanel swipePanel;
    /**
     * Updated only by updateCurrentPage, not by setCurrentPage.
     */
    private int currentPageIndex;
    /* beallitás nélküli ikon */
    private QPixmap icon;
    /* kiválasztott oldal ikon */
    private QPixmap iconSelected;
    /* ikonok közötti üres hely */
    private int dotSpace;
    /*
     * jelzi, hogy a width, height mar ki van-e szamitva
     */
    private boolean initSize;
    
    protected KSwipeNavigation(KSwipePanel swipePanel) 
    {
        this.swipePanel = swipePanel;
        // kezdeti meret, a pontos meretet setSize allitja
        boundingRect = new QRectF(0, 0, 3, 3);
    }
    
    public QPixmap getIcon() {
        return icon;
    }
    
    public void setIcon(QPixmap icon) {
        this.icon = icon;
    }
    
    public QPixmap getIconSelected() {
        return iconSelected;
    }
    
    
    public void setIconSelected(QPixmap iconSelected) {
        this.iconSelected = iconSelected;
    }
    
    public int getDotSpace() 
    {
        return dotSpace;
    }
    
    public void setDotSpace(int dotSpace) 
    {
        this.dotSpace = dotSpace;
    }    
    
    
    public KComponentUI getComponentUI() {
        if (uiComp == null) {
            uiComp = new KSwipeNavigationUI();
        }
        return uiComp;
    }
    
    public KSwipePanel getSwipePanel() {
        return this.swipePanel;
    }
    
    public int getPagesCount() {
        // Counts the children of the panel's scroller; the panel must be a KScrollPanel.
        return ((KScrollPanel) swipePanel).getScroller().getChildrenCount();
    }
    
    
    public int getCurrentPage() {
        return this.currentPageIndex;
    }
    
    
    public void setCurrentPage(int currentPage) {
        // Does not touch currentPageIndex, which changes only through updateCurrentPage.
        this.swipePanel.setCurrentPage(currentPage);
    }
    
    /*
     * ujraszamolja a meretet az oldalak szama alapjan
     */
    public void updateSize() 
    {
        // Clear the flag so that setSize recomputes.
        initSize = false;
        setSize(getPagesCount());
        repaint();
    }
    
    /*
     * dotsCount: ennyi pontot kell meghatarozni
     */
    void setSize(int dotsCount) {
        // Runs once until updateSize resets initSize; later calls return at once.
        if (!initSize) {
            initSize = true;
            if (icon != null && iconSelected != null) {
                boundingRect.setHeight(icon.height());
                // Example: 4 pages, icons 10 wide and dotSpace 5 give a width of 4*10 + 3*5 = 55.
                boundingRect.setWidth((dotsCount * icon.width()) + ((dotsCount-1) * dotSpace));
            } else {
                // Without both icons, each dot counts 3 wide with the UI's DOT_SPACE gap and the
                // height keeps its current value. uiComp must already exist from getComponentUI.
                boundingRect.setWidth((dotsCount * 3.0) + ((dotsCount-1) * uiComp.DOT_SPACE));
            }
        }
    }
    
    /*
     * a swiper hivja, amikor vegzett az ertek beallitasaval
     */
    void updateCurrentPage(int currentPageIndex) {
        this.currentPageIndex = currentPageIndex;
        // Sizes the indicator on the first update if updateSize has not done so yet.
        setSize(getPagesCount());
        repaint();
    }
    
    protected void release() 
    {
        // Drops the panel reference before the superclass release; getPagesCount and
        // setCurrentPage need it.
        this.swipePanel = null;
        super.release();
    }    
}
