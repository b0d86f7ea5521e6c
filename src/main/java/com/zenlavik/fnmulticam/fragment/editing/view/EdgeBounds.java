/*
 * Holds the four float edges of a rectangle, set one at a time and read back only through
 * toString.
 */
package com.zenlavik.fnmulticam.fragment.editing.view;

public class EdgeBounds {
    private float left;
    private float top;
    private float right;
    private float bottom;

    public void setBottom(float bottom) {
        this.bottom = bottom;
    }

    public void setLeft(float left) {
        this.left = left;
    }

    public void setRight(float right) {
        this.right = right;
    }

    public void setTop(float top) {
        this.top = top;
    }

    @Override
    public String toString() {
        // Edges 10, 20, 110, 70 print as [10.0,20.0,110.0,70.0] (100.0,50.0), with width and
        // height last.
        return "["+left+","+top+","+right+","+bottom+"] ("+(right-left)+","+(bottom-top)+")";
    }
}
