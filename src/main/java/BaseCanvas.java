/*
 * An abstract canvas that turns on full-screen mode when built and names shared negative key
 * codes.
 */
import javax.microedition.lcdui.Canvas;

public abstract class BaseCanvas extends Canvas
{
	final static int KEY_UP=-1;
	final static int KEY_DOWN=-2;
	final static int KEY_LEFT=-3;
	final static int KEY_RIGHT=-4;
	final static int KEY_FIRE=-5;
	final static int KEY_SELECT=-6;

	public BaseCanvas()
	{
		setFullScreenMode(true);
	}
}
