/*
 * Fills the base upsell screen's full-version package, description and five bullet texts from this
 * app's string resources, then hands off to the base onCreate.
 */
package valrarix.autumn;

import android.os.Bundle;

import valrarix._engine30.BaseUpsellActivity;

public class UpsellActivity extends BaseUpsellActivity
{
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Every field is assigned ahead of super.onCreate, so the values are in place when the
        // base onCreate runs.
        FULL_VERSION_PACKAGE = VersionDefinition.FULL_VERSION_PACKAGE;
        
    	description = getBaseContext().getString(R.string.upsell_text1);
    	bullet1 = getBaseContext().getString(R.string.upsell_text2);
    	bullet2 = getBaseContext().getString(R.string.upsell_text3);
    	bullet3 = getBaseContext().getString(R.string.upsell_text4);
    	bullet4 = getBaseContext().getString(R.string.upsell_text5);
    	bullet5 = getBaseContext().getString(R.string.upsell_text6);
    	
        super.onCreate(savedInstanceState);
    }
}
