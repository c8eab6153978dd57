/*
 * Turns a two-finger pinch into zoom-in and zoom-out callbacks. Events passed to onTouchEvent
 * start tracking when a second finger goes down. Each later move compares the finger gap, as a
 * fraction of the surface diagonal, with the previous gap and reports the difference to the
 * listener. Call updateSurfaceDimensions first: until then the diagonal is zero, every fraction is
 * 0 and no callback fires.
 */
package valrarix._engine30;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.MotionEvent;

public class ZoomGestureDetector
{
	public interface ZoomListener
	{
		public void onZoomIn( float percentage );
		public void onZoomOut( float percentage );
	}
	
	private int width = 0;
	private int height = 0;
	
	private float maxDistance = 0.0f;
	private float lastDistancePercentage = 0.0f;
	private boolean zooming = false;

	
	private ZoomListener listener = null;
	
	public ZoomGestureDetector()
	{}
	public ZoomGestureDetector( ZoomListener listener )
	{
		setZoomListener( listener );
	}
	public void setZoomListener( ZoomListener listener )
	{
		this.listener = listener;
	}
	
	public void updateSurfaceDimensions( int width, int height )
	{
		this.width = ( width >= 0 ) ? width : 0;
		this.height = ( height >= 0 ) ? height : 0;
		
		// The diagonal is the largest possible finger gap. For a 300 by 400 surface it is 500, so
		// fingers 250 px apart give 0.5.
		maxDistance = (float)Math.sqrt( this.width * this.width + this.height * this.height );
	}
	
	public boolean isZooming()
	{
		return zooming;
	}
	
	@SuppressLint("NewApi")
	public boolean onTouchEvent( MotionEvent event )
	{
		// While idle, only down events are consumed and any other event returns false. While
		// zooming, every event returns true.
		boolean returnValue = true;
		
		if ( !zooming )
		{
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			
			switch( action )
			{
				case MotionEvent.ACTION_POINTER_DOWN:
					zooming = true;
					// Sets the baseline so the first move reports only the change since the second
					// finger touched.
					lastDistancePercentage = getDistancePercentage( event );
					break;
					
				case MotionEvent.ACTION_DOWN:
					break;
					
				default:
					returnValue = false;
					break;
			}
		}
		else
		{
			int pointerIndex = 0;
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			float currentDistancePercentage = 0.0f;
			
			switch( action )
			{
				case MotionEvent.ACTION_MOVE:
					currentDistancePercentage = getDistancePercentage( event );
					
					if ( currentDistancePercentage < lastDistancePercentage )
					{
						if ( listener != null )
							listener.onZoomOut( lastDistancePercentage - currentDistancePercentage );
					}
					else if( currentDistancePercentage > lastDistancePercentage )
					{
						if ( listener != null )
							listener.onZoomIn( currentDistancePercentage - lastDistancePercentage );
					}
					
					// Each callback gets the change since the previous move, not since the gesture
					// began.
					lastDistancePercentage = currentDistancePercentage;
					break;
					
				case MotionEvent.ACTION_POINTER_UP:
			        // The bit field that holds the lifted pointer's index depends on the platform
			        // level.
			        if ( Build.VERSION.SDK_INT < 8 )
			        {
			        	pointerIndex = ( event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK ) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			        }
			        else
			        {
			        	pointerIndex = ( event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK ) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
					}
		        	
					// Zooming ends once one of the two tracked pointers is lifted
					if ( pointerIndex < 2 )
					{
						zooming = false;
					}
					break;
					
				// A cancelled gesture or the last finger lifted ends the zoom too
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					zooming = false;
					break;
			}
		}
			
		return returnValue;
	}
	
	private float getDistancePercentage( MotionEvent event )
	{
		// Only pointers 0 and 1 are measured, so the event must hold at least two pointers.
		float xOne = event.getX( 0 );
		float yOne = event.getY( 0 );
		float xTwo = event.getX( 1 );
		float yTwo = event.getY( 1 );
		
		// A zero diagonal yields 0 instead of dividing by zero.
		return ( maxDistance > 0.0f ) ? ( (float)Math.sqrt( ( xOne - xTwo ) * ( xOne - xTwo ) + ( yOne - yTwo ) * ( yOne - yTwo ) ) / maxDistance ) : 0.0f;
	}
}
