/*
 * Drives the level grid and the in-level bar through Phone, pressing keys and checking GameCanvas
 * fields and painted pixel colours. The start method boots the MIDlet once for the whole class and
 * leaves it on the grid. All tests share one canvas, so each test first returns to the grid or
 * opens a level itself instead of relying on earlier tests. The helpers build on each other: open
 * goes to the grid, moves the cursor, fires, and selects bar item 0, while run selects an item and
 * fires it.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PlayTest
{
	final static int UP=BaseCanvas.KEY_UP, DOWN=BaseCanvas.KEY_DOWN, LEFT=BaseCanvas.KEY_LEFT, RIGHT=BaseCanvas.KEY_RIGHT;
	final static int FIRE=BaseCanvas.KEY_FIRE, POUND=Canvas.KEY_POUND;

	static GameCanvas c;

	@BeforeClass
	public static void start()
	{
		Phone.start();
		Phone.toGrid();
		c = Phone.canvas;
	}

	static void press(int key)
	{
		Phone.press(key);
	}

	static void digit(int n)
	{
		// '0'+n is the character code, so digit(6) presses 54, the same value as Canvas.KEY_NUM6.
		Phone.press('0'+n);
	}

	static int pixel(int x, int y)
	{
		return Phone.pixel(x, y);
	}

	static void toGrid()
	{
		// Pound is pressed only away from the grid, because QuitTest shows that pound on the grid
		// ends the MIDlet.
		if (!c.inMenu)
			press(POUND);
		assertTrue(c.inMenu);
	}

	static void moveCursor(int col, int row)
	{
		// Each loop stops after three presses, which is more than a three-wide grid needs, so a
		// stuck cursor fails the asserts and cannot loop forever.
		for (int i=0; i<3 && c.cursorCol!=col; i++)
			press(c.cursorCol<col ? RIGHT : LEFT);
		for (int i=0; i<3 && c.cursorRow!=row; i++)
			press(c.cursorRow<row ? DOWN : UP);
		assertEquals(col, c.cursorCol);
		assertEquals(row, c.cursorRow);
	}

	// opens a level from the grid, with the bar shown and its first item selected
	static void open(int index)
	{
		toGrid();
		// Index 5 gives column 2, row 1.
		moveCursor(index%3, index/3);
		press(FIRE);
		assertFalse(c.inMenu);
		assertEquals(index, c.levelIndex);
		// FIRE brings back a hidden bar (see barHidesAndFireBringsItBack), so the bar is shown
		// before select runs.
		if (!c.menuActive)
			press(FIRE);
		select(0);
	}

	static void select(int item)
	{
		// The bar has eight items, so eight RIGHT presses are enough to wrap around to any item.
		for (int i=0; i<8 && c.menuSelected!=item; i++)
			press(RIGHT);
		assertEquals(item, c.menuSelected);
	}

	static void run(int item)
	{
		select(item);
		press(FIRE);
	}

	static void hideBar()
	{
		run(5);
		assertFalse(c.menuActive);
	}

	static boolean frameAt(int col, int row)
	{
		// Row 2 would give y=220, so y is clamped to 219.
		return pixel(col*59+10, Math.min(row*74+72, 219))==Phone.RED;
	}

	static int icon(int item)
	{
		// Icons are 21 pixels apart and sampled 6 pixels in; item 7 is read at x=156.
		return pixel(3+21*item+6, 211);
	}

	@Test
	public void gridShowsTheNineLevelsAndOpensTheOneUnderTheCursor()
	{
		toGrid();
		moveCursor(0, 0);
		// Cell i is sampled at its centre, so level 4 is read at (88,110).
		for (int i=0; i<9; i++)
			assertEquals("level "+i, Phone.level(i), pixel(i%3*59+29, i/3*74+36));
		assertEquals(Phone.BLUE, pixel(117, 110));
		assertTrue(frameAt(0, 0));

		// RIGHT and digit 6 each move one column right from (0,0), then DOWN reaches (2,1), which
		// is level 5.
		press(RIGHT);
		digit(6);
		press(DOWN);
		assertEquals(2, c.cursorCol);
		assertEquals(1, c.cursorRow);
		assertTrue(frameAt(2, 1));
		assertFalse(frameAt(0, 0));
		press(FIRE);
		assertFalse(c.inMenu);
		assertEquals(5, c.levelIndex);
		assertEquals(Phone.level(5), pixel(88, 110));

		toGrid();
		// From (2,1), 4 moves left to (1,1), 8 moves down to (1,2), and 5 opens index 7.
		digit(4);
		digit(8);
		digit(5);
		assertEquals(7, c.levelIndex);
		toGrid();
		// The cursor returns on level 7 at (1,2), UP and 2 lead to (1,0), and 0 opens level 1
		// there.
		press(UP);
		digit(2);
		digit(0);
		assertEquals(1, c.levelIndex);
	}

	@Test
	public void gridCursorStopsAtTheEdges()
	{
		toGrid();
		moveCursor(0, 0);
		press(LEFT);
		press(UP);
		assertEquals(0, c.cursorCol);
		assertEquals(0, c.cursorRow);
		moveCursor(2, 2);
		// At the bottom-right corner, digits 6 and 8 leave the cursor where it is.
		digit(6);
		digit(8);
		assertEquals(2, c.cursorCol);
		assertEquals(2, c.cursorRow);
		assertTrue(frameAt(2, 2));
	}

	@Test
	public void barSelectionWrapsAndShowsTheSelectedIcon()
	{
		open(0);
		assertEquals(0, c.zoomLevel);
		assertEquals(Phone.PRESSED, icon(0));
		assertEquals(Phone.ICON, icon(7));
		press(LEFT);
		assertEquals(7, c.menuSelected);
		assertEquals(Phone.PRESSED, icon(7));
		assertEquals(Phone.ICON, icon(0));
		// On the bar, 6 and 4 act as right and left and wrap, so 7 goes to 0.
		digit(6);
		assertEquals(0, c.menuSelected);
		digit(6);
		assertEquals(1, c.menuSelected);
		digit(4);
		assertEquals(0, c.menuSelected);
	}

	@Test
	public void barLetsNoOtherKeyThrough()
	{
		open(4);
		for (int key : new int[]{'0', '1', '3', '7', '9', UP, DOWN})
		{
			press(key);
			assertEquals(4, c.levelIndex);
			assertEquals(0, c.zoomLevel);
			assertFalse(c.autoPlay);
			assertTrue(c.menuActive);
			assertEquals(0, c.menuSelected);
		}
	}

	@Test
	public void previousAndNextWrapResetZoomAndMoveTheCursor()
	{
		open(8);
		// Item 4 zooms, item 1 goes to the next level and wraps 8 to 0 with zoom and cursor reset,
		// and item 0 wraps back to 8.
		run(4);
		assertTrue(c.zoomLevel!=0);
		run(1);
		assertEquals(0, c.levelIndex);
		assertEquals(0, c.zoomLevel);
		assertEquals(0, c.cursorCol);
		assertEquals(0, c.cursorRow);
		assertEquals(Phone.level(0), pixel(88, 110));
		run(0);
		assertEquals(8, c.levelIndex);

		hideBar();
		// With the bar hidden, 9 and 7 step to the next and previous level, and the cursor
		// follows: level 7 is (1,2).
		digit(3);
		digit(9);
		assertEquals(0, c.levelIndex);
		assertEquals(0, c.zoomLevel);
		digit(7);
		assertEquals(8, c.levelIndex);
		digit(7);
		assertEquals(7, c.levelIndex);
		assertEquals(1, c.cursorCol);
		assertEquals(2, c.cursorRow);
		assertEquals(Phone.level(7), pixel(88, 110));
	}

	@Test
	public void transitionStyleCyclesAndEachStyleBringsTheNextLevel()
	{
		open(2);
		int first = c.iconVariant;
		for (int i=1; i<=4; i++)
		{
			run(6);
			assertEquals((first+i)%4, c.iconVariant);
			int next = (c.levelIndex+1)%9;
			select(1);
			// The key is pressed directly and released only once transitionDrawing is set, so the
			// release arrives in the middle of each transition style.
			c.keyPressed(FIRE);
			Phone.waitFor(() -> c.transitionDrawing);
			Phone.release(FIRE);
			assertEquals(next, c.levelIndex);
			assertEquals(Phone.level(next), pixel(88, 110));
			assertEquals(Phone.level(next), pixel(170, 10));
		}
	}

	@Test
	public void zoomStepsStopAtTheEndsAndKeepTheCentre()
	{
		open(3);
		hideBar();
		// The first 3 jumps from 0 to 3, later presses skip 0 going from 1 to -1, and the zoom
		// stops at -4.
		int steps[] = {3, 2, 1, -1, -2, -3, -4, -4};
		for (int i=0; i<steps.length; i++)
		{
			digit(3);
			assertEquals(steps[i], c.zoomLevel);
			assertCentre();
		}
		for (int i=steps.length-3; i>=0; i--)
		{
			digit(1);
			assertEquals(steps[i], c.zoomLevel);
			assertCentre();
		}
		digit(1);
		digit(1);
		assertEquals(0, c.zoomLevel);
		assertEquals(0, c.scrollX);
		assertEquals(0, c.scrollY);

		press(FIRE);
		run(4);
		assertEquals(3, c.zoomLevel);
		run(3);
		assertEquals(0, c.zoomLevel);
	}

	static void assertCentre()
	{
		int z = c.zoomLevel;
		// The centre in picture pixels is scroll plus 88*z/(z+1) when zoomed in and 88/(2-z) when
		// zoomed out; z=3 gives 66, so scrollX must be 22 give or take 1 for rounding.
		int x = z>0 ? c.scrollX+88*z/(z+1) : c.scrollX+88/(2-z);
		int y = z>0 ? c.scrollY+110*z/(z+1) : c.scrollY+110/(2-z);
		assertEquals(88, x, 1);
		assertEquals(110, y, 1);
	}

	@Test
	public void panStepsBySlideSpeedOverTheMagnificationWithinThePicture()
	{
		open(6);
		hideBar();
		digit(3);
		int x = c.scrollX;
		digit(6);
		// At zoom 3 one pan step is 18; a third LEFT clamps to 0, and five downs stop at
		// 220-55=165... that is the lower limit 220-220*3/4=55.
		assertEquals(x+18, c.scrollX);
		press(LEFT);
		press(LEFT);
		assertEquals(x-18, c.scrollX);
		press(LEFT);
		assertEquals(0, c.scrollX);
		for (int i=0; i<5; i++)
			digit(8);
		assertEquals(220-220*3/4, c.scrollY);

		for (int i=0; i<6; i++)
			digit(3);
		assertEquals(-4, c.zoomLevel);
		int y = c.scrollY;
		press(UP);
		// At zoom -4 a pan step is only 4.
		assertEquals(y-4, c.scrollY);
	}

	@Test
	public void barHidesAndFireBringsItBack()
	{
		open(1);
		hideBar();
		// A hidden bar sits at least a tile below menuY, so icon(0) reads the picture.
		assertTrue(c.menuScrollY>=c.menuY+c.tileSize);
		assertEquals(Phone.level(1), icon(0));
		press(FIRE);
		assertTrue(c.menuActive);
		assertEquals(c.menuY, c.menuScrollY);
		assertEquals(Phone.ICON, icon(0));
	}

	@Test
	public void slideshowAdvancesWrapsAndStopsOnAKey()
	{
		open(8);
		run(4);
		run(2);
		assertTrue(c.autoPlay);
		assertEquals(0, c.zoomLevel);
		assertEquals(Phone.level(8), icon(2));
		Phone.waitFor(() -> c.levelIndex!=8);
		assertEquals(0, c.levelIndex);
		// After wrapping from 8 to 0, the slideshow moves on to level 1.
		Phone.waitFor(() -> c.levelIndex!=0 && !Phone.acting());
		assertEquals(Phone.level(1), pixel(88, 110));

		// While the slideshow runs, 0 stops it and shows the bar; with the bar hidden, 0 toggles
		// the slideshow.
		digit(0);
		assertFalse(c.autoPlay);
		assertTrue(c.menuActive);
		assertEquals(c.menuY, c.menuScrollY);
		assertEquals(Phone.PRESSED, icon(2));
		assertEquals(1, c.levelIndex);

		hideBar();
		digit(0);
		assertTrue(c.autoPlay);
		digit(0);
		assertFalse(c.autoPlay);
	}

	@Test
	public void backToTheGridWithTheCursorOnTheLevelShown()
	{
		open(4);
		run(1);
		// Item 1 moved to level 5, so the grid cursor lands on (2,1).
		run(7);
		assertTrue(c.inMenu);
		assertEquals(2, c.cursorCol);
		assertEquals(1, c.cursorRow);
		assertTrue(frameAt(2, 1));
		assertEquals(Phone.level(0), pixel(29, 36));

		press(FIRE);
		hideBar();
		// Two presses of 7 step back from 5 to 3, so pound returns with the cursor at (0,1).
		digit(7);
		digit(7);
		press(POUND);
		assertTrue(c.inMenu);
		assertEquals(0, c.cursorCol);
		assertEquals(1, c.cursorRow);
	}

	@Test
	public void heldKeysRepeatButFireAndPoundActOnce()
	{
		open(0);
		hideBar();
		digit(3);
		Phone.hold('6');
		// Holding 6 repeats the pan until the right limit 176-132=44.
		Phone.waitFor(() -> c.scrollX==176-176*3/4);
		Phone.release('6');

		press(FIRE);
		select(6);
		int style = c.iconVariant;
		Phone.hold(FIRE);
		Phone.sleep(800);
		Phone.release(FIRE);
		assertEquals((style+1)%4, c.iconVariant);

		// A held pound acts once, so it returns to the grid without a second press that would
		// exit.
		Phone.hold(POUND);
		Phone.sleep(800);
		Phone.release(POUND);
		assertTrue(c.inMenu);
		assertFalse(c.exitRequested);
	}
}
