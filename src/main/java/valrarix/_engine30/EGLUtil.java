package valrarix._engine30;

import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Provides EGL/OpenGL-related utility functions
 */
public class EGLUtil
{
    /**
     * Returns a String to describe the given error code.
     * @param err   the EGL error code
     * @return      the name of the error code
     */
    public static String getErrorString(int err)
    {
        String result;

        switch (err) {
        case EGL10.EGL_SUCCESS:
            result = "EGL_SUCCESS";
            break;
        case EGL10.EGL_NOT_INITIALIZED:
            result = "EGL_NOT_INITIALIZED";
            break;
        case EGL10.EGL_BAD_ACCESS:
            result = "EGL_BAD_ACCESS";
            break;
        case EGL10.EGL_BAD_ALLOC:
            result = "EGL_BAD_ALLOC";
            break;
        case EGL10.EGL_BAD_ATTRIBUTE:
            result = "EGL_BAD_ATTRIBUTE";
            break;
        case EGL10.EGL_BAD_CONFIG:
            result = "EGL_BAD_CONFIG";
            break;
        case EGL10.EGL_BAD_CONTEXT:
            result = "EGL_BAD_CONTEXT";
            break;
        case EGL10.EGL_BAD_CURRENT_SURFACE:
            result = "EGL_BAD_CURRENT_SURFACE";
            break;
        case EGL10.EGL_BAD_DISPLAY:
            result = "EGL_BAD_DISPLAY";
            break;
        case EGL10.EGL_BAD_MATCH:
            result = "EGL_BAD_MATCH";
            break;
        case EGL10.EGL_BAD_NATIVE_PIXMAP:
            result = "EGL_BAD_NATIVE_PIXMAP";
            break;
        case EGL10.EGL_BAD_NATIVE_WINDOW:
            result = "EGL_BAD_NATIVE_WINDOW";
            break;
        case EGL10.EGL_BAD_PARAMETER:
            result = "EGL_BAD_PARAMETER";
            break;
        case EGL10.EGL_BAD_SURFACE:
            result = "EGL_BAD_SURFACE";
            break;
        case EGL11.EGL_CONTEXT_LOST:
            result = "EGL_CONTEXT_LOST";
            break;
        default:
            // Codes outside the EGL10 set are shown in hex, for example 0x3001 gives "Unknown
            // (3001)", with no 0x prefix.
            result = String.format("Unknown (%x)", err);
        }

        return result;
    }//getErrorString
    
    
    /**
     * Stores a window surface and width/height settings for that window.
     * This class can be used to interface with client-defined EGL contexts,
     * because it stores client-defined EGL window surfaces.
     * 
     * Provides a convenient place to store and retrieve the window width/height
     * using methods of this class (as opposed to callbacks to the
     * client-defined surface callback methods).
     */
    public final static class EGLSurfaceHolder
    {
        /**
         * This holds the Android surface that the EGL surface is created from. It is set and read
         * only by the client.
         */
        private SurfaceHolder surface;
        private int width, height;
        /**
         * This starts as EGL_NO_SURFACE, so callers can test it before eglMakeCurrent even if no
         * surface was ever created.
         */
        private EGLSurface eglSurface = EGL10.EGL_NO_SURFACE;
        
        
        /**
         * When a new surface is created, you are passed the EGLSurface.
         * Use this to set the stored EGLSurface.
         * 
         * @param newEGLSurface     the value of the new EGL surface
         */
        public void onEGLSurfaceCreated(EGLSurface newEGLSurface)
        {
            eglSurface = newEGLSurface;
        }//onEGLSurfaceCreated
        
        
        /**
         * Call this when you receive the onSurfaceDestroyed callback.  This
         * will reset the contained value of eglSurface to EGL_NO_SURFACE and
         * the width and height to 0.
         * 
         * Your users should check getEGLSurface for EGL_NO_SURFACE before
         * calling functions that deal with the application window, such as
         * eglMakeCurrent.
         */
        public void onEGLSurfaceDestroyed()
        {
            // This clears the size along with the surface, so a zero width or height means no live
            // surface until onSurfaceResized runs again.
            eglSurface = EGL10.EGL_NO_SURFACE;
            width = 0;
            height = 0;
        }//onEGLSurfaceDestroyed
        
        
        /**
         * Called when the surface is changed
         * @param newWidth      the new surface width
         * @param newHeight     the new surface height
         */
        public void onSurfaceResized(int newWidth, int newHeight)
        {
            // The size is stored as given, with no check against the current EGL surface.
            width = newWidth;
            height = newHeight;
        }//onSurfaceResized
        
        
        /**
         * Gets the EGLSurface managed by this class.
         * @return  EGLSurface or EGL10.EGL_NO_SURFACE if no surface
         */
        public EGLSurface getEGLSurface() { return eglSurface; }//getEGLSurface
        
        
        /**
         * Sets the SurfaceHolder for this object.  The client is free to store 
         * and/or modify anything on the SurfaceHolder object.
         * @param surface   the surface holder to store
         */
        public void setSurface(SurfaceHolder surface) { this.surface = surface; }//setSurface
        
        
        /**
         * Gets the SurfaceHolder for this object. 
         * @return SurfaceHolder or null if no surface
         */
        public SurfaceHolder getSurface() { return surface; }//getSurface
        
        
        /**
         * Gets the width of the EGL surface.
         */
        public int getWidth() { return width; }//getWidth
        
        
        /**
         * Gets the height of the EGL surface.
         */
        public int getHeight() { return height; }//getHeight
        
        
        //Example string:
        // "EGLSurfaceHolder(%x, %x, %d, %d)"  % (id, surfaceid, width, height)
        @Override
        public String toString()
        {
            // A null SurfaceHolder prints as 0. The hash codes only tell instances apart in logs
            // and are not real handles.
            return String.format("EGLSurfaceHolder(%x, %x, %d, %d)",
                    this.hashCode(),
                    (surface==null ? 0 : surface.hashCode()),
                    width, height);
        }//toString
    }//class EGLSurfaceHolder
};
