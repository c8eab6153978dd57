package valrarix._engine30;

import android.opengl.GLSurfaceView;

import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Owns one EGL display, a shared root context and one application context, and runs the render
 * loop; public callbacks arrive from other threads, while all EGL binding happens on this thread.
 */
public final class RendererThread extends Thread
{
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;    // EGLContext creation
	public static boolean enumerateEarly = false;
    
    private static final EGL10 egl           = (EGL10)EGLContext.getEGL();
    private static final EGLDisplay eglDisplay     = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);	
    /**
     * Requests an OpenGL ES 2 client context; the attribute list must end with EGL_NONE.
     */
    private static final int[] eglContextAttribs   = new int[] { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
	
	
	private boolean           paused      = true;
	private boolean           finished    = false;
	
	private final Object pauseLock = new Object();
	private final Object eglLock   = new Object();
	
	private EGLContext eglContext        = EGL10.EGL_NO_CONTEXT;
	private EGLContext eglContextCurrent = EGL10.EGL_NO_CONTEXT;
	private EGLContext eglContextPreviousValid = EGL10.EGL_NO_CONTEXT;	// last context for which onContextChangedInternal() was called
	private EGLContext eglContextRoot    = EGL10.EGL_NO_CONTEXT;
	private EGLUtil.EGLSurfaceHolder eglSurfaceHolder;
	/**
	 * Written by onSurfaceCurrent() from any thread and read by the loop; an atomic reference lets
	 * the loop see a new holder without taking eglLock.
	 */
	private final AtomicReference<EGLUtil.EGLSurfaceHolder> eglSurfaceHolderPending = new AtomicReference<EGLUtil.EGLSurfaceHolder>();
	private EGLSurface eglSurfaceCurrent = EGL10.EGL_NO_SURFACE;
	private EGLConfig eglConfig;
	
	
	private final BaseRenderer renderer;

    
    public RendererThread(BaseRenderer renderer)
	{
		super(RendererThread.class.getName());
		this.renderer = renderer;
	}
	
	
	public void onPause()
	{
		Utility.logD("RendererThread.onPause()");
		
		synchronized (pauseLock)
		{
			paused = true;
		}
	}
	
	
	public void onResume()
	{
		Utility.logD("RendererThread.onResume()");
		
		synchronized (pauseLock)
		{
			paused = false;
			pauseLock.notifyAll();
		}
	}
	
	
	/**
	 * When the destroyed surface is current, the loop is paused. The whole change runs under
	 * eglLock, so the loop neither draws on the surface while it is destroyed nor latches it
	 * again before its holder is marked destroyed.
	 */
	public void onSurfaceDestroyed(final EGLUtil.EGLSurfaceHolder surfaceHolderEGL)
	{
		Utility.logD(String.format("RendererThread.onSurfaceDestroyed( %s, %s )", surfaceHolderEGL.toString(), (surfaceHolderEGL == eglSurfaceHolder) ? "current" : "not current"));
		
		synchronized (eglLock)
		{
			if (surfaceHolderEGL == eglSurfaceHolder)
			{
				// Read before onPause() sets paused, so a running thread is resumed afterwards and a
				// paused one stays paused.
				final boolean wasRunning = !paused;
			
				onPause();
			
		    	synchronized (eglLock)
				{
					// Cleared before destroying, so the loop's null check on eglSurfaceHolder skips
					// drawing once it regains the lock.
					eglSurfaceHolder = null;
				
					egl.eglDestroySurface(eglDisplay, surfaceHolderEGL.getEGLSurface());
					checkEGL();
				}
	    	
				if (wasRunning)
					onResume();
			}
			else
			{
				egl.eglDestroySurface(eglDisplay, surfaceHolderEGL.getEGLSurface());
				checkEGL();
			}
		
			// Inform holder that its underlying surface is no longer valid
			surfaceHolderEGL.onEGLSurfaceDestroyed();
		}
	}
	
	
	/**
	 * Only records the holder; the EGL surface is created or latched on the render thread in
	 * updateSurface().
	 */
	public void onSurfaceCurrent(final EGLUtil.EGLSurfaceHolder eglSurfaceHolder)
	{
		Utility.logD(String.format("BaseRenderer.onSurfaceCurrent( %s )", eglSurfaceHolder.toString()));
		
		eglSurfaceHolderPending.set(eglSurfaceHolder);
	}
    
    
    @Override
	public void run()
	{
		if (null == egl)
			throw new RuntimeException("Invalid EGL handle");
		if ((null == eglDisplay) || (EGL10.EGL_NO_DISPLAY == eglDisplay) )
			throw new RuntimeException("Invalid EGL display");
		
		// Initialize the display
		{
			final int[] version = new int[2];
			egl.eglInitialize(eglDisplay, version);
			checkEGL();
		}
		
		// Create the root context, used as basis for application contexts; all client data must be shared against it
		final int[] eglSurfaceAttribsOffscreen = new int[] {
				EGL10.EGL_WIDTH,  2, 
				EGL10.EGL_HEIGHT, 2,
				EGL10.EGL_NONE };
		final int[] eglConfigPBufferSpec = new int[]
		{
				EGL10.EGL_SURFACE_TYPE,    EGL10.EGL_PBUFFER_BIT,
				EGL10.EGL_RENDERABLE_TYPE, 4,	// EGL_OPENGL_ES2_BIT
				EGL10.EGL_NONE
		};
		
		final int[] eglConfigsCountBuffer = new int[1];
		// First call passes no array and only fills in the number of matching configs, which sizes
		// the array for the second call.
		egl.eglChooseConfig(eglDisplay, eglConfigPBufferSpec, null, 0, eglConfigsCountBuffer);
		checkEGL();
		
		final int eglConfigsCount = eglConfigsCountBuffer[0];
		final EGLConfig[] eglConfigs = new EGLConfig[eglConfigsCount];
		
		egl.eglChooseConfig(eglDisplay, eglConfigPBufferSpec, eglConfigs, eglConfigsCount, eglConfigsCountBuffer);
		checkEGL();
			
		// Takes the first match; if no config matches, the array is empty and this throws.
		final EGLConfig eglConfigOffscreen = eglConfigs[0];
        // The root context is created with EGL_NO_CONTEXT as share context, and every application
        // context shares against it, so client data outlives a lost application context.
        eglContextRoot = egl.eglCreateContext(eglDisplay, eglConfigOffscreen, EGL10.EGL_NO_CONTEXT, eglContextAttribs);
		checkEGL();
		
		// Optional step that binds the root context to a throwaway 2x2 pbuffer only long enough to
		// run GL20 enumeration before any window surface exists.
		if (enumerateEarly)
		{
			// Create our initial surface with a small, arbitrary size
			final EGLSurface surface = egl.eglCreatePbufferSurface(eglDisplay, eglConfigOffscreen, eglSurfaceAttribsOffscreen);
			checkEGL();
			
			{
				// Bind the root context to the thread, and get its shader program information
				final boolean success = egl.eglMakeCurrent(eglDisplay, surface, surface, eglContextRoot);
				checkEGL();
				
				if (success)
				{
					// Enumerate extensions and program information
					GL20.gl.enumerate();
				}
	
				egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);	// release binding
			}
			
			egl.eglDestroySurface(eglDisplay, surface);
		}
	
        // Query GLSurfaceView.Renderer for a config chooser
		final GLSurfaceView.EGLConfigChooser eglConfigChooser = renderer.getConfigChooser();

		// Choose a config
		eglConfig = eglConfigChooser.chooseConfig(egl, eglDisplay);
		checkEGL();
	    
		long framePrevNS = 0;
		
		while(!finished)
		{
			// Reset every pass; a frame is requested on resume or when the frame interval has
			// elapsed.
			int framesRequested = 0;

        	// Pause thread if necessary
			synchronized (pauseLock)
			{
				// Loops on paused so a wake-up without onResume() waits again.
				while (paused)
				{
					renderer.onPause();
					
					try {
						Utility.logD("RendererThread - Pausing");
						pauseLock.wait();
					}
					catch (InterruptedException e) {}
					
					if (!paused)
					{
						Utility.logD("RendererThread - Resuming");
						renderer.onResume();
						// Counted here so a frame is drawn right after resuming, even if the
						// interval has not elapsed.
						framesRequested += 1;	// we definitely want a frame after startup
					}
				}
			}

			// Update root context, surface and binding
			synchronized (eglLock)
			{
	        	// Order matters: the context must exist and the surface be latched before
	        	// updateBinding() can make both current.
	        	updateContext();
	        	updateSurface();
	        	updateBinding();
			
	        	if ((EGL10.EGL_NO_SURFACE != eglSurfaceCurrent) && !finished && (null != eglSurfaceHolder))
	        	{
					// draw a frame if it's time and we have one requested
					{
						// Frame interval from the maximum frequency; at 30 the target is about
						// 33,333,333 ns.
						final long targetDeltaNS   = (long) ((1.0f / renderer.getRenderFrequencyMax()) * 1e9);
						if ( (System.nanoTime() - framePrevNS) >= targetDeltaNS )
							framesRequested += 1;
						
						// Render
						while (framesRequested > 0)
						{
							framePrevNS = System.nanoTime();
							
							final int surfaceWidth  = eglSurfaceHolder.getWidth();
							final int surfaceHeight = eglSurfaceHolder.getHeight();
							if ((renderer.surfaceWidth() != surfaceWidth) || (renderer.surfaceHeight() != surfaceHeight) )
								renderer.onSurfaceChanged(surfaceWidth, surfaceHeight);
							
							renderer.onDrawFrame();
							
							GL20.checkGLError();

			        		// abort frame if another call to onSurfaceCurrent() has come in since we began this one
			        		final EGLUtil.EGLSurfaceHolder surfaceHolderTestEGL = eglSurfaceHolderPending.get();
			        		// The pending holder is compared before swapping, so a frame drawn for
			        		// a replaced surface is never presented.
			        		if (surfaceHolderTestEGL != eglSurfaceHolder)
			        		{
								Utility.logD("RendererThread frame aborted! (surface changed)");
			        			break;
			        		}
			        		
			        		// swap front and back buffers
			    			final boolean succeeded = egl.eglSwapBuffers(eglDisplay, eglSurfaceCurrent);
							final int id = checkEGL();
							
							// detect if context is lost and needs re-creation
							if ((!succeeded) && (EGL11.EGL_CONTEXT_LOST == id))
							{
								SysLog.writeD("RendererThread - EGL_CONTEXT_LOST");
								
								// destroy and forget context; EGL frees it once it is no longer current
								egl.eglDestroyContext(eglDisplay, eglContext);
								eglContext = EGL10.EGL_NO_CONTEXT;
								eglContextCurrent = EGL10.EGL_NO_CONTEXT;
							}
							
							// un-queue this frame
							--framesRequested;

							if (framesRequested == 0)
							{
								final long sleepNS = targetDeltaNS - (System.nanoTime() - framePrevNS);
								// Rounds the remaining time down to milliseconds with half a
								// millisecond taken off; 12.9 ms left gives 12 ms of sleep.
								final int sleepMS = (int)(sleepNS * 0.000001 - 0.5);
								if ( sleepMS > 0 )
								{
									try { Thread.sleep(sleepMS); }
									catch (InterruptedException e) {}
								}
							}
						}
					}
	        	}
	        }
		}

		// If a context exists but no surface is bound, bind the root context to a pixel buffer
		// so resources can be released
		if (EGL10.EGL_NO_CONTEXT != eglContext)
		{
			// Only a dummy surface made here is destroyed here; a window surface belongs to its
			// holder and is destroyed through onSurfaceDestroyed()
			final boolean offscreen = (EGL10.EGL_NO_SURFACE == eglSurfaceCurrent);
			
			// Create the dummy surface and bind the context
			if (offscreen)
			{
				eglSurfaceCurrent = egl.eglCreatePbufferSurface(eglDisplay, eglConfigOffscreen, eglSurfaceAttribsOffscreen);
				checkEGL();
				
				// Binds the root context, which shares data with the application context, to free
				// that data.
				egl.eglMakeCurrent(eglDisplay, eglSurfaceCurrent, eglSurfaceCurrent, eglContextRoot);
				checkEGL();
			}
			
			// release resources
			renderer.onDestroy();
			
			// unbind
			egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			checkEGL();
			
			if (offscreen)
			{
				egl.eglDestroySurface(eglDisplay, eglSurfaceCurrent);
				checkEGL();
			}
		}
		
		// unbind
		egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		checkEGL();
			
		// destroy context objects
		{
			egl.eglDestroyContext(eglDisplay, eglContext);
			checkEGL();
		
			egl.eglDestroyContext(eglDisplay, eglContextRoot);
			checkEGL();
		}

		egl.eglTerminate(eglDisplay);
		checkEGL();
	}
	

	/**
	 * Sets finished and wakes a paused loop so it can exit, then blocks until the thread has torn
	 * down EGL; it must not be called from the render thread itself.
	 */
	public void finish()
	{
		// stop loop
		Utility.logD("RendererThread.finish() - begin");
		finished = true;
		
		onResume();
		
		// Wait for thread to terminate
		try { join(); }
		catch (InterruptedException e) { }
		
		Utility.logD("RendererThread.finish() - end");
	}
	

    /**
     * Creates the application context only when none exists and the thread is not finishing; a
     * failed attempt leaves EGL_NO_CONTEXT, so it retries next pass.
     */
    private void updateContext()
	{
		final EGLContext eglContextTest = eglContext;
    	
    	// Create application context, if necessary; root is used as basis for all data objects
		if ((EGL10.EGL_NO_CONTEXT == eglContextTest) && !finished)
		{
			final EGLContext eglContextNew = egl.eglCreateContext(eglDisplay, eglConfig, eglContextRoot, eglContextAttribs);
			final int id = checkEGL();
			
			if ((EGL10.EGL_NO_CONTEXT != eglContextNew) && (null != eglContextNew) && (EGL10.EGL_SUCCESS == id))
			{
				Utility.logD("RendererThread.updateContext() - created context");
				eglContext = eglContextNew;
			}
		}
	}
    
    
    /**
     * Latches the latest pending holder only when its native surface exists and has a positive
     * size; otherwise the current holder is kept.
     */
    private void updateSurface()
    {
    	// get latest created surface holder
		final EGLUtil.EGLSurfaceHolder surfaceHolderLatest = eglSurfaceHolderPending.get();

		// can't use an invalid surface
	    if ( (null != surfaceHolderLatest) && 
	    	 (null != surfaceHolderLatest.getSurface()) && 		
	    	 (surfaceHolderLatest.getWidth()  > 0) && 
	    	 (surfaceHolderLatest.getHeight() > 0) )
	    {
			// if surface exists, latch in place
			if (EGL10.EGL_NO_SURFACE != surfaceHolderLatest.getEGLSurface())
			{
				// only set when changing
				if ( (null == eglSurfaceHolder) || (surfaceHolderLatest.getSurface() != eglSurfaceHolder.getSurface()) )
				{
					Utility.logD("RendererThread.updateSurface() - using existing " + surfaceHolderLatest.toString());
					
					eglSurfaceHolder = surfaceHolderLatest;
					
					eglSurfaceHolderPending.set(surfaceHolderLatest);
				}
			}
			else if (!finished)	// else create the EGL surface with whatever native surface exists
			{
				// create EGL surface
				final EGLSurface eglSurfaceNew = egl.eglCreateWindowSurface(eglDisplay, eglConfig, surfaceHolderLatest.getSurface(), null);
				final int id = checkEGL();
				
				if ((EGL10.EGL_NO_SURFACE != eglSurfaceNew) && (null != eglSurfaceNew) && (EGL10.EGL_SUCCESS == id))
				{
					Utility.logD("RendererThread.updateSurface() - created surface");
					
					surfaceHolderLatest.onEGLSurfaceCreated(eglSurfaceNew);
					
					eglSurfaceHolder = surfaceHolderLatest;
					
					eglSurfaceHolderPending.set(surfaceHolderLatest);
				}
			}
		}
    }
    
    
    /**
     * Binds the context and surface together only when both exist, otherwise unbinds both;
     * eglMakeCurrent runs only when the pair changes.
     */
    private void updateBinding()
    {
		final EGLSurface eglSurfaceTest = ((null != eglSurfaceHolder) ? eglSurfaceHolder.getEGLSurface() : EGL10.EGL_NO_SURFACE);
    	final boolean bound = (EGL10.EGL_NO_CONTEXT != eglContext) && (EGL10.EGL_NO_SURFACE != eglSurfaceTest);
		final EGLContext contextNew = bound ? eglContext : EGL10.EGL_NO_CONTEXT;
		final EGLSurface surfaceNew = bound ? eglSurfaceTest : EGL10.EGL_NO_SURFACE;

		// Change context and surface binding, as necessary
		if ((contextNew != eglContextCurrent) || (surfaceNew != eglSurfaceCurrent))
		{
			final boolean success = egl.eglMakeCurrent(eglDisplay, surfaceNew, surfaceNew, contextNew);
			checkEGL();
			
			if (success)
			{
				Utility.logD("RendererThread.updateBinding() - bound " + ((surfaceNew == EGL10.EGL_NO_SURFACE) ? "EGL_NO_SURFACE" : "a context and surface"));
				
				// GL20's cached state belongs to the previous binding and is reset whenever it
				// changes.
				GL20.resetState();
				
        		GL20.gl.glFinish();
		
				eglContextCurrent = contextNew;
				eglSurfaceCurrent = surfaceNew;
	
				// call optional callback for context change
	    		if ( (EGL10.EGL_NO_CONTEXT != eglContextCurrent) && (eglContextCurrent != eglContextPreviousValid) )
	    		{
	    			renderer.onSurfaceChanged(eglSurfaceHolder.getWidth(), eglSurfaceHolder.getHeight());
	    			
	    			// notify and finish
					Utility.logD("RendererThread - onContextChanged() called");
	    			renderer.onContextChangedInternal();
					Utility.logD("RendererThread - onContextChanged() finished");
					
					eglContextPreviousValid = eglContextCurrent;
	    		}
			}
		}
    }
    
    
    /**
     * Logs any EGL error with the caller's stack and returns the code; callers compare it with
     * EGL_SUCCESS, the value returned when there is no error.
     */
    private static int checkEGL()
    {
    	final int id = egl.eglGetError();
    	
    	if (EGL10.EGL_SUCCESS != id)
    	{
    		SysLog.writeD(String.format("EGL error 0x%x at:", id ));
    		
			StackTraceElement[] stack = Utility.getStackTrace();
			for ( int stackLevelIndex = 1; stackLevelIndex < stack.length; stackLevelIndex++)
			{
				final StackTraceElement stackLevel = stack[stackLevelIndex];
				
				final String message = String.format("    %s.%s()   (%s: %d)",
						stackLevel.getClassName(),
						stackLevel.getMethodName(),
						stackLevel.getFileName(),
						stackLevel.getLineNumber()
						);
				SysLog.writeD(message);
			}
    	}
    	
    	return id;
    }
}
