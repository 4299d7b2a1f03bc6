/*
 * Checks Rectangle overlap for boxes given as x, y, width, height. Boxes that only share an edge
 * do not intersect and give a null intersection. Overlapping or nested boxes give the shared area,
 * whichever box the call is made on.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class RectangleTest {
    @Test
    public void touchingEdgesDoNotIntersect() {
        Rectangle r = new Rectangle(0, 0, 10, 10);
        assertFalse(r.intersects(new Rectangle(10, 0, 10, 10)));
        assertFalse(r.intersects(new Rectangle(0, 10, 10, 10)));
        assertFalse(r.intersects(-10, 0, 10, 10));
        // These boxes overlap by one pixel: 0..10 against 9..19 share x 9 and y 9, so they
        // intersect.
        assertTrue(r.intersects(new Rectangle(9, 9, 10, 10)));
        assertTrue(r.intersects(-9, 0, 10, 10));
        assertNull(r.intersection(new Rectangle(10, 0, 5, 5)));
    }

    @Test
    public void intersectionOfOverlappingCorners() {
        // The corner box starts at (6, 8) and the overlap ends at 10 on each axis, so the width is
        // 10 - 6 = 4 and the height is 10 - 8 = 2.
        Rectangle overlap = new Rectangle(0, 0, 10, 10).intersection(new Rectangle(6, 8, 10, 10));
        assertEquals(6, overlap.getX());
        assertEquals(8, overlap.getY());
        assertEquals(4, overlap.getWidth());
        assertEquals(2, overlap.getHeight());
        overlap = new Rectangle(6, 8, 10, 10).intersection(new Rectangle(0, 0, 10, 10));
        assertEquals(4, overlap.getWidth());
        assertEquals(2, overlap.getHeight());
        overlap = new Rectangle(0, 0, 100, 100).intersection(new Rectangle(10, 20, 5, 6));
        assertEquals("a contained rectangle is the overlap", 5, overlap.getWidth());
        assertEquals(6, overlap.getHeight());
        overlap = new Rectangle(10, 20, 5, 6).intersection(new Rectangle(0, 0, 100, 100));
        assertEquals(5, overlap.getWidth());
        assertEquals(6, overlap.getHeight());
    }
}
