import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the MIDlet in MicroEmulator, as the phone does, and presses keys on its canvas.
 */
class Phone
{
	final static int BLUE=0x0000FF, RED=0xFF0000, WHITE=0xFFFFFF;
	final static int LOGO=0xFFC000, BANNER=0x800080, FRAME=0x804000, ICON=0x606060, PRESSED=0xFFFF00;

	static GameCanvas canvas;
	static Thread game;

	static int level(int index)
	{
		return 0x10A050+(index*0x18<<16);
	}

	static void start()
	{
		Headless.main(new String[]{"--appclassloader", "system", "show1"});
		waitFor(() -> show1.gamelet!=null && Display.getDisplay(show1.gamelet).getCurrent() instanceof GameCanvas);
		canvas = (GameCanvas)Display.getDisplay(show1.gamelet).getCurrent();
		try
		{
			Field f = GameCanvas.class.getDeclaredField("gameThread");
			f.setAccessible(true);
			game = (Thread)f.get(canvas);
		} catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	// from the title screen to the grid, once all nine levels are drawn
	static void toGrid()
	{
		waitFor(() -> pixel(88, 110)==level(0) && pixel(88, 205)==FRAME);
		// a key that comes while the title is first painted is dropped
		waitFor(() ->
		{
			canvas.keyPressed(BaseCanvas.KEY_FIRE);
			canvas.keyReleased(BaseCanvas.KEY_FIRE);
			sleep(300);
			return pixel(88, 110)!=level(0);
		});
		waitFor(() -> pixel(147, 184)==level(8) && idle());
	}

	static void waitFor(BooleanSupplier done)
	{
		long end = System.currentTimeMillis()+20000;
		while (!done.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis()<end);
			sleep(5);
		}
	}

	static void sleep(int ms)
	{
		try
		{
			Thread.sleep(ms);
		} catch (InterruptedException e)
		{
		}
	}

	// true while the game thread waits in its loop, neither acting on a key nor changing level
	static boolean idle()
	{
		return canvas.keyCode==0 && !acting();
	}

	static boolean acting()
	{
		for (StackTraceElement e : game.getStackTrace())
			if (e.getClassName().equals("GameCanvas") && (e.getMethodName().equals("updateFrame") || e.getMethodName().equals("changeLevel")))
				return true;
		return false;
	}

	static void press(int key)
	{
		hold(key);
		release(key);
	}

	// the key goes down and stays down until the game has acted on it
	static void hold(int key)
	{
		waitFor(Phone::idle);
		canvas.keyPressed(key);
		waitFor(() -> canvas.noKeyPressed && !acting());
	}

	// the game loop looks for the release every 5 ms, and a key that comes before it has seen it
	// counts as held
	static void release(int key)
	{
		canvas.keyReleased(key);
		waitFor(Phone::idle);
		sleep(30);
	}

	static int pixel(int x, int y)
	{
		Image img = Image.createImage(canvas.getWidth(), canvas.getHeight());
		Graphics g = img.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		canvas.paint(g);
		int rgb[] = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
}
