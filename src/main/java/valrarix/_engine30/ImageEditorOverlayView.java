/*
 * Implements a crop-style overlay that a DialogImageEditor feeds touch events to. A press picks
 * which edge, corner or interior is being dragged, and moves add up pixel deltas. Each
 * requestLayout lands in setFrame, which turns those deltas into a new scale and offset and
 * shrinks the frame offered by the parent down to the overlay's box. The two paths share
 * touchState and xDelta/yDelta, which setFrame consumes and zeroes on each layout. The box is the
 * largest rectangle of the chosen aspect ratio that fits the offered frame minus background
 * padding, multiplied by scale and placed at xOffset/yOffset.
 */
package valrarix._engine30;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * The overlay object for the DialogImageEditor
 */
public class ImageEditorOverlayView extends ImageView implements DialogImageEditor.ClickViewChild {
    /** the aspect ratio of the overlay */
    protected float aspectRatio = 1;
    /** the minimum scale of the overlay */
    protected float minScale = .25f;
	/**
	 * The last touch coordinates
	 */
	protected float lastX = 0, lastY = 0;
	/**
	 * Raw-pixel drag distance collected by move events since the last layout; setFrame reads it
	 * and zeroes it.
	 */
	protected float xDelta = 0, yDelta = 0;
	/**
	 * Space inside the frame offered to setFrame after removing the background's nine-patch
	 * padding, recomputed on each layout.
	 */
	protected int maxWidth = 0, maxHeight = 0;
	/**
	 * Position of the overlay box relative to the left and top of the offered frame, in pixels.
	 */
	protected float xOffset = 0, yOffset = 0;
	/**
	 * Fraction of the largest aspect-correct box that the overlay currently covers; the resize
	 * cases pass it through Utility.clamp with minScale and 1.
	 */
	protected float scale = 1;

    /**
     * Handle grabbed by the current press; None makes setFrame leave scale and offsets untouched.
     */
    protected TouchState touchState = TouchState.None;
    protected TouchState lastState = TouchState.None;

    /**
     * Scaled touch slop, in pixels, that widens every edge and corner hit band in
     * onClickViewEvent.
     */
    protected final int touchError;

    /** values representing various states of the overlay while editing */
    protected static enum TouchState {
        /**
         * Inside moves the box; the eight edge and corner values resize it from that side.
         */
        None, Inside, TopLeft, Top, TopRight, Left, Right, BottomLeft, Bottom, BottomRight
    }

