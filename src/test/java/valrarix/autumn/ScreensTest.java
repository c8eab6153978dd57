package valrarix.autumn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
	@Test
	public void howToShowsPaidText()
	{
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature("android.software.live_wallpaper", true);
		HowToActivity activity = Robolectric.buildActivity(HowToActivity.class).setup().get();
		TextView description = activity.findViewById(R.id.howto_description);
		assertEquals(activity.getString(R.string.howto_text1_paid), description.getText().toString());
	}
}
