/*
 * Two activities with no UI of their own. On creation, each sends an ACTION_VIEW intent for an
 * app-store page and finishes at once: one opens a developer listing, and the other opens this
 * app's details page, built from its package name.
 */
package valrarix._engine30;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class ShortcutActivity
{
	public static class OtherProductsShortcut extends Activity
	{
	
	    @Override
	    protected void onCreate( Bundle savedInstanceState )
	    {
	        super.onCreate( savedInstanceState );
	        
	        String uri = "http://market.android.com/developer?pub=Sample Studio";
	        Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( uri ) );
	        startActivity( intent );
	        // Finishing straight away keeps this empty activity off the back stack.
	        finish();
	    }
	}
	
	public static class ReviewShortcut extends Activity
	{
	    @Override
	    protected void onCreate( Bundle savedInstanceState )
	    {
	        super.onCreate( savedInstanceState );
	    
	        Context context = getBaseContext();
	        String package_name = context.getPackageName();
	        Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + package_name ) );
	        // Required because the intent is started from the base context, which is not an
	        // activity.
	        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
	        // Without an app store to open the link the shortcut just closes.
	        try { context.startActivity( intent ); }
	        catch ( ActivityNotFoundException e ) {}
	        finish();
	    }
	}
}
