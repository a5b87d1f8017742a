/*
 * Immutable value of four integer edges that is compared and hashed by all four of them.
 */
package com.velnozo.tetriswallpaper.objs;

public final class Position {
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    public Position(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public final int getLeft() {
        return this.left;
    }

    public final int getTop() {
        return this.top;
    }

    public final int getRight() {
        return this.right;
    }

    public final int getBottom() {
        return this.bottom;
    }

    public boolean equals(Object other) {
        // Identity returns true at once; otherwise only another Position with all four edges equal
        // matches, and null fails the instanceof check.
        if (this != other) {
            if (other instanceof Position) {
                Position position = (Position) other;
                if (left == position.left && top == position.top && right == position.right && bottom == position.bottom) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    public int hashCode() {
        // Combines the edges in declaration order with a multiplier of 31; int overflow just
        // wraps.
        return ((left * 31 + top) * 31 + right) * 31 + bottom;
    }

    public String toString() {
        return "Position(left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom + ')';
    }
}
