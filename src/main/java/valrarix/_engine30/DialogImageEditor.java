package valrarix._engine30;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;

/**
 * A modal dialog that provides facilities to crop and rotate a defined bitmap.
 * 
 * You must call setBitmap to use this dialog. Use getBitmap to get the bitmap
 * you set; use getModifiedBitmap to get the bitmap after modification. See its
 * documentation.
 * 
 * You can set a specific aspect ratio using setAspectRatio; this will allow
 * the user to only crop in the aspect ratio given. See its documentation.
 */
public class DialogImageEditor extends Dialog
{
    /**
     * Creates a new DialogImageEditor with the given context, view layout ID,
     * crop frame drawable, whether or not to hide the title bar, and theme.
     * 
     * Call setBitmap before allowing the user to access the dialog, or
     * modifying the optional parameters. Then show the dialog after setBitmap
     * has returned.
     * 
     * @param context           the context in which the dialog will appear
     * @param resourceID        the layout resource ID that will be used
     * @param cropFrameDrawable the NinePatchDrawable that represents the image
     *                          editor crop frame
     * @param forceHideTitleBar if true, force the title bar hidden, if false,
     *                          leave the status of title bar as is.
     * @param theme             the theme to use.
     */
    public DialogImageEditor(Context context, int resourceID,
                             Drawable cropFrameDrawable, boolean forceHideTitleBar,
                             int theme)
    {
        super(context, theme);
        // Window features must be requested before setContentView adds content, or Android throws
        // an AndroidRuntimeException.
        if (forceHideTitleBar) this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(resourceID);
        // Generated view IDs start just above resourceID, so the layout ID also serves as the
        // search base for free IDs.
        init(resourceID, cropFrameDrawable);
    }/*constructor*/
    
    
    /**
     * Creates a new DialogImageEditor with the given context, view,
     * crop frame drawable, whether or not to hide the title bar, and theme.
     * 
     * Call setBitmap before allowing the user to access the dialog, or
     * modifying the optional parameters. Then show the dialog after setBitmap
     * has returned.
     * 
     * @param context           the context in which the dialog will appear
     * @param view              the view that will be used
     * @param cropFrameDrawable the NinePatchDrawable that represents the image
     *                          editor crop frame
     * @param forceHideTitleBar if true, force the title bar hidden, if false,
     *                          leave the status of title bar as is.
     * @param theme             the theme to use.
     */
    public DialogImageEditor(Context context, View view,
                             Drawable cropFrameDrawable, boolean forceHideTitleBar,
                             int theme)
    {
        super(context, theme);
        if (forceHideTitleBar) this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(view);
        // With no layout ID here, the free-ID search in init starts at 1.
        init(0, cropFrameDrawable);
    }/*constructor*/
    
    
    /**
     * Creates a new DialogImageEditor with the given context.
     * 
     * Call setBitmap before allowing the user to access the dialog, or
     * modifying the optional parameters. Then show the dialog after setBitmap
     * has returned.
     * 
     * By default, the resources are retrieved from the context via ids
     * dialog_image_editor, for the layout, and crop_frame, for the drawable.
     * 
     * @param context           the context in which the dialog will appear
     */
    public DialogImageEditor(Context context)
    {
        // getIdentifier returns 0 when the name is missing from the app's resources, and
        // getDrawable(0) then throws Resources.NotFoundException, so the app must ship
        // dialog_image_editor and crop_frame.
        this(context,
             context.getResources().getIdentifier("dialog_image_editor","layout",
                                                  context.getPackageName()),
             context.getResources().getDrawable(
                 context.getResources().getIdentifier("crop_frame","drawable",
                                                      context.getPackageName())),
             false, 0);
    }/*constructor*/
    
    
    /**
     * Creates a new DialogImageEditor with the given context and theme.
     * 
     * Call setBitmap before allowing the user to access the dialog, or
     * modifying the optional parameters. Then show the dialog after setBitmap
     * has returned.
     * 
     * By default, the resources are retrieved from the context via ids
     * dialog_image_editor, for the layout, and crop_frame, for the drawable.
     * 
     * @param context           the context in which the dialog will appear
     * @param theme             the theme to use.
     */
    public DialogImageEditor(Context context, int theme)
    {
        this(context,
             context.getResources().getIdentifier("dialog_image_editor","layout",
                                                  context.getPackageName()),
             context.getResources().getDrawable(
                 context.getResources().getIdentifier("crop_frame","drawable",
                                                      context.getPackageName())),
             false, theme);
    }/*constructor*/
    
    
    /**
     * Creates a new DialogImageEditor with the given context, 2 parameters,
     * and theme.
     * 
     * Call setBitmap before allowing the user to access the dialog, or
     * modifying the optional parameters. Then show the dialog after setBitmap
     * has returned.
     * 
     * By default, the resources are retrieved from the context via ids
     * dialog_image_editor, for the layout, and crop_frame, for the drawable.
     * 
     * @param context           the context in which the dialog will appear
     * @param forceHideTitleBar if true, force the title bar hidden, if false,
     *                          leave the status of title bar as is.
     * @param theme             the theme to use.
     */
    public DialogImageEditor(Context context,
                             boolean forceHideTitleBar,
                             int theme)
    {
        this(context,
             context.getResources().getIdentifier("dialog_image_editor","layout",
                                                  context.getPackageName()),
             context.getResources().getDrawable(
                 context.getResources().getIdentifier(
                     "crop_frame","drawable",context.getPackageName())),
             forceHideTitleBar, theme);
    }/*constructor*/
    
    
    /**
     * Call this or the image editor will not function properly. If no fixed
     * aspect ratio is set, it also derives the crop aspect ratio from the
     * bitmap.
     * 
     * @param bitmap the bitmap to be set
     */
    public void setBitmap(Bitmap bitmap)
    {
        //Store a local copy of the bitmap
        this.bitmap = bitmap;
        
        //Set the bitmap into the image view
        rotatableFixedAspectImageView.setImageBitmap(this.bitmap);
        
        // A fixed ratio set by setAspectRatio takes priority, so the bitmap only supplies the
        // ratio when aspectRatio <= 0. For example, a 1600x900 bitmap gives about 1.78.
        if (aspectRatio<=0)
        {
            //Reset the aspect ratio
            if (this.bitmap!=null)
                internalAspectRatio = (float)this.bitmap.getWidth()/this.bitmap.getHeight();
            else
                internalAspectRatio = 1;
            imageEditorOverlayView.setAspectRatio(internalAspectRatio);
        }
    }/*setBitmap*/
    
    
    /**
     * Sets the aspect ratio of this DialogImageEditor.
     * Examples:  2 -> 2:1, 0.5 -> 1:2
     * 
     * @param aspectRatio width/height ratio, or set to <=0 to use the aspect
     *                    ratio of the bitmap.
     */
    public void setAspectRatio(float aspectRatio)
    {
        // The requested value is kept as given, so getAspectRatio can still return zero or a
        // negative number, while internalAspectRatio always holds the ratio actually used.
        this.aspectRatio = aspectRatio;
        if (this.aspectRatio>0)
            internalAspectRatio = this.aspectRatio;
        else
        {
            // This falls back to the current bitmap, or to 1:1 when setBitmap has not been called
            // yet.
            if (bitmap!=null)
                internalAspectRatio = (float)bitmap.getWidth()/bitmap.getHeight();
            else
                internalAspectRatio = 1;
        }
        imageEditorOverlayView.setAspectRatio(internalAspectRatio);
    }/*setAspectRatio*/
    

