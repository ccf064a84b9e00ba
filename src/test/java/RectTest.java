/*
 * Checks the Rect helper, whose constructor and toString both use left, top, right, bottom, as the
 * expected strings show.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RectTest {
    @Test
    public void intersectKeepsTheOverlapOrCollapses() {
        Rect r = new Rect(0, 0, 100, 50);
        assertTrue(r.intersect(new Rect(40, 20, 200, 200)));
        assertEquals("[40, 20, 100, 50]", r.toString());
        // The two rects don't overlap, so intersect returns false and leaves a rect with zero
        // width and height.
        assertFalse(r.intersect(new Rect(150, 100, 160, 110)));
        assertEquals(0, r.width());
        assertEquals(0, r.height());
    }

    @Test
    public void unionOfAnEmptyRectIsTheOther() {
        // Left equals right here, so the rect is empty and the first union simply takes the other
        // one; the second union grows it to the bounds of both, [0, 20, 30, 60].
        Rect r = new Rect(5, 5, 5, 5);
        r.union(new Rect(10, 20, 30, 40));
        assertEquals("[10, 20, 30, 40]", r.toString());
        r.union(new Rect(0, 30, 15, 60));
        assertEquals("[0, 20, 30, 60]", r.toString());
    }

    @Test
    public void moveToKeepsTheSizeAndResizeSkipsNegativeSizes() {
        Rect r = new Rect(5, 10, 15, 30);
        // moveTo sets the top-left corner and keeps width 10 and height 20; a negative argument to
        // resize leaves that dimension as it was, so height 5 survives the second resize.
        r.moveTo(20, 0);
        assertEquals("[20, 0, 30, 20]", r.toString());
        r.resize(-1, 5);
        assertEquals("[20, 0, 30, 5]", r.toString());
        r.resize(40, -1);
        assertEquals("[20, 0, 60, 5]", r.toString());
    }
}
