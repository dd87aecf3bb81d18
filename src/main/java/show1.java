import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class show1 extends MIDlet
{
	static show1 gamelet;
	GameCanvas canvas;

	protected void startApp()
	{
		gamelet = this;
		if (canvas==null)
		{
			// The canvas repaints in showNotify, which fails while no screen has been current yet.
			Display.getDisplay(this).setCurrent(new Form(""));
			canvas = new GameCanvas();
			canvas.startGame();
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	static void exitApp()
	{
		gamelet.destroyApp(true);
		gamelet.notifyDestroyed();
	}
}
