package valrarix._engine30;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A list of things updated and drawn together. The preference listener and the render thread both
 * use it, so every method holds the manager's lock.
 */
public class ThingManager
{
	private final ArrayList<Thing> things = new ArrayList<Thing>();
	private final Matrix4 viewProjection = new Matrix4();
	/**
	 * One scratch vector serves every thing. The lock keeps two threads from sharing it.
	 */
	private final Vector4 scratch = new Vector4();
	
	public synchronized void add(Thing thing)
	{
		things.add(thing);
	}
	
	public synchronized void clear()
	{
		things.clear();
	}
	
	public synchronized int count()
	{
		return things.size();
	}
	
	/**
	 * Updates every thing, then removes those whose lifetime has run out.
	 */
	public synchronized void update(float timeDelta)
	{
		// Removing through the iterator lets expired things go during the loop without a
		// ConcurrentModificationException.
		final Iterator<Thing> iterator = things.iterator();
		while (iterator.hasNext())
		{
			final Thing thing = iterator.next();
			thing.update(timeDelta);
			if (thing.isExpired())
			{
				iterator.remove();
			}
		}
	}
	
	public synchronized void updateVisibility(Matrix4 matCamera, Matrix4 matProjection)
	{
		// Projection times camera, computed once for all things.
		Matrix4.matrixMultiply(viewProjection, matProjection, matCamera);
		for (Thing thing : things)
		{
			thing.updateVisibility(viewProjection, matProjection, scratch);
		}
	}
	
	public synchronized void render(RenderManager rm)
	{
		for (Thing thing : things)
		{
			thing.render(rm);
		}
	}
}
