/*
 * Builds a screen that sends the user toward another app's store page or back out. onCreate picks
 * a layout for the current orientation, fills six text views from the protected strings, and wires
 * three buttons. Two of the buttons hand a web address to the system through view, and the third
 * closes the activity. The strings are read once, in onCreate, so later changes to them do not
 * reach the screen.
 */
package valrarix._engine30;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * Screen that asks a free-version user to get the full version: a description, five bullets, and
 * buttons for the full version's store page, the publisher's products, and closing. A subclass
 * sets the fields before calling super.onCreate.
 */
public class BaseUpsellActivity extends Activity
{
	/**
	 * Package name appended to the store details address, so a null or wrong value opens a page
	 * for a different or nonexistent app.
	 */
	protected String FULL_VERSION_PACKAGE;
	protected String description;
	protected String bullet1;
	protected String bullet2;
	protected String bullet3;
	protected String bullet4;
	protected String bullet5;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this call has
		// to stay ahead of the layout choice.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The orientation is checked only at creation, so a rotation shows the other layout only
		// if the activity is recreated.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			setContentView(R.layout.upsell_landscape);
		}
		else
		{
			setContentView(R.layout.upsell);
		}
		
		((TextView)findViewById(R.id.upsell_desc)).setText(description);
		((TextView)findViewById(R.id.upsell_bullet1)).setText(bullet1);
		((TextView)findViewById(R.id.upsell_bullet2)).setText(bullet2);
		((TextView)findViewById(R.id.upsell_bullet3)).setText(bullet3);
		((TextView)findViewById(R.id.upsell_bullet4)).setText(bullet4);
		((TextView)findViewById(R.id.upsell_bullet5)).setText(bullet5);
		
		// Opens the full version's listing in whatever app handles the view intent, usually the
		// store.
		findViewById(R.id.button_1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				view("http://market.android.com/details?id=" + FULL_VERSION_PACKAGE);
			}
		});
		findViewById(R.id.button_2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Opens the store's developer listing for the publisher.
				view("http://market.android.com/developer?pub=Sample Studio");
			}
		});
		findViewById(R.id.button_3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Closes only this screen and returns to whatever started it.
				finish();
			}
		});
	}
	
	private void view(String uri)
	{
		// If no installed app handles the intent, startActivity throws ActivityNotFoundException.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
	}
}
