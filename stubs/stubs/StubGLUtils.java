package stubs;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the device's bitmap upload (a Robolectric shadow of GLUtils' native part). It names
 * the GL format of a bitmap's config and accepts every upload without drawing it.
 */
@Implements(GLUtils.class)
public class StubGLUtils
{
	/**
	 * Uploads nothing and returns 0, unlike a device, which fills the bound texture.
	 */
	@Implementation
	protected static int native_getInternalFormat(Bitmap bitmap)
	{
		switch (bitmap.getConfig())
		{
			case ALPHA_8: return GLES20.GL_ALPHA;
			case RGB_565: return GLES20.GL_RGB;
			default: return GLES20.GL_RGBA;
		}
	}
	
	@Implementation
	protected static int native_texImage2D(int target, int level, int internalformat, Bitmap bitmap, int type, int border) { return 0; }
}