    /**
     * Defines how much smaller the subset of the bitmap needs to be compared
     * to the full bitmap.
     * 
     * 1.0 = no shrinking.
     * 0.5 = the final bitmap will be half dimensions of original.
     * 
     * @param percentage
     */
    public void setMinScale(float percentage) { imageEditorOverlayView.setMinScale(percentage); }
    
    
    /**
     * Gets the bitmap that was set using setBitmap
     * 
     * @return the bitmap, or null if setBitmap not called
     * 
     */
    public Bitmap getBitmap() { return bitmap; }
    
    
    /**
     * Gets the bitmap that the user cropped using the image editor controls.
     * 
     * This can only be called after the dialog has been dismissed, or the
     * resultant bitmap may not be available.  If the user clicked the "OK" button
     * this will be a bitmap that has been the subject of the user's image
     * alterations. If the user clicked the "Cancel" button, will return null.
     * 
     * @return the bitmap that is a subset of the bitmap set using setBitmap
     */
    public Bitmap getModifiedBitmap() { return modifiedBitmap; }
    
    
    /**
     * Gets the aspect ratio value given with setAspectRatio.
     * 
     * @return the aspect ratio
     */
    public float getAspectRatio() { return aspectRatio; }
    
    
    /**
     * Gets the current minimum scale.
     * 
     * The returned value is a percentage of the original size.
     * (0.5 == 1/2 original)
     * (0.25 == 1/4 original)
     * 
     * @return minimum scale as described above
     */
    public float getMinScale() { return imageEditorOverlayView.getMinScale(); }
    
    
    //*****************************************************************
    //*******************PROTECTED METHODS & CLASSES*******************
    //*****************************************************************
    
