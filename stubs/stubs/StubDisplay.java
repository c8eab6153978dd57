package stubs;

import android.view.Display;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDisplay;

/**
 * HOST FIX for Robolectric's display: it never sets the committed state, so a display that is on
 * still reports STATE_UNKNOWN there and the wallpaper framework treats its engine as hidden. On a
 * device the committed state follows the state once the panel has switched, as here.
 */
@Implements(Display.class)
public class StubDisplay extends ShadowDisplay
{
	@RealObject
	private Display display;
	
	@Implementation
	protected int getCommittedState()
	{
		return display.getState();
	}
}
