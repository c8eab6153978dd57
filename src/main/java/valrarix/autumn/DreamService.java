/*
 * Plugs the scene's IsolatedRenderer into the engine's dream service by returning a new one from
 * createRenderer.
 */
package valrarix.autumn;

import valrarix._engine30.BaseDreamService;
import valrarix._engine30.BaseRenderer;

public class DreamService extends BaseDreamService
{
	@Override
	protected BaseRenderer createRenderer()
	{
		return new IsolatedRenderer();
	}
}