    /**
     * The original bitmap that is scaled up to the image view
     */
    protected Bitmap bitmap = null;

    
    /**
     * The modified bitmap that is created after clicking the "Ok" button.
     */
    protected Bitmap modifiedBitmap = null;
    
    
    /**
     * The RotatableFixedAspectImageView object used in this dialog
     */
    protected RotatableFixedAspectImageView rotatableFixedAspectImageView;
    

    /**
     * The aspect ratio set using setAspectRatio().
     * 
     * If this.aspectRatio>0 then this is the fixed crop aspect ratio.
     * If this.aspectRatio<=0 then the aspect ratio of the bitmap is used.
     */
    protected float aspectRatio = 0;
    
    /**
     * This is the ratio actually applied to the crop frame and the output size. It is always
     * positive: either the fixed ratio, the bitmap's width/height, or 1.
     */
    protected float internalAspectRatio = 1;
    
    /**
     * This is the crop frame drawn over the image. Its offsets and scale are read back when OK is
     * pressed.
     */
    protected ImageEditorOverlayView imageEditorOverlayView;
    
    
    /**
     * The current rotation of the bitmap. The image on screen will be updated
     * by this value.
     * 
     * 0 = no rotation
     * 90 = rotated 90 degrees
     * 180 = rotated 180 degrees
     * 270 = rotated 270 degrees
     */
    protected int rotation = 0;
    
    
    /**
     * Called when the dialog is shown.
     * 
     * Resets the working bitmap.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        
        // Each showing starts without a result, so Cancel leaves getModifiedBitmap null. A bitmap
        // kept from an earlier showing is recycled here and must not be used after the dialog is
        // shown again.
        if (modifiedBitmap!=null) modifiedBitmap.recycle();
        
        modifiedBitmap = null;
    }/*onStart*/
    
    
    /**
     * The common initialization routine: builds the image view, the crop
     * frame overlay and the touch view, and wires up the buttons.
     * 
     * @param resourceId         the layout resource ID used as the base for
     *                           the generated view IDs
     * @param cropFrameDrawable  the drawable to use as the background for the
     *                           crop frame view
     */
    @SuppressLint("NewApi")
    protected void init(int resourceId, Drawable cropFrameDrawable)
    {
        final Context context = getContext();
        final Resources res = context.getResources();
        final String packageName = context.getPackageName();
        
        //LOAD DIMENSIONS FROM XML
        final RelativeLayout imageLayout =
            (RelativeLayout)findViewById(res.getIdentifier("dialog_image_editor_image_layout",
                                                           "id",packageName));
        
        // The four margins must exist as dimen resources, or getDimensionPixelSize throws. They
        // inset the crop frame and the image by the same amounts.
        int marginLeft = 0, marginRight = 0,
            marginTop = 0, marginBottom = 0;
        marginLeft = res.getDimensionPixelSize(res.getIdentifier("dialog_image_editor_margin_left",
                                                               "dimen",packageName));
        marginRight = res.getDimensionPixelSize(res.getIdentifier("dialog_image_editor_margin_right"
                                                                , "dimen",packageName));
        marginTop = res.getDimensionPixelSize(res.getIdentifier("dialog_image_editor_margin_top",
                                                                "dimen",packageName));
        marginBottom = res.getDimensionPixelSize(res.getIdentifier("dialog_image_editor_margin_bottom",
                                                                   "dimen",packageName));
        
        rotatableFixedAspectImageView = new RotatableFixedAspectImageView(context);
        
        //Find the first unused view ID after the base ID
        int id = resourceId;
        // This picks the first ID above the base that is unused in the content view, so the
        // alignment rules below cannot point at an existing view.
        for (id++;findViewById(id)!=null; id++);
        
        rotatableFixedAspectImageView.setId(id);
        RelativeLayout.LayoutParams rotatableFixedAspectImageViewLayoutParams
            = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                              RelativeLayout.LayoutParams.WRAP_CONTENT);
        rotatableFixedAspectImageViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rotatableFixedAspectImageViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        rotatableFixedAspectImageView.setLayoutParams(rotatableFixedAspectImageViewLayoutParams);
        imageLayout.addView(rotatableFixedAspectImageView);
        
