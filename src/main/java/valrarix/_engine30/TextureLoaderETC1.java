package valrarix._engine30;

import android.annotation.SuppressLint;
import android.content.Context;
import android.opengl.ETC1Util;
import android.opengl.GLES20;
import android.os.Build;

import java.io.InputStream;
import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class TextureLoaderETC1 extends TextureLoader {
	public TextureLoaderETC1() {
		super("etc1");
	}
	
	public TextureLoaderETC1(String type) {
		super(type);
		// Only this constructor checks the SDK level; the no-argument one does not.
		if(Build.VERSION.SDK_INT < 8) {
			throw new RuntimeException("TextureLoaderETC1 requires SDK 8 or better!");
		}
	}
	
	@Override
	public TextureManager.TextureInfo load(String name, int glTextureType, boolean mipmaps) {
		InputStream inputStream = null;
		try {
			//Try looking in res/raw
			inputStream = AppContext.openResourceRaw(name + "_" + type);
		}
		catch(Exception ex) {
			String n = name + "." + type;
			try {
				//Try assets
				inputStream = AppContext.openAsset(n);
			}
			catch(Exception ex2) {
				//Try files
				Context context = AppContext.getContext();
				try {
					inputStream = context.openFileInput(n);
				}
				catch(Exception ex3) {}
			}
		}
		
		//Only mip level 0 is loaded; the mipmaps flag is ignored
		TextureManager.TextureInfo data = null;
		if(inputStream != null) {
			try {
				ETC1Util.ETC1Texture etc1 = ETC1Util.createTexture(inputStream);
				// Uploads to mip level 0 with GL_RGB and GL_UNSIGNED_BYTE as the format and type used
				// if the texture has to be decoded instead.
				ETC1Util.loadTexture(glTextureType, 0, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, etc1);
				// Load errors are found by polling GL, so any error left from earlier calls also
				// makes this load fail.
				int error = GL20.gl.glGetError();
				if(error != GLES20.GL_NO_ERROR) {
					SysLog.writeD("Error loading etc1 texture 0x%x", error);
					data = null;
				}
				else {
					data = new TextureManager.TextureInfo(0, glTextureType, etc1.getWidth(), etc1.getHeight(), etc1.getWidth(), etc1.getHeight(), false);
				}
			}
			catch(Exception ex) {}
			finally {
				try { inputStream.close(); }
				catch(Exception ex) {}
			}
		}
		return data;
	}
	
	@Override
	protected TextureManager.TextureInfo load(ByteBuffer file, int glTextureType, boolean mipmaps) {
		return null;
	}
}