    public ImageEditorOverlayView(Context context) {
        super(context);
        // Each constructor reads the touch slop for this context once, since the field is final
        // and must be set in every constructor.
        touchError = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public ImageEditorOverlayView(Context context, AttributeSet attribSet) {
        super(context, attribSet);
        touchError = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public ImageEditorOverlayView(Context context, AttributeSet attribSet, int defStyle) {
        super(context, attribSet, defStyle);
        touchError = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /**
     * Set the aspect ratio of the view
     */
    public void setAspectRatio(float aspectRatio) {
        // Zero and negative ratios are ignored, which keeps setFrame's width / aspectRatio
        // division finite and positive.
        if(aspectRatio > 0)
            this.aspectRatio = aspectRatio;
    }

    /**
     * Set the minimum scale of the view
     */
    public void setMinScale(float minScale) {
        // Passed through Utility.clamp with 0 and 1; setFrame uses it as the lower bound of every
        // resize.
        this.minScale = Utility.clamp(minScale, 0, 1);
    }

    /**
     * Get the currently calculated maximum width
     */
    public int getCalculatedMaxWidth() {
        return maxWidth;
    }

    /**
     * Get the currently calculated maximum height
     */
    public int getCalculatedMaxHeight() {
        return maxHeight;
    }

    public int getXOffset() {
        // Truncates the fractional offset toward zero, matching the int cast setFrame uses for the
        // frame's left edge.
        return (int)xOffset;
    }

    public int getYOffset() {
        return (int)yOffset;
    }

    public float getScale() {
        return scale;
    }

    public float getAspectRatio() {
        return aspectRatio;
    }
    
    public float getMinScale() {
    	return minScale;
    }

    /**
     * Reset the view to its initial state.
     */
    public void reset() {
        // Returns to the full-size box at the top-left of the available area, and requestLayout
        // makes setFrame apply it; touchState is left as it is.
        this.scale = 1;
        this.xOffset = 0;
        this.yOffset = 0;
        this.lastState = TouchState.None;
        this.xDelta = 0;
        this.yDelta = 0;
        requestLayout();
    }

	/**
	 * Called when the DialogImageEditor processes a click event
	 */
    @Override
	public void onClickViewEvent(MotionEvent event, int parentLeft, int parentTop, Rect margin) {
    	// A press classifies the touch point into one handle and starts a fresh drag.
    	if(event.getAction() == MotionEvent.ACTION_DOWN) {
    		// Raw screen coordinates are used for the drag so the deltas don't shift when this
    		// view's own frame moves under the finger.
    		lastX = event.getRawX();
    		lastY = event.getRawY();
    		xDelta = 0;
    		yDelta = 0;
    		
    		int pLeft = getPaddingLeft();
            int pRight = getPaddingRight();
            int pTop = getPaddingTop();
            int pBottom = getPaddingBottom();
            
            int left = getLeft();
            int right = getRight();
            int top = getTop();
            int bottom = getBottom();
    		// Shifts the touch point by the given parent offsets so it can be compared with
    		// getLeft(), getTop() and the other edges.
    		float x = event.getX() + parentLeft;
    		float y = event.getY() + parentTop;
    		touchState = TouchState.None;

            // Each edge band runs from the outer margin minus slop to the inner padding plus slop.
            // Example with touchError 8, pLeft 20, margin.left 10 and left 100: x from 82 to 128
            // is the left band. Corners win over edges because the y test is nested inside the x
            // test, and a point outside every band stays None.
            if(x <= left + pLeft + touchError) {
                if(x >= left - margin.left - touchError) {
                    if(y <= top + pTop + touchError) {
                        if(y >= top - margin.top - touchError) {
                            touchState = TouchState.TopLeft;
                        }
                    }
                    else if(y >= bottom - pBottom - touchError) {
                        if(y <= bottom + margin.bottom + touchError) {
                            touchState = TouchState.BottomLeft;
                        }
                    }
                    else {
                        touchState = TouchState.Left;
                    }
                }
            }
            else if(x >= right - pRight - touchError) {
                if(x <= right + margin.right + touchError) {
                    if(y <= top + pTop + touchError) {
                        if(y >= top - margin.top - touchError) {
                            touchState = TouchState.TopRight;
                        }
                    }
                    else if(y >= bottom - pBottom - touchError) {
                        if(y <= bottom + margin.bottom + touchError) {
                            touchState = TouchState.BottomRight;
                        }
                    }
                    else {
                        touchState = TouchState.Right;
                    }
                }
            }
            else if(y <= top + pTop + touchError) {
                if(y >= top - margin.top - touchError) {
                    touchState = TouchState.Top;
                }
            }
            else if(y >= bottom - pBottom - touchError) {
                if(y <= bottom + margin.bottom + touchError) {
                    touchState = TouchState.Bottom;
                }
            }
            else {
                // A point inside all four bands drags the whole box.
                touchState = TouchState.Inside;
            }

            lastState = touchState;
    	}
    	else if(event.getAction() == MotionEvent.ACTION_MOVE)
    	{
    		// Deltas are measured against the previous event, not the press, and summed into
    		// xDelta/yDelta so several moves before one layout are not lost.
    		float deltaX = event.getRawX() - lastX;
    		float deltaY = event.getRawY() - lastY;
    		
    		lastX = event.getRawX();
    		lastY = event.getRawY();
    		
    		xDelta += deltaX;
    		yDelta += deltaY;
    		
    		// Layout is requested only when a handle is held and the finger actually moved;
    		// setFrame then consumes the deltas.
    		if(touchState != TouchState.None && (deltaX != 0 || deltaY != 0))
    			requestLayout();
    	}
    	else {
    		// Any other action, such as release or cancel, drops the handle so later layouts keep
    		// the box where it is.
    		touchState = TouchState.None;
    	}
	}
    
    /**
     * Called when calculating the frame of this view. This is overriden to handle the logic for resizing this view to the
     * desired aspect ratio.
     */
    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // Padding starts at zero, so a null background leaves the whole frame available; any other
        // background type fails the NinePatchDrawable cast.
        Rect padding = new Rect();
        NinePatchDrawable npd = (NinePatchDrawable)getBackground();
        
        if(npd != null)
            npd.getPadding(padding);

        maxWidth = r - l - padding.left - padding.right;
        maxHeight = b - t - padding.top - padding.bottom;

        // Fits the largest aspect-correct box into the available area. Example: 400 by 300 with
        // aspectRatio 1 gives height 400, too tall, so height becomes 300 and width 300;
        // aspectRatio 2 gives 400 by 200, which fits.
        float width = maxWidth, height = width / aspectRatio;

        if(height > maxHeight) {
            height = maxHeight;
            width = height * aspectRatio;
        }
        
        switch(touchState) {
        case Inside:
        	// Move the overlay, keeping it within the available area
        	if(scale * width < maxWidth) {
        		// Example: scale 0.5, width 300 and maxWidth 400 give maxX 250, so xOffset +
        		// xDelta is bounded to 0..250. When the box already fills the width, the
        		// horizontal offset is left unchanged.
        		float maxX = maxWidth - scale * width;
                xOffset = Utility.clamp(xOffset + xDelta, 0, maxX);
        	}
        	
        	if(scale * height < maxHeight) {
        		float maxY = maxHeight - scale * height;
                yOffset = Utility.clamp(yOffset + yDelta, 0, maxY);
        	}
        	break;
            
        case TopLeft:
        	// Dragging the top-left corner inward shrinks the box while the bottom-right corner
        	// oRight/oBottom stays fixed, and the smaller axis scale wins. Example: scale 1, width
        	// and height 300, deltas 30 and 10 give 0.9 and about 0.967, so scale is 0.9 and both
        	// offsets become 30. Mixed-sign deltas match neither branch.
        	if(xDelta >= 0 && yDelta >= 0) {
        		float oRight = padding.left + l + xOffset + scale * width;
        		float oBottom = padding.top + t + yOffset + scale * height;
        		
        		float clampWidth = scale * width - Utility.clamp(xDelta, 0, scale * width);
        		float clampHeight = scale * height - Utility.clamp(yDelta, 0, scale * height);
        		float scaleWidth = Utility.clamp(clampWidth / width, minScale, 1);
        		float scaleHeight = Utility.clamp(clampHeight / height, minScale, 1);	
        		scale = Math.min(scaleWidth, scaleHeight);
        		
        		xOffset = (oRight - l - padding.left - scale * width);
        		yOffset = (oBottom - t - padding.top - scale * height);
        	}
        	else if(xDelta <= 0 && yDelta <= 0) {
        		float oRight = padding.left + l + xOffset + scale * width;
        		float oBottom = padding.top + t + yOffset + scale * height;
        		
        		
        		float maxWidth = oRight - l - padding.left;
        		float maxHeight = oBottom - t - padding.top;
        		float x = padding.left + l;
        		float y = padding.top + t;
        		
        		if(oRight - maxWidth < x)
        			maxWidth = oRight - x;
        		
        		if(oBottom - maxHeight < y)
        			maxHeight = oBottom - y;
        		
        		// Trims whichever limit is looser so the pair keeps the aspect ratio; for example,
        		// limits 200 and 150 with ratio 2 become 200 and 100.
        		if(maxWidth / aspectRatio > maxHeight)
        		{
        			maxWidth = maxHeight * aspectRatio;
        		}
        		else
        		{
        			maxHeight = maxWidth / aspectRatio;
        		}
        		
        		// The current size is passed to Utility.clamp as the lower bound and the trimmed
        		// limit as the upper bound.
        		float clampWidth = Utility.clamp(scale * width - xDelta, scale * width, maxWidth);
        		float clampHeight = Utility.clamp(scale * height - yDelta, scale * height, maxHeight);
        		float scaleWidth = Utility.clamp(clampWidth / width, minScale, 1);
        		float scaleHeight = Utility.clamp(clampHeight / height, minScale, 1);	
        		scale = Math.max(scaleWidth, scaleHeight);
        		
        		xOffset = (oRight - l - padding.left - scale * width);
        		yOffset = (oBottom - t - padding.top - scale * height);
        	}
            break;
            
        case Top:
        	// Top edge: shrinking keeps the bottom edge fixed and shifts xOffset by half the lost
        	// width so the box stays horizontally centred. Example: width 300 shrinking from scale
        	// 1 to 0.8 moves xOffset right by 30.
        	if(yDelta > 0) {
        		float oldScale = scale;
        		float oldBottom = padding.top + t + yOffset + scale * height;
        		
                float clampHeight = scale * height - Utility.clamp(yDelta, 0, scale * height);
                scale = Utility.clamp(clampHeight / height, minScale, 1);
                
                float xDiff = width * oldScale - scale * width;
    			yOffset = (oldBottom - t - padding.top - scale * height);
                xOffset += 0.5f * (xDiff);
        	}
        	else if(yDelta < 0) {
        		float oldScale = scale;
        		
        		float minHeight = maxWidth;
        		float minWidth = minHeight / aspectRatio;
        		
        		float oldBottom = padding.top + t + yOffset + scale * height;
        		float y = padding.top + t;
        		
        		if(oldBottom - minWidth < y)
        			minWidth = oldBottom - y;
        		
        		float clampHeight = Utility.clamp(scale * height - yDelta, scale * height, minWidth);
                scale = Utility.clamp(clampHeight / height, minScale, 1);
                
                float xDiff = width * scale - width * oldScale;
                yOffset = (oldBottom - t - padding.top - scale * height);
                xOffset = Utility.clamp(xOffset - 0.5f * xDiff, 0, maxWidth - scale * width);
        	}
            break;
            
        case TopRight:
        	// Top-right corner dragged inward, left and down: the bottom-left corner is the
        	// anchor, so only yOffset is recomputed and xOffset stays.
        	if(xDelta <= 0 && yDelta >= 0) {
        		float oldBottom = padding.top + t + yOffset + scale * height;
        		
        		
        		float clampWidth = scale * width + Utility.clamp(xDelta, -1 * width * scale, 0);
                float clampHeight = scale * height - Utility.clamp(yDelta, 0, scale * height);

                float scaleWidth = Utility.clamp(clampWidth / width, minScale, 1);
                float scaleHeight = Utility.clamp(clampHeight / height, minScale, 1);
                scale = Math.min(scaleWidth, scaleHeight);
                yOffset = (oldBottom - t - padding.top - scale * height);
        	}
        	else if(xDelta >= 0 && yDelta <= 0) {
        		float oldLeft = padding.left + l + xOffset;
        		float oldBottom = padding.top + t + yOffset + scale * height;
        		
        		float minWidth = maxWidth;
        		float minHeight = oldBottom - t - padding.top;
        		float x = r - padding.right;
        		float y = padding.top + t;
        		
        		if(oldLeft + minWidth > x)
        			minWidth = x - oldLeft;
        		
        		if(oldBottom - minHeight < y)
        			minHeight = oldBottom - y;
        		
        		if(minWidth / aspectRatio > minHeight)
        		{
        			minWidth = minHeight * aspectRatio;
        		}
        		else
        		{
        			minHeight = minWidth / aspectRatio;
        		}
        		
        		float clampWidth = Utility.clamp(scale * width + xDelta, scale * width, minWidth);
                float clampHeight = Utility.clamp(scale * height - yDelta, scale * height, minHeight);

                float scaleWidth = Utility.clamp(clampWidth / width, minScale, 1);
                float scaleHeight = Utility.clamp(clampHeight / height, minScale, 1);
                scale = Math.max(scaleWidth, scaleHeight);
                yOffset = (oldBottom - t - padding.top - scale * height);
        	}
            break;
            
        case Left:
            // The left edge mirrors the top edge: the right edge stays fixed and yOffset shifts by
            // half the height change to stay vertically centred.
            if(xDelta > 0) {
            	float oldScale = scale;
        		float oldRight = padding.left + l + xOffset + scale * width;
        		
                float clampWidth = scale * width - Utility.clamp(xDelta, 0, scale * width);
                scale = Utility.clamp(clampWidth / width, minScale, 1);
                
                float yDiff = height * oldScale - scale * height;
                xOffset = (oldRight - l - padding.left - scale * width);
                yOffset += 0.5f * (yDiff);
            }
            else if(xDelta < 0) {
            	 float oldScale = scale;
                 float minWidth = maxHeight * aspectRatio;
                 float oldRight = padding.left + l + xOffset + scale * width;
         		 float x = padding.left + l;
         		 
         		 if(oldRight - minWidth < x)
         			 minWidth = oldRight - x;
         		 
                 float clampWidth = Utility.clamp(scale * width - xDelta, scale * width, minWidth);
                 scale = Utility.clamp(clampWidth / width, minScale, 1);

                 float yDiff = scale * height - height * oldScale;
                 xOffset = (oldRight - l - padding.left - scale * width);
                 yOffset = Utility.clamp(yOffset - 0.5f * yDiff, 0, maxHeight - scale * height);
            }
            break;
            
        case Right:
        	// Right edge: the left edge is the anchor, so xOffset never changes and only the
        	// vertical recentring moves.
        	if(xDelta < 0) {
        		float oldScale = scale;
        		float clampWidth = scale * width + Utility.clamp(xDelta, -1 * width * scale, 0);
                scale = Utility.clamp(clampWidth / width, minScale, 1);
                
                float yDiff = height * oldScale - scale * height;
                yOffset += 0.5f * (yDiff);
        	}
            else if(xDelta > 0) {
            	float oldScale = scale;
	        	float minHeight = maxHeight;
	        	float minWidth = minHeight * aspectRatio;
	        	
	        	float oldLeft = padding.left + l + xOffset;
	        	float x = r - padding.right;
	        	 
	        	if(oldLeft + minWidth > x)
	        		minWidth = x - oldLeft;
	        	
	        	float clampWidth = Utility.clamp(scale * width + xDelta, scale * width, minWidth);
	            scale = Utility.clamp(clampWidth / width, minScale, 1);
	             
	            float yDiff = scale * height - height * oldScale;
	            yOffset = Utility.clamp(yOffset - 0.5f * yDiff, 0, maxHeight - scale * height);
            }
            break;
            
        case BottomLeft:
        	// Bottom-left corner: the right edge is the anchor, so shrinking or growing only
        	// recomputes xOffset while the top edge stays put.
        	if(xDelta >= 0 && yDelta <= 0) {
        		float oldRight = padding.left + l + xOffset + scale * width;
        		float clampWidth = scale * width - Utility.clamp(xDelta, 0, scale * width);
                float clampHeight = scale * height + Utility.clamp(yDelta, -1 * height * scale, 0);

                float scaleWidth = Utility.clamp(clampWidth / width, minScale, 1);
                float scaleHeight = Utility.clamp(clampHeight / height, minScale, 1);
                scale = Math.min(scaleWidth, scaleHeight);

                xOffset = (oldRight - l - padding.left - scale * width);
        	}
        	else if(xDelta <= 0 && yDelta >= 0) {
        		float oldRight = padding.left + l + xOffset + scale * width;
        		float oldTop = padding.top + t + yOffset;
        		
        		float minWidth = oldRight - l - padding.left;
        		float minHeight = maxHeight;
        		
        		float x = padding.left + l;
        		float y = b - padding.bottom;
        		
        		if(oldRight - minWidth < x)
        			minWidth = oldRight - x;
        		
        		if(oldTop + minHeight > y)
        			minHeight = y - oldTop;
        		
        		if(minWidth / aspectRatio > minHeight)
        		{
        			minWidth = minHeight * aspectRatio;
        		}
        		else
        		{
        			minHeight = minWidth / aspectRatio;
        		}
        		
        		float clampWidth = Utility.clamp(scale * width - xDelta, scale * width, minWidth);
                float clampHeight = Utility.clamp(scale * height + yDelta, scale * height, minHeight);

                float scaleWidth = Utility.clamp(clampWidth / width, minScale, 1);
                float scaleHeight = Utility.clamp(clampHeight / height, minScale, 1);
                scale = Math.max(scaleWidth, scaleHeight);
                
                xOffset = (oldRight - l - padding.left - scale * width);
        	}
            break;
            
        case Bottom:
            // Bottom edge: the top edge is the anchor, so only xOffset moves, by half the width
            // change.
            if(yDelta < 0) {
            	float oldScale = scale;
            	
            	float clampHeight = scale * height + Utility.clamp(yDelta, -1 * height * scale, 0);
            	scale = Utility.clamp(clampHeight / height, minScale, 1);
            	
            	float xDiff = width * oldScale - scale * width;
            	xOffset += 0.5f * (xDiff);
            }
            else if(yDelta > 0) {
            	float oldScale = scale;
            	float minWidth = maxWidth;
            	float minHeight = minWidth / aspectRatio;
            	
            	float oldTop = padding.top + t + yOffset;
            	float y = b - padding.bottom;
            	
            	if(oldTop + minHeight > y)
            		minHeight = y - oldTop;
            	
            	float clampHeight = Utility.clamp(scale * height + yDelta, scale * height, minHeight);
            	scale = Utility.clamp(clampHeight / height, minScale, 1);
            	
            	float xDiff = scale * width - width * oldScale;
	            xOffset = Utility.clamp(xOffset - 0.5f * xDiff, 0, maxWidth - scale * width);
            }
            break;
            
        case BottomRight:
        	// Bottom-right corner: the top-left corner is the anchor, so neither offset changes.
        	// Inward drags take the smaller axis scale, and outward drags take the larger one
        	// within the room to the area's bottom-right.
        	if(xDelta <= 0 && yDelta <= 0) {
        		float clampWidth = scale * width + Utility.clamp(xDelta, -1 * width * scale, 0);
                float clampHeight = scale * height + Utility.clamp(yDelta, -1 * height * scale, 0);

                float scaleWidth = Utility.clamp(clampWidth / width, minScale, 1);
                float scaleHeight = Utility.clamp(clampHeight / height, minScale, 1);
                scale = Math.min(scaleWidth, scaleHeight);
        	}
        	else if(xDelta >= 0 && yDelta >= 0) {
        		float oldRight = padding.left + l + xOffset;
        		float oldBottom = padding.top + t + yOffset;
        		
        		float minWidth = maxWidth;
        		float minHeight = maxHeight;
        		
        		float x = r - padding.right;
        		float y = b - padding.bottom;
        		
        		if(oldRight + minWidth > x)
        			minWidth = x - oldRight;
        		
        		if(oldBottom + minHeight > y)
        			minHeight = y - oldBottom;
        		
        		if(minWidth / aspectRatio > minHeight)
        		{
        			minWidth = minHeight * aspectRatio;
        		}
        		else
        		{
        			minHeight = minWidth / aspectRatio;
        		}
        		
        		float clampWidth = Utility.clamp(scale * width + xDelta, scale * width, minWidth);
                float clampHeight = Utility.clamp(scale * height + yDelta, scale * height, minHeight);

                float scaleWidth = Utility.clamp(clampWidth / width, minScale, 1);
                float scaleHeight = Utility.clamp(clampHeight / height, minScale, 1);
                scale = Math.max(scaleWidth, scaleHeight);
        	}
            break;
        }
        
        // Deltas are consumed here, so a layout without new movement leaves scale and offsets as
        // they are.
        xDelta = 0;
        yDelta = 0;
        
        // Shrinks the offered frame to the overlay box plus background padding, placed at the
        // offsets; the casts truncate toward zero. Example: l 0, xOffset 30, scale 0.9, width 300
        // and zero padding give left 30 and right 300.
        int newL = (int)(l + xOffset);
        int newR = (int)(l + xOffset + scale * width + padding.left + padding.right);
        int newT = (int)(t + yOffset);
        int newB = (int)(t + yOffset + scale * height + padding.top + padding.bottom);

        return super.setFrame(newL, newT, newR, newB);
    }
}
