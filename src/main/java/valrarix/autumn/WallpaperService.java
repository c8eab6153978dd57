/*
 * Runs the wallpaper on the engine's base service, giving it a new IsolatedRenderer and turning on
 * touch input for each engine it creates.
 */
package valrarix.autumn;

import valrarix._engine30.BaseWallpaperService;

public class WallpaperService extends BaseWallpaperService<IsolatedRenderer>
{
    @Override
    protected IsolatedRenderer createRenderer()
    {
        return new IsolatedRenderer();
    }
    
    @Override
    public android.service.wallpaper.WallpaperService.Engine onCreateEngine()
    {
    	android.service.wallpaper.WallpaperService.Engine engine = super.onCreateEngine();
    	// Wallpaper engines get no touch events unless this is turned on.
    	engine.setTouchEventsEnabled(true);
    	return engine;
    }
}
