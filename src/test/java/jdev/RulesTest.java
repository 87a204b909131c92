/*
 * Checks three rules through static and plain-actor calls with no phone running. moveCursorStep
 * moves an index under a mode, intersectRects and pointInRect treat the right and bottom edges as
 * outside, and fillDirections orders the four directions.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

/** Rules that need no phone: menu cursor steps, rectangles, and the order of directions. */
public class RulesTest {

	@Test
	public void cursorStepsWrapOnlyInWrappingModesAndOnTheirAxes() {
		// mode 7: both axes, wrapping (menus); mode 2: up and down only, no wrap (lists)
		assertEquals(0, GameCanvas.moveCursorStep(5, 6, GameCanvas.KEY_DOWN, 7));
		// The arguments are index, count, key and mode. In mode 7, up from 0 of 6 wraps to 5 and
		// right steps to 1. In mode 2 the ends hold and right is ignored. A key that is not an
		// arrow leaves the index alone.
		assertEquals(5, GameCanvas.moveCursorStep(0, 6, GameCanvas.KEY_UP, 7));
		assertEquals(1, GameCanvas.moveCursorStep(0, 6, GameCanvas.KEY_RIGHT, 7));
		assertEquals(5, GameCanvas.moveCursorStep(5, 6, GameCanvas.KEY_DOWN, 2));
		assertEquals(0, GameCanvas.moveCursorStep(0, 6, GameCanvas.KEY_UP, 2));
		assertEquals(3, GameCanvas.moveCursorStep(3, 6, GameCanvas.KEY_RIGHT, 2));
		assertEquals(3, GameCanvas.moveCursorStep(3, 6, '5', 7));
	}

	@Test
	public void rectanglesIntersectExclusiveOfTheirEdges() {
		short[] b = { 5, 5, 20, 20 };
		// Rectangles are left, top, right, bottom; the overlap 5, 5, 10, 10 is written into the
		// second array.
		assertTrue(GameCanvas.intersectRects(new short[] { 0, 0, 10, 10 }, b));
		assertArrayEquals(new short[] { 5, 5, 10, 10 }, b);
		// Touching at x = 5 is not an overlap. Likewise, a point on the right edge x = 4 is
		// outside, while the top-left corner 3, 3 is inside.
		assertFalse(GameCanvas.intersectRects(new short[] { 0, 0, 5, 5 }, new short[] { 5, 0, 9, 9 }));
		assertFalse(GameCanvas.pointInRect(new short[] { 3, 3, 4, 4 }, 4, 3));
		assertTrue(GameCanvas.pointInRect(new short[] { 3, 3, 4, 4 }, 3, 3));
	}

	@Test
	public void directionsAreOrderedFromTheMostDirectToTheOpposite() {
		// A null world is enough, since the ordering uses only the four coordinates.
		Actor a = new Actor(null, 0, 0);
		byte[] order = new byte[4];
		// the iso y axis dominates: 0 first (positive), 2 last; then the x side
		a.fillDirections(order, 0, 0, 60, -20);
		// Swapping the two points, as the next call does, reverses the whole order.
		assertArrayEquals(new byte[] { 0, 3, 1, 2 }, order);
		a.fillDirections(order, 40, -20, 0, 0);
		assertArrayEquals(new byte[] { 2, 1, 3, 0 }, order);
		// the iso x axis dominates: 3 positive, 1 negative; a tie goes to x, a zero counts negative
		a.fillDirections(order, 0, 0, 40, 20);
		assertArrayEquals(new byte[] { 3, 2, 0, 1 }, order);
		a.fillDirections(order, 0, 0, 0, 0);
		// Equal points still fill all four slots.
		assertArrayEquals(new byte[] { 1, 2, 0, 3 }, order);
	}
}
