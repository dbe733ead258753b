/*
 * Checks that PageTile equality depends only on page index and bounds, and that PageLink simply
 * holds the link object it is given.
 */
package pdf.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.RectF;
import com.shockwave.pdfium.PdfDocument;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageTileTest {
    @Test
    public void tilesAreEqualByPageIndexAndBoundsOnly() {
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        PageTile tile = new PageTile(1, bitmap, new RectF(0f, 0f, 10f, 20f), true, 3);
        assertEquals(tile, new PageTile(1, null, new RectF(-0f, -0f, 10f, 20f), false, 0));
        assertNotEquals(tile, new PageTile(2, bitmap, new RectF(0f, 0f, 10f, 20f), true, 3));
        RectF[] others = {new RectF(1f, 0f, 10f, 20f), new RectF(0f, 1f, 10f, 20f),
                new RectF(0f, 0f, 11f, 20f), new RectF(0f, 0f, 10f, 21f)};
        for (RectF other : others) {
            assertNotEquals(tile, new PageTile(1, bitmap, other, true, 3));
        }
        assertNotEquals(tile, bitmap);
    }

    @Test
    public void nanBoundsNeverMatch() {
        PageTile tile = new PageTile(1, null, new RectF(Float.NaN, 0f, 10f, 20f), true, 0);
        assertFalse(tile.equals(tile));
        assertNotEquals(tile, new PageTile(1, null, new RectF(Float.NaN, 0f, 10f, 20f), true, 0));
    }

    @Test
    public void pageLinkHoldsALink() {
        PageLink pageLink = new PageLink();
        assertNull(pageLink.link);
        PdfDocument.Link link = new PdfDocument.Link(new RectF(1f, 2f, 3f, 4f), 5, "https://example.com");
        pageLink.link = link;
        assertSame(link, pageLink.link);
        assertEquals(Integer.valueOf(5), pageLink.link.getDestPageIdx());
    }
}
