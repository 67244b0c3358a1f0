package com.zennotec.cp.app.gui.basic.list;

import com.zennotec.cp.sys.utils.ConfigUtils;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.PLabel;
import com.zalnoren.mgui.list.PList;
import com.zalnoren.mgui.text.CharBuffer;

/**
 * Renders a dynamic size message list.
 */
public class MessageListRenderer extends SimpleListRenderer {
    
    /** Fixed row height */
    protected static final int ROW_HEIGHT = 10000;
    
    /** Cache of last wordwrapped input.*/
    private String cacheInfo;
    
    /** Cache of last wordwrapped result.*/
    private String cacheText;
    
    /** Cache of last entry height for fast access.*/
    private int cacheHeight;
    
    private CharBuffer buffer;


    /**
     * Renders a dynamic size message list.
     */
    public MessageListRenderer(KList list) {
        super(list);
        
        // make component transparent to show background image of parent list
        this.setBackground(null);
        this.setOpaque(false);
        
        list.setCellHeight(ROW_HEIGHT);
        ((PLabel) super.label).setVerticalAlignment(1);
        // The label is 10000 pixels tall so wrapped text is never clipped; the list's cell height,
        // set per row, limits what is actually shown.
        super.label.setBounds(6, 0, 526, ROW_HEIGHT);
        
        this.cacheInfo = null;
        
        this.buffer = new CharBuffer(1024);
    }
    
    /**
     * {@inheritDoc}
     * @see com.zalnoren.mgui.event.ListDataListener#getColumnWidth(int)
     */
    public int getColumnWidth(int column) {
        // Full width 532 minus the label's x offset of 6, which equals the label width of 526.
        return 532 - 6; // - std. label X position
    }

    /**
     * {@inheritDoc}
     * @see com.zalnoren.mgui.event.ListDataListener#setColumnSize(int, int, int)
     */
    public void setColumnSize(int column, int x, int width) {
        // nothing to do as we occupy maximum width
    }

    /**
     * {@inheritDoc}
     * @see com.zalnoren.mgui.event.ListDataListener#dispose()
     */
    public void dispose() {
        super.dispose();
        
        this.cacheInfo = null;
        this.cacheText = null;
        this.buffer = null;
    }

    /**
     * {@inheritDoc}
     * @see com.zalnoren.mgui.list.PListCellRenderer#getListCellRendererComponent(com.zalnoren.mgui.list.PList, java.lang.Object, int, boolean, boolean)
     */
    public PComponent getListCellRendererComponent(PList list, Object cellValue, int index, boolean isSelected, boolean cellHasFocus) {
        if (cellValue instanceof String)
            return this;
        
        // The message text is at [0]. The cache is checked by reference, not equals, so an equal
        // but distinct String is wrapped again.
        String info = (String) ((Object[]) cellValue)[0];
        String text;
        int height;
        
        if (info == null) {
            // special entry
            this.cacheInfo = null;
            this.cacheText = null;
            text = "";
            // A null info value is a special entry: it is drawn as one empty 22-pixel line, and
            // the cache is reset so the next entry is always wrapped again.
            height = 22;
        } else if (info != this.cacheInfo) {
            // only if not the last checked item request ...
            // ... wordwrap input and get row height
            text = PGUIUtilities.getWordwrapedString(info, super.font, super.label.getWidth());
            // Each wrapped line is 22 pixels, so a text that wraps to 3 lines gets a 66-pixel row.
            height = PGUIUtilities.getMultilineNumber(text) * 22;
            this.cacheInfo = info;
            this.cacheText = text;
            this.cacheHeight = height;
        } else {
            // ... simply use last checked results
            text = this.cacheText;
            height = this.cacheHeight;
        }
        
        if (ConfigUtils.isBidiText(text)) {
            // Bidi text shifts the label to x=1 and renders right to left; other text goes back to
            // x=6, because the label is shared across rows.
            super.label.setBounds(1, 0, 526, ROW_HEIGHT);
            super.label.setRightToLeft(true);
        } else {
            super.label.setBounds(6, 0, 526, ROW_HEIGHT);
            super.label.setRightToLeft(false);
        }
        
        ((KList) list).setCellHeight(height);

        // The wrapped text is passed to the base class in place of the row array.
        super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
        // overwrite to always remove border
        this.setOpaque(false);

        return this;
    }
    
}
