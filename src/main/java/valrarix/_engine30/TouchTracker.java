/*
 * Collects touch samples into one shared queue of points, with a sub-tracker for each pointer id.
 * Callers feed raw MotionEvent actions and coordinates through put, which routes them by id to a
 * Tracker. Each Tracker remembers its last position and, on down or move, appends points to the
 * outer queue. Long jumps are first filled in with evenly spaced points. Consumers drain the queue
 * with get or peek; the threshold set at construction, or later via setThreshold, controls the
 * spacing and is read by every Tracker.
 */
package valrarix._engine30;

import android.view.MotionEvent;

public class TouchTracker
{
public	static final int touchCountMax	= 10;

/**
 * Ring buffer of 60 preallocated vectors, so it holds at most 59 points, because one slot stays
 * empty to tell full from empty.
 */
public static class List
{
	private final static int	capacity	= 60;
	
	private final Vector3	elements[]		= new Vector3[capacity];
	private int				head, tail;
	
	public List()
	{
		for (int i = 0; i < capacity; i++)
			elements[i]	= new Vector3();

		head	= tail	= 0;
	}

	/**
	 * Returns the stored slot itself, not a copy, so a later put can overwrite it once the buffer
	 * wraps; copy it before more points arrive.
	 */
	public synchronized Vector3 get()
	{
		Vector3	result;
		
		if (isEmpty())
			result	= null;
		else
		{
			result	= elements[tail];
			tail	= next(tail);
		}
		
		return result;
	}

	public synchronized Vector3 peek()
	{
		return isEmpty() ? null : elements[tail];
	}

	public boolean isFull()
	{
		return ((head + 1) % capacity == tail);
	}
	
	public boolean isEmpty()
	{
		return (tail == head);
	}

	@SuppressWarnings("unused")
	private synchronized void put(float x, float y, float z)
	{
		if (!isFull())
		{
			elements[head].set(x, y, z);
			head = next(head);
		}
	}

	private int	next(int index)
	{
		int	result = index + 1;
		
		if (result >= capacity)
			result = 0;
		
		return result;
	}
}

/**
 * Inner class, so it writes to the enclosing points queue and reads its threshold.
 */
public class Tracker
{	
	private boolean	active		= false;
	private final Vector3	position	= new Vector3();

	public boolean	isActive()
	{
		return active;
	}
	
	public void getPosition(Vector3 dest)
	{
		dest.set(position);
	}

	public void put(int action, float x, float y)
	{
		// Up / pointer-up end the touch; down, move and pointer-down add points
		if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_POINTER_UP == action)
		{
			active	= false;
		}
		else if (MotionEvent.ACTION_MOVE == action || MotionEvent.ACTION_DOWN == action || MotionEvent.ACTION_POINTER_DOWN == action)
		{
			// Fill in evenly spaced points when the jump exceeds the threshold
			if (active && 0 < threshold)
			{
				float	distance	= Vector3.magnitude(x - position.x, y - position.y, 0f);
				
				if (threshold < distance)
				{
					float	generatedX	= position.x,
							generatedY	= position.y;
					position.set(x - position.x, y - position.y, 0f);
					position.normalize();
					// For example, from (0,0) to (10,0) with threshold 3: stepsCount is
					// (int)(3.33+0.5)=3 and the step is 10/4=2.5, giving 2.5, 5 and 7.5 before 10
					// itself.
					int		stepsCount	= (int)(distance / threshold + .5f);
					position.multiply(distance / (stepsCount + 1));
					
					for (int	i = 0; i < stepsCount; i++)
					{
						generatedX	+= position.x;
						generatedY	+= position.y;
						points.put(generatedX, generatedY, 0f);
					}
				}
			}
			
			// position held the step vector above, so it must be reset to the real touch point
			// here.
			position.set(x, y, 0f);

			points.put(position.x, position.y, 0f);
			
			active	= true;
		}
	}
}

public TouchTracker(float threshold)
{
	setThreshold(threshold);
	
	for (int	i = 0; i < trackers.length; i++)
		trackers[i]	= new Tracker();
}

public void put(int id, int action, float x, float y)
{
	// Ids of 10 or more are ignored.
	if (id < touchCountMax)
		trackers[id].put(action, x, y);
}

public void setThreshold(float threshold)
{
	this.threshold	= threshold;
}

public	final List	points		= new List();
public final Tracker	trackers[]	= new Tracker[touchCountMax];
private float			threshold;
}
