/*
 * Shows a fixed how-to screen with close, settings and take-me buttons. onCreate inflates one
 * layout, gives it a black background on API 14+, wires the three listeners and only then stores
 * the base context that the handlers read. The take-me handler reuses
 * HowToActivity.setWallpaperForVersion on API 14+ and otherwise fires a device-specific wallpaper
 * action.
 */
package valrarix._engine30;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

public class HowToNookActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	requestWindowFeature( Window.FEATURE_NO_TITLE );
	    setContentView( R.layout.howto_nook );
	    
	    LinearLayout linearLayout = (LinearLayout)findViewById( R.id.howto_linearlayout );
	    if( Build.VERSION.SDK_INT >= 14 ) {
	    	linearLayout.setBackgroundColor(Color.BLACK);	// Black background on Android 4.0+
	    }
	    
	    Button closeButton = (Button) findViewById( R.id.button_close );
	    closeListener = new ButtonCloseListener();
	    closeButton.setOnClickListener(closeListener);
	    
	    Button settingsButton = (Button) findViewById( R.id.button_settings );
	    settingsListener = new ButtonSettingsListener();
	    settingsButton.setOnClickListener(settingsListener);
	    
	    Button takeMeButton = (Button) findViewById( R.id.button_takeme );
	    takeMeListener = new ButtonTakeMeListener();
	    takeMeButton.setOnClickListener(takeMeListener);
	    
	    // Stored last; handlers read it only on click, after onCreate has returned.
	    context = getBaseContext();
	}
	
	private class ButtonCloseListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			finish();
		}
	}
	ButtonCloseListener closeListener;	

	private class ButtonSettingsListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Implicit action built from the package name, so a.b becomes a.b.WallpaperSettings;
			// it resolves only if some activity declares that action.
			String intentAction = context.getPackageName() + ".WallpaperSettings";
			Intent intent = new Intent(intentAction);
			startActivity(intent);
		}
	}
	ButtonSettingsListener settingsListener;	

	private class ButtonTakeMeListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if( Build.VERSION.SDK_INT >= 14 ) {	// Ice cream sandwich
				// With null toast text, API 14 and 15 fall into the helper's chooser branch with
				// no toast, while 16+ opens the direct set-wallpaper screen.
				HowToActivity.setWallpaperForVersion( context, getPackageName(), ".WallpaperService", null );
			} else {
			    Intent i = new Intent();
			    // Below API 14 a device-specific action is used instead; startActivity throws
			    // ActivityNotFoundException if nothing handles it.
			    i.setAction("com.bn.nook.CHANGE_WALLPAPER"); 
			    startActivity(i);
			}
		}
	}
	ButtonTakeMeListener takeMeListener;
	
	Context context;
	
}
