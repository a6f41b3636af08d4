/*
 * Chooses the row to focus after a removal: removeIdx clamped into 0..itemCount-1, or -1 if empty.
 */
package com.pelrotec.livetv.data;

public final class FavRefocus {
    private FavRefocus() {}

    public static int targetRow(int removeIdx, int itemCount) {
        if (itemCount <= 0) return -1;
        int idx = removeIdx < 0 ? 0 : removeIdx;
        if (idx > itemCount - 1) idx = itemCount - 1;
        return idx;
    }
}
