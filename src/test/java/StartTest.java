/*
 * Samples the centre pixel while the MIDlet starts and records each new colour until the first
 * level appears. It checks that white, the logo and the banner appear in that order, and that the
 * title then stays up until a key takes it to the grid.
 */
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest
{
	@Test
	public void splashesPassThenTheTitleWaitsForAKey()
	{
		Phone.start();
		List<Integer> seen = new ArrayList<Integer>();
		Phone.waitFor(() ->
		{
			int p = Phone.pixel(88, 110);
			// Only changes are recorded, so the list keeps the order of the screens.
			if (seen.isEmpty() || seen.get(seen.size()-1)!=p)
				seen.add(p);
			return p==Phone.level(0);
		});
		int white = seen.indexOf(Phone.WHITE);
		int logo = seen.indexOf(Phone.LOGO);
		int banner = seen.indexOf(Phone.BANNER);
		assertTrue(seen.toString(), 0<=white && white<logo && logo<banner);
		assertEquals(Phone.FRAME, Phone.pixel(88, 205));

		Phone.sleep(1500);
		assertEquals(Phone.level(0), Phone.pixel(88, 110));
		assertTrue(Phone.canvas.inMenu);
		Phone.toGrid();
		assertEquals(Phone.BLUE, Phone.pixel(117, 110));
	}
}
