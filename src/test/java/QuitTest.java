/*
 * Boots its own MIDlet, since pound on the grid ends it, then waits for the game thread to die.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class QuitTest
{
	@Test
	public void poundOnTheGridEndsTheMidlet()
	{
		Phone.start();
		Phone.toGrid();
		Phone.canvas.keyPressed(Canvas.KEY_POUND);
		Phone.canvas.keyReleased(Canvas.KEY_POUND);
		Phone.waitFor(() -> !Phone.game.isAlive());
		assertTrue(Phone.canvas.exitRequested);
		// Once destroyed, show1 is no longer the emulator's current MIDlet.
		assertNotSame(show1.gamelet, MIDletBridge.getCurrentMIDlet());
	}
}
