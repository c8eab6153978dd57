package valrarix.autumn;

/**
 * Defines whether this is the Free or Paid version of the Wallpaper.
 *
 */

public class VersionDefinition
{
	/**
	 * The full-version and running package names match, which fits a build where IS_FREE_VERSION
	 * is false.
	 */
	static final String TAG = "autumn"; //Tag for use in logging and debugging messages.
	static final String FULL_VERSION_PACKAGE ="valrarix.autumn"; //Package containing the Paid version, for use in linking to it from the free version.
	static final String PACKAGE_NAME = "valrarix.autumn"; //Package containing the currently running Wallpaper app
	/**
	 * The settings screen and the global prefs both use this name; if they differ, the renderer
	 * will not see the changes.
	 */
	static final String SHARED_PREFS_NAME = "WallpaperPrefs";

    // ===========================================================
    // Switches between the FREE and PAID versions.
    static final boolean IS_FREE_VERSION = false;
	// ===========================================================
}
