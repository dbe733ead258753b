package pdf.pages;

import android.graphics.Bitmap;
import android.graphics.RectF;

/** A PageTile holds a bitmap for a region of a page.
 * <ul>
 *  <li>Bitmap represents the tile</li>
 *  <li>Bounds of the tile on the page</li>
 * </ul>
 * Two tiles are equal when their page index and bounds match.
 */
public final class PageTile {
    public final int pageIndex;

    public final Bitmap bitmap;

    public final RectF bounds;

    public final boolean visible;

    /**
     * Mutable and not part of equality, so changing it keeps a tile equal to its earlier self.
     */
    public int useCount;

    public PageTile(int pageIndex, Bitmap bitmap, RectF bounds, boolean visible, int useCount) {
        this.pageIndex = pageIndex;
        this.bitmap = bitmap;
        this.bounds = bounds;
        this.visible = visible;
        this.useCount = useCount;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof PageTile)) return false;
        PageTile otherTile = (PageTile) obj;
        // Bitmap, visibility and use count are ignored. Float == makes NaN bounds never match,
        // while 0.0 and -0.0 match.
        return otherTile.pageIndex == pageIndex && otherTile.bounds.left == bounds.left
                && otherTile.bounds.right == bounds.right && otherTile.bounds.top == bounds.top
                && otherTile.bounds.bottom == bounds.bottom;
    }
}
