/*
 * Sizes an ImageView to its drawable turned by a right angle, shrinking it to fit the parent's
 * limits while keeping the drawable's aspect ratio. setRotation stores the angle and requests
 * layout; onMeasure then works out the size and builds the matrix that centres, rotates and scales
 * the drawable into it, so a new angle shows only after the next measure pass.
 */
package valrarix._engine30;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

// Resizes the view to the rotated size of the drawable; preserves the drawable's aspect
public class RotatableFixedAspectImageView extends ImageView
{
	/**
	 * Degrees; only 0, 90, 180 or 270 are ever stored, and the turn is drawn through imageMatrix
	 * because setRotation never calls the View implementation.
	 */
	protected float angle = 0;
	/**
	 * Rebuilt from scratch on each measure; the ImageView applies it because every constructor
	 * selects the MATRIX scale type.
	 */
	protected final Matrix imageMatrix = new Matrix();
	
	
	public RotatableFixedAspectImageView(Context context)
    {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	public RotatableFixedAspectImageView(Context context, AttributeSet attribSet) {
		super(context, attribSet);
		setScaleType(ScaleType.MATRIX);
	}
	
	public RotatableFixedAspectImageView(Context context, AttributeSet attribSet, int defaultStyle) {
		super(context, attribSet, defaultStyle);
		setScaleType(ScaleType.MATRIX);
	}

	
	
	@Override
	public void setRotation(float angle)
	{
		// Other angles are ignored and the previous one is kept, so 45 leaves a stored 90 in
		// place.
		if ((angle == 0) || (angle == 90) || (angle == 180) || (angle == 270))
		{
			this.angle = angle;
		}
		
		requestLayout();
	}

	
	@Override
	public float getRotation()
	{
		return angle;
	}

	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final Drawable drawable = getDrawable();
    	
    	// With no drawable the ImageView measures itself and the matrix is not touched.
    	if (null == drawable)
    	{
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	}
    	else
    	{
            final int paddingLeft   = getPaddingLeft();
            final int paddingRight  = getPaddingRight();
            final int paddingTop    = getPaddingTop();
            final int paddingBottom = getPaddingBottom();
            	
    		int w;
    		int h;
	        
    		// prepare to transform drawable to adjusted size
    		imageMatrix.reset();
    		// Centres the drawable on the origin so the rotation turns it in place; the later
    		// translate by half the rotated size moves its top-left corner back to the origin.
    		imageMatrix.postTranslate(-0.5f * drawable.getIntrinsicWidth(), -0.5f * drawable.getIntrinsicHeight());
    		imageMatrix.postRotate(angle);
    		
        	// Get default size
            if ((angle != 0) && (angle != 180))
            {
            	w = drawable.getIntrinsicHeight();
            	h = drawable.getIntrinsicWidth();
            	
            	final int widthDefault  = View.getDefaultSize(w, widthMeasureSpec);
            	final int heightDefault = View.getDefaultSize(h, heightMeasureSpec);
            	
            	// Padding comes out of the intrinsic size, so when no limit applies the measured
            	// size equals the rotated intrinsic size.
            	w -= paddingLeft + paddingRight;
            	h -= paddingTop  + paddingBottom;
    
            	// If the w > the default, fit to rotated width
            	if ((w + paddingLeft + paddingRight) > widthDefault)
            	{
            		w = widthDefault - paddingLeft - paddingRight;
            		// Keeps the rotated aspect: a 200x100 drawable at 90 degrees is 100x200, and
            		// under an 80 pixel width limit with no padding w becomes 80 and h becomes
            		// (int)(0.5 + 80 * 200 / 100) = 160.
            		h = (int)(0.5f + ((float)w * drawable.getIntrinsicWidth() / (float)drawable.getIntrinsicHeight()));
            	}
                
            	// if the h > the default, fit to rotated height
            	if ((h + paddingTop + paddingBottom) > heightDefault)
            	{
            		// The height check runs second and may narrow w again, so both limits hold at
            		// the end.
            		h = heightDefault - paddingTop - paddingBottom;
            		w = (int)(0.5f + ((float)h * drawable.getIntrinsicHeight() / (float)drawable.getIntrinsicWidth()));
            	}
    
            	imageMatrix.postTranslate(0.5f * drawable.getIntrinsicHeight(), 0.5f * drawable.getIntrinsicWidth());
            	// Scales from the rotated intrinsic size to w by h, by 0.8 on both axes in the
            	// example above.
            	imageMatrix.postScale((float) w / (float) drawable.getIntrinsicHeight(), (float) h / (float) drawable.getIntrinsicWidth());
            }
            else
            {
            	w = drawable.getIntrinsicWidth();
            	h = drawable.getIntrinsicHeight();

            	final int widthDefault  = View.getDefaultSize(w, widthMeasureSpec);
            	final int heightDefault = View.getDefaultSize(h, heightMeasureSpec);
            	
            	w -= paddingLeft + paddingRight;
            	h -= paddingTop  + paddingBottom;
    
            	// if the w > the default, fit to width
            	if ((w + paddingLeft + paddingRight) > widthDefault)
            	{
            		w = widthDefault - paddingLeft - paddingRight;    
            		h = (int)((float)w * drawable.getIntrinsicHeight() / (float)drawable.getIntrinsicWidth() + 0.5f);
            	}
                
            	// if the h > the default, fit to height
            	if ((h + paddingTop + paddingBottom) > heightDefault)
            	{
            		h = heightDefault - paddingTop - paddingBottom;
            		w = (int)((float)h * drawable.getIntrinsicWidth() / (float)drawable.getIntrinsicHeight() + 0.5f);
            	}
            	
            	imageMatrix.postTranslate(0.5f * drawable.getIntrinsicWidth(), 0.5f * drawable.getIntrinsicHeight());
            	imageMatrix.postScale((float) w / (float) drawable.getIntrinsicWidth(), (float) h / (float) drawable.getIntrinsicHeight());
            }
            
            setImageMatrix(imageMatrix);
            setMeasuredDimension(w + paddingLeft + paddingRight,  h + paddingTop  + paddingBottom);
    	}
	}
}
