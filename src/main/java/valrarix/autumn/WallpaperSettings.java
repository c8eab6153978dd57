/*
 * Builds the wallpaper's settings screen from the settings XML and stores its values in the
 * preference file named by VersionDefinition.SHARED_PREFS_NAME. onCreate first points the
 * preference manager at that file, then inflates the screen, then attaches a click listener to the
 * fluff colour, the five light colours and the default-colours entry. The default-colours listener
 * writes the default string for each of those six colour keys back into the same file in a single
 * commit.
 */
package valrarix.autumn;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;

import valrarix._engine30.AppContext;
import valrarix._engine30.BaseWallpaperSettingsActivity;
import valrarix._engine30.PreferenceSlider;

public class WallpaperSettings extends BaseWallpaperSettingsActivity
{
    /**
     * The listeners are held in fields, so the activity keeps a reference to each one as well as
     * its preference.
     */
    PrefDefaultColorsListener       defaultColorsListener;
    PrefColorListener               fluffColorListener;
    PrefColorListener               lightColorListener;
    PrefColorListener               light1ColorListener;
    PrefColorListener               light2ColorListener;
    PrefColorListener               light3ColorListener;
    PrefColorListener               light4ColorListener;
    
    private PreferenceSlider fluffSizeSlider;
	
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The file name has to be set before addPreferencesFromResource, so the inflated
        // preferences read and write this file rather than the app's default one.
        getPreferenceManager().setSharedPreferencesName(VersionDefinition.SHARED_PREFS_NAME);

        addPreferencesFromResource(R.xml.settings);

        Preference p;

        getPreferenceScreen().findPreference("pref_fluff_size");
        fluffSizeSlider = new PreferenceSlider(this);

        // findPreference returns null for a key missing from the XML, so each key here must match
        // an entry in settings.xml or the listener call throws.
        p = getPreferenceScreen().findPreference("pref_fluff_color");
        fluffColorListener = new PrefColorListener();
        p.setOnPreferenceClickListener(fluffColorListener);

        p = getPreferenceScreen().findPreference("pref_lightcolor");
        lightColorListener = new PrefColorListener();
        p.setOnPreferenceClickListener(lightColorListener);
        
        p = getPreferenceScreen().findPreference("pref_lightcolor1");
        light1ColorListener = new PrefColorListener();
        p.setOnPreferenceClickListener(light1ColorListener);
        
        p = getPreferenceScreen().findPreference("pref_lightcolor2");
        light2ColorListener = new PrefColorListener();
        p.setOnPreferenceClickListener(light2ColorListener);

        p = getPreferenceScreen().findPreference("pref_lightcolor3");
        light3ColorListener = new PrefColorListener();
        p.setOnPreferenceClickListener(light3ColorListener);

        p = getPreferenceScreen().findPreference("pref_lightcolor4");
        light4ColorListener = new PrefColorListener();
        p.setOnPreferenceClickListener(light4ColorListener);

        p = getPreferenceScreen().findPreference("pref_defaultcolors");
        defaultColorsListener = new PrefDefaultColorsListener();
        p.setOnPreferenceClickListener(defaultColorsListener);
    }
	
    
    @Override
    protected SharedPreferences getGlobalPrefs()
    {
        // This must use the same name as onCreate so both sides share one file.
        return getSharedPreferences(VersionDefinition.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }
	
    
    /**
     * Returning true reports the click as handled.
     */
    private class PrefColorListener implements Preference.OnPreferenceClickListener {
    	
    	@Override
        public boolean onPreferenceClick(Preference p)
    	{
    	
    		return true;
        }
    }
    
    
    /**
     * Resets only the six colour keys to their defaults and leaves every other preference as it
     * is.
     */
    private class PrefDefaultColorsListener implements Preference.OnPreferenceClickListener {
    	@Override
        public boolean onPreferenceClick(Preference p) {
            WallpaperSettings.this.getResources();
            
            // This is the preference's own SharedPreferences, which is the file chosen in
            // onCreate.
            SharedPreferences prefs = p.getSharedPreferences();
            SharedPreferences.Editor e = prefs.edit();
            
            // Each default is a resource string named after its key plus "_default"; for example,
            // pref_lightcolor2 reads pref_lightcolor2_default.
            e.putString("pref_fluff_color",AppContext.getResourceString("pref_fluff_color_default"));
            e.putString("pref_lightcolor",AppContext.getResourceString("pref_lightcolor_default"));
            e.putString("pref_lightcolor1",AppContext.getResourceString("pref_lightcolor1_default"));
            e.putString("pref_lightcolor2",AppContext.getResourceString("pref_lightcolor2_default"));
            e.putString("pref_lightcolor3",AppContext.getResourceString("pref_lightcolor3_default"));
            e.putString("pref_lightcolor4",AppContext.getResourceString("pref_lightcolor4_default"));

            // commit applies all six values together and writes them to storage before returning.
            e.commit();

            return true;
        }
    }
	
}
