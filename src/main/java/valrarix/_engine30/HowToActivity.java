/*
 * Shows a how-to screen for setting this app's live wallpaper, and launches the system wallpaper
 * screens. onCreate picks one of three layouts: a no-support layout when neither the live
 * wallpaper feature nor a chooser activity is found, otherwise a portrait or landscape layout
 * whose buttons close the screen, open external pages, or hand off to setWallpaperForVersion. That
 * static helper is shared with other screens. On API 16+ it targets the wallpaper service
 * directly; below that it opens the general chooser after an optional toast. The protected fields
 * are read in onCreate and by the click handlers, so they must hold their values before onCreate
 * runs.
 */
package valrarix._engine30;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class HowToActivity extends Activity {
	
	/**
	 * String resource id for the app name that sits in the middle of the take-me toast text.
	 */
	protected int APP_NAME = R.string.howto_namedefault;

	/**
	 * Defaults to false. When true, the upgrade button is wired and the free description is shown;
	 * otherwise the button is removed with GONE and the paid text is used.
	 */
	protected boolean IS_FREE_VERSION;
	
	/**
	 * Package id appended to the upgrade page address; it is read only when the upgrade button is
	 * clicked.
	 */
	protected String FULL_VERSION_PACKAGE;

	/**
	 * Set at the end of onCreate and read by the take-me handler, which can only fire after the
	 * layout exists.
	 */
	Context context;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Live wallpaper support counts as present if either the system reports the feature or
		// some activity answers the chooser action; either check alone is enough.
		boolean hasWallpaperFeature = getPackageManager().hasSystemFeature( 
	            "android.software.live_wallpaper" );
	    if(isIntentAvailable(this, "android.service.wallpaper.LIVE_WALLPAPER_CHOOSER")) {
		    hasWallpaperFeature = true;
		}

    	// Must come before setContentView, because window features cannot be requested once
    	// content has been added.
    	requestWindowFeature( Window.FEATURE_NO_TITLE );
	    if( hasWallpaperFeature ) {
	    	// Orientation is read only at creation, to pick between the two layouts.
	    	if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) { 
	    		setContentView( R.layout.howto_landscape );
	    	} else {
	    		setContentView( R.layout.howto );
	    	}
		    
		    Button closeButton = (Button) findViewById( R.id.button_close );
		    closeListener = new ButtonCloseListener();
		    closeButton.setOnClickListener( closeListener );
		    
		    Button takeMeButton = (Button) findViewById( R.id.button_takeme );
		    takeMeListener = new ButtonTakeMeListener();
		    takeMeButton.setOnClickListener( takeMeListener );

		    // Change button text on Jellybean
		    if( Build.VERSION.SDK_INT >= 16 ) {
		    	SysLog.writeV( "Detected SDK16+" );
		    	takeMeButton.setText( R.string.howto_setforme );
		    }
		    
		    Button productsButton = (Button) findViewById( R.id.button_otherproducts );
		    productsListener = new ButtonProductsListener();
		    productsButton.setOnClickListener( productsListener );
		    
		    Button upgradeButton = (Button) findViewById( R.id.button_upgrade );
		    if( IS_FREE_VERSION ) {
			    upgradeListener = new ButtonUpgradeListener();
			    upgradeButton.setOnClickListener( upgradeListener );
		    } else {
		    	upgradeButton.setVisibility(View.GONE);
		    }
		    
		    TextView tv = (TextView) findViewById( R.id.howto_description );
		    if( IS_FREE_VERSION ) {
		    	tv.setText( R.string.howto_text1 );
		    } else {
		    	tv.setText( R.string.howto_text1_paid );
		    }
	    } else {	// No Live Wallpaper Support
	    	// The no-support layout gets only a close listener, so the other listener fields stay
	    	// null.
	    	setContentView( R.layout.howto_nosupport );
	    	
		    Button closeButton = (Button) findViewById( R.id.button_close );
		    closeListener = new ButtonCloseListener();
		    closeButton.setOnClickListener( closeListener );
	    }

	    context = getBaseContext();
	}

	/**
	 * Returns a suffix, not a full class name: setWallpaperForVersion prepends the package, so
	 * package a.b yields a.b.WallpaperService.
	 */
	public String wallpaperServiceName() {
		return ".WallpaperService";
	}
	
	public static boolean isIntentAvailable(Context context, String action) {
	    final PackageManager packageManager = context.getPackageManager();
	    final Intent intent = new Intent(action);
	    // MATCH_DEFAULT_ONLY keeps only activities in the default category, the ones a plain
	    // startActivity would reach; an empty list gives false.
	    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    return list.size() > 0;
	}
	
	public static void setWallpaperForVersion( Context context, String targetPackage, String wallpaperService, String toastText ) {
		if( Build.VERSION.SDK_INT >= 16 ) {	// JellyBean
			// For example, package a.b with suffix .WallpaperService gives the component
			// a.b/a.b.WallpaperService.
			String wallpaperServiceComponentName = targetPackage + wallpaperService;
			ComponentName cn = new ComponentName(targetPackage, wallpaperServiceComponentName);
			Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
			intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, cn);
			// NEW_TASK lets callers pass a non-activity context, such as the base context the
			// listeners use.
			intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			context.startActivity(intent);
		} else {
			// A null text skips the toast and goes straight to the chooser.
			if( toastText != null ) {
				Toast msg = Toast.makeText( context, toastText, Toast.LENGTH_LONG );
				// Centered, shifted sideways by half the default x offset and placed 200 pixels
				// down from center.
				msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, 200);
				msg.show();				
			}
		    Intent intent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
		    intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			context.startActivity(intent);
		}
	}
	
    /**
     * Starts the named activity in another package through an explicit component, using the MAIN
     * action and the INFO category, in a new task so that any context can start it.
     */
    public static void testLaunchHowToActivity(Context context, String targetPackageName, String howToActivityClassName) {
    	
    	// Package Name
    	// Class Name (full path)
    	
    	Intent intent = new Intent("android.intent.action.MAIN");
    	intent.addCategory("android.intent.category.INFO");
    	intent.setComponent( new ComponentName( targetPackageName, howToActivityClassName ) );
    	intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
    	context.startActivity( intent );
	}

	private class ButtonCloseListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			finish();
		}
	}
	ButtonCloseListener closeListener;
	
	private class ButtonUpgradeListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The upgrade page is chosen by FULL_VERSION_PACKAGE and opened with ACTION_VIEW in
			// whatever app handles the address.
			String uri = "http://market.android.com/details?id=" + FULL_VERSION_PACKAGE;
			
			Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( uri ));
			startActivity( intent ); 
		}
	}
	ButtonUpgradeListener upgradeListener;
	
	private class ButtonProductsListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			String uri = "http://market.android.com/developer?pub=Sample Studio";	

			Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( uri ));
			startActivity( intent ); 
		}
	}
	ButtonProductsListener productsListener;
	
	private class ButtonTakeMeListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Resources res = context.getResources();
			// Toast text is three resources joined by single spaces, with the APP_NAME string in
			// the middle.
			String toastText = res.getString( R.string.howto_toast1 ) + " " + 
			   		   res.getString( APP_NAME ) + " " + 
			   		   res.getString( R.string.howto_toast2 );
			// Passes this activity's own package, so the helper targets the wallpaper service
			// declared under it.
			setWallpaperForVersion( context, getPackageName(), wallpaperServiceName(), toastText );
		}
	}
	ButtonTakeMeListener takeMeListener;	

}
