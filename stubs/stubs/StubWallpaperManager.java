package stubs;

import android.app.WallpaperManager;

import org.robolectric.annotation.Implements;

/**
 * HOST FIX: takes the place of Robolectric's ShadowWallpaperManager, which can't load on SDK 35.
 */
@Implements(WallpaperManager.class)
public class StubWallpaperManager
{
}