        imageEditorOverlayView = new ImageEditorOverlayView(context);
        // View.setBackground only exists from API 16, so older versions use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT<=15)
            imageEditorOverlayView.setBackgroundDrawable(cropFrameDrawable);
        else
            imageEditorOverlayView.setBackground(cropFrameDrawable);
        
        // This applies the ratio known at build time, normally 1. setBitmap or setAspectRatio
        // updates it later.
        imageEditorOverlayView.setAspectRatio(internalAspectRatio);
        
        RelativeLayout.LayoutParams imageEditorOverlayViewLayoutParams
            = new RelativeLayout.LayoutParams(0,0);
        imageEditorOverlayViewLayoutParams.leftMargin = marginLeft;
        imageEditorOverlayViewLayoutParams.rightMargin = marginRight;
        imageEditorOverlayViewLayoutParams.topMargin = marginTop;
        imageEditorOverlayViewLayoutParams.bottomMargin = marginBottom;
        imageEditorOverlayViewLayoutParams.addRule(RelativeLayout.ALIGN_LEFT,id);
        imageEditorOverlayViewLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT,id);
        imageEditorOverlayViewLayoutParams.addRule(RelativeLayout.ALIGN_TOP,id);
        imageEditorOverlayViewLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM,id);
        imageEditorOverlayView.setLayoutParams(imageEditorOverlayViewLayoutParams);
        imageLayout.addView(imageEditorOverlayView);

        // The transparent ClickView lies over the same bounds and receives the touches. It
        // forwards them to the overlay together with the margins so the overlay can convert
        // positions.
        ClickView cv = new ClickView(context);
        cv.setClickViewChild(imageEditorOverlayView);
        cv.setChildMargin(marginLeft, marginTop, marginRight, marginBottom);
        RelativeLayout.LayoutParams clickViewLayoutParams
            = new RelativeLayout.LayoutParams(0,0);
        clickViewLayoutParams.addRule(RelativeLayout.ALIGN_LEFT,id);
        clickViewLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT,id);
        clickViewLayoutParams.addRule(RelativeLayout.ALIGN_TOP,id);
        clickViewLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM,id);
        cv.setLayoutParams(clickViewLayoutParams);
        imageLayout.addView(cv);
        
        Rect padding = new Rect();
        // The cast requires the crop frame to be a NinePatchDrawable, or it throws
        // ClassCastException. Its padding plus the margins insets the image so the picture sits
        // inside the frame's border.
        NinePatchDrawable npd = ((NinePatchDrawable)imageEditorOverlayView.getBackground());
        if (npd!=null) npd.getPadding(padding);
        rotatableFixedAspectImageView.setPadding(padding.left+marginLeft,
                                                 padding.top+marginTop,
                                                 padding.right+marginRight,
                                                 padding.bottom+marginBottom);
        
        //ADD GENERIC EVENT HANDLERS
        final View rotateCCWButton = findViewById(res.getIdentifier("dialog_image_editor_rotate_ccw",
                                                                    "id",
                                                                    packageName));
        final View rotateCWButton = findViewById(res.getIdentifier("dialog_image_editor_rotate_cw",
                                                                   "id",
                                                                   packageName));
        final View helpButton = findViewById(res.getIdentifier("dialog_image_editor_help",
                                                              "id",
                                                              packageName));
        final View cancelButton = findViewById(res.getIdentifier("dialog_image_editor_cancel",
                                                                 "id",
                                                                 packageName));
        final View resetButton = findViewById(res.getIdentifier("dialog_image_editor_reset",
                                                                "id",
                                                                packageName));
        final View okButton = findViewById(res.getIdentifier("dialog_image_editor_ok",
                                                             "id",
                                                             packageName));
        
        //ADD SPECIFIC EVENT HANDLERS
        rotateCCWButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Rotation stays within 0, 90, 180 or 270. For example, 0 - 90 becomes 270.
                rotation -= 90;
                if (rotation<0) rotation += 360;

                // The old crop position is meaningless once width and height swap, so the frame is
                // reset before the view rotates.
                imageEditorOverlayView.reset();
                rotatableFixedAspectImageView.setRotation(rotation);
            }});
        
        rotateCWButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The wrap keeps 270 + 90 at 0 rather than 360, because the OK handler only treats
                // 0 and 180 as unswapped.
                rotation += 90;
                if (rotation>=360) rotation -= 360;

                imageEditorOverlayView.reset();
                rotatableFixedAspectImageView.setRotation(rotation);
            }});
        
        helpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Toast msg = Toast.makeText(context,
                                           res.getString(res.getIdentifier(
                                                             "dialog_image_editor_help_content",
                                                             "string",packageName)),
                                           Toast.LENGTH_LONG);
                // The help toast is centred on screen and pushed 200 px down from centre.
                msg.setGravity(Gravity.CENTER, msg.getXOffset()/2, 200);
                msg.show();
            }});
        
        // Cancel just dismisses. modifiedBitmap stays null because onStart cleared it.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { dismiss(); }});
        
        resetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Clear the rotation and reset rotatable image view
                rotation = 0;
                // Reset puts both the crop frame and the rotation back, but keeps the aspect ratio
                // and min scale.
                imageEditorOverlayView.reset();
                rotatableFixedAspectImageView.setRotation(rotation);
            }});
        
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Perform the work of modifying the passed in bitmap
                //into the requested bitmap.
                if (bitmap!=null)
                {
                    // These are the on-screen maximum frame dimensions, used below to map overlay
                    // pixel offsets to bitmap pixels.
                    final int maxWidth = imageEditorOverlayView.getCalculatedMaxWidth();
                    final int maxHeight = imageEditorOverlayView.getCalculatedMaxHeight();
                    
                    final float scale = imageEditorOverlayView.getScale();
                    // This local float shadows the int field. Only exact values of 0 and 180 count
                    // as unswapped; anything else takes the swapped branch.
                    final float rotation = rotatableFixedAspectImageView.getRotation();
                    
                    int width; //Final returned bitmap dimensions
                    int height;
                    int x = imageEditorOverlayView.getXOffset();
                    int y = imageEditorOverlayView.getYOffset();
                    
                    //Convert the on-screen crop frame into bitmap coordinates
                    if (rotation==0 || rotation==180)
                    {
                        // Output size in bitmap pixels: start from the full width times the scale
                        // and derive the height from the ratio. If that overflows the scaled
                        // height, fit to the height instead. For example, 1000x500 with scale 0.5
                        // and ratio 1 gives width 500 and height 500. That is over 250, so the
                        // result is 250x250.
                        width = (int)(bitmap.getWidth()*scale+0.5f);
                        height = (int)(width/internalAspectRatio+0.5f);
                        if (height>(int)(bitmap.getHeight()*scale+0.5f))
                        {
                            height = (int)(bitmap.getHeight()*scale+0.5f);
                            width = (int)(height*internalAspectRatio+0.5f);
                        }
                        
                        // If a frame at full width would be taller than maxHeight, the on-screen
                        // fit is height-limited, so offsets scale by bitmap height / maxHeight.
                        // For example, maxWidth 800, maxHeight 400, ratio 1 gives 800 > 400, so
                        // height is the limit. Otherwise width / maxWidth is used.
                        if ((int)(maxWidth/internalAspectRatio+0.5f)>maxHeight)
                        {
                            x = (int)(x*((float)bitmap.getHeight()/maxHeight));
                            y = (int)(y*((float)bitmap.getHeight()/maxHeight));
                        }
                        else
                        {
                            x = (int)(x*((float)bitmap.getWidth()/maxWidth));
                            y = (int)(y*((float)bitmap.getWidth()/maxWidth));
                        }
                    }
                    else
                    {
                        //Rotated by 90 or 270: bitmap width and height swap
                        width = (int)(bitmap.getHeight()*scale+0.5f);
                        // This is the same fit, with the bitmap's width and height swapped because
                        // the image is shown at 90 or 270 degrees.
                        height = (int)(width/internalAspectRatio+0.5f);
                        if (height>(int)(bitmap.getWidth()*scale+0.5f))
                        {
                            height = (int)(bitmap.getWidth()*scale+0.5f);
                            width = (int)(height*internalAspectRatio+0.5f);
                        }
                        
                        // With the image rotated, the displayed height comes from the bitmap width
                        // and the displayed width from the bitmap height, hence the crossed
                        // ratios.
                        if ((int)(maxWidth/internalAspectRatio+0.5f)>maxHeight)
                        {
                            x = (int)(x*((float)bitmap.getWidth()/maxHeight));
                            y = (int)(y*((float)bitmap.getWidth()/maxHeight));
                        }
                        else
                        {
                            x = (int)(x*((float)bitmap.getHeight()/maxWidth));
                            y = (int)(y*((float)bitmap.getHeight()/maxWidth));
                        }
                    }
                    
                    // The steps are centre at the origin, rotate, then move the rotated image's
                    // top-left corner back to (0,0), and finally shift by the crop offset. The
                    // order matters because post-operations apply in sequence. For example, at 90
                    // degrees a 1000x500 bitmap is translated by (-500,-250), rotated, then
                    // translated by (+250,+500), so it lands at 0..500 by 0..1000.
                    Matrix matrix = new Matrix();
                    matrix.reset();
                    
                    //Move the bitmap center to the origin
                    matrix.postTranslate(-0.5f*bitmap.getWidth(),-0.5f*bitmap.getHeight());
                    //Rotate the bitmap
                    matrix.postRotate(rotation);
                    //Move bitmap exactly at top left corner without offset
                    if (rotation==0 || rotation==180)
                        matrix.postTranslate(+0.5f*bitmap.getWidth(),+0.5f*bitmap.getHeight());
                    else
                        matrix.postTranslate(+0.5f*bitmap.getHeight(),+0.5f*bitmap.getWidth());
                    //Pan bitmap by offset
                    matrix.postTranslate(-1f*x,-1f*y);
                    
                    
                    //Creates a new bitmap to be exported from this dialog
                    //box.
                    modifiedBitmap = Bitmap.createBitmap(width,height,
                                                         Bitmap.Config.ARGB_8888);
                    
                    // Copying the source density keeps the result's display size consistent with
                    // the original when it is drawn with density scaling.
                    modifiedBitmap.setDensity(bitmap.getDensity());
                    Canvas modifiedBitmapCanvas = new Canvas(modifiedBitmap);
                    modifiedBitmapCanvas.drawBitmap(bitmap, matrix, null);
                }
                
                //Dismiss ourself.
                DialogImageEditor.this.dismiss();
            }});
    }/*init*/
    
    
    /**
     * This is implemented by a view that wants the touch stream of a ClickView laid over it.
     * offsetX and offsetY are the ClickView's position in its parent, and margin is the inset
     * given to setChildMargin.
     */
    public interface ClickViewChild
    {
        public void onClickViewEvent(MotionEvent motionEvent, int offsetX, int offsetY,
                                     Rect margin);
    }
    
    
    /**
     * This is a clickable overlay that takes touches for the view beneath it and relays each event
     * to a single child.
     */
    protected class ClickView extends View
    {
        protected ClickViewChild child = null;
        protected final Rect childMargin = new Rect();

        public ClickView(Context context)
        {
            super(context);
            this.setClickable(true);
        }
        
        public void setClickViewChild(ClickViewChild clickViewChild)
        {
            child = clickViewChild;
        }//setClickViewChild
        
        public void setChildMargin(int marginLeft, int marginTop, int marginRight, int marginBottom)
        {
            childMargin.set(marginLeft, marginTop, marginRight, marginBottom);
        }//setChildMargin
        
        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            boolean result = false;
            // Move events are consumed directly so a drag keeps streaming after ACTION_DOWN. Other
            // actions still pass to View so click state stays consistent.
            if (this.isClickable() && this.isEnabled() &&
                    event.getAction() == MotionEvent.ACTION_MOVE)
            {
                //Consume move events so dragging keeps being received
                result = true;
            }
            else
                result = super.onTouchEvent(event);
            
            //Forward the message to the child.
            if (child!=null)
            {
                // A disabled or non-clickable view sends a synthetic ACTION_CANCEL instead, so the
                // child can end any drag in progress.
                if (this.isClickable() && this.isEnabled())
                {
                    //Pass on the motion events as we get them
                    child.onClickViewEvent(event,this.getLeft(),this.getTop(),childMargin);
                }
                else
                {
                    //Send a cancel event
                    MotionEvent me = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL,
                                                        0, 0, 0, 0, 0, 0, 0, 0, 0);

                    child.onClickViewEvent(me,this.getLeft(),this.getTop(),childMargin);
                    // The obtained event is only used during the call, so it is returned to the
                    // pool right afterwards.
                    me.recycle();
                }
            }//if child!=null
            
            return result;
        }//onTouchEvent
    }//ClickView
}/*class DialogImageEditor*/
