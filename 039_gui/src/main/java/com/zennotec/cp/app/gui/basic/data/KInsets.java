package com.zennotec.cp.app.gui.basic.data;

/**
 * Margins of a component's content: top, left, bottom, right, in pixels.
 */
public class KInsets {
    public int top;
    public int left;
    public int bottom;
    public int right;

    /**
     * Creates empty insets (all zero).
     */
    public KInsets() {
        this(0, 0, 0, 0);
    }

    /**
     * @param top <code>int</code> top margin
     * @param left <code>int</code> left margin
     * @param bottom <code>int</code> bottom margin
     * @param right <code>int</code> right margin
     */
    public KInsets(int top, int left, int bottom, int right) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof KInsets))
            return false;
        KInsets other = (KInsets)obj;
        // All four margins must match. The fields are public, so two insets can stop being equal
        // after they are compared.
        return top == other.top && left == other.left && bottom == other.bottom && right == other.right;
    }

    /**
     * The result starts at 1, so all-zero insets hash to 923521 (31 to the fourth power), not 0.
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + top;
        result = prime * result + left;
        result = prime * result + bottom;
        result = prime * result + right;
        return result;
    }

    public String toString() {
        return "KInsets [top=" + top + ", left=" + left + ", bottom=" + bottom + ", right=" + right + "]";
    }
}
