/*
 * Base class for format-specific texture loaders, where type is both a resource suffix and a file
 * extension. load by name reads the whole file into a direct ByteBuffer and passes it to the
 * subclass decoder. The array overload copies the resulting sizes out. Any failure along the way
 * gives null or false.
 */
package valrarix._engine30;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public abstract class TextureLoader {
	protected final String type;
	
	public TextureLoader(String type) {
		this.type = type;
	}
	
	/**
	 * Both arrays need at least two elements; they are left unchanged when loading fails.
	 */
	public boolean load(String name, int glTextureType, int[] dimensions, int[] originalDimensions, boolean mipmaps) {
		boolean loaded = false;
		TextureManager.TextureInfo data = load(name, glTextureType, mipmaps);
		if(data != null) {
			dimensions[0] = data.width;
			dimensions[1] = data.height;
			originalDimensions[0] = data.originalWidth;
			originalDimensions[1] = data.originalHeight;
			loaded = true;
		}
		return loaded;
	}
	
	/**
	 * Any exception, from reading or from decoding, is swallowed and yields null.
	 */
	public TextureManager.TextureInfo load(String name, int glTextureType, boolean mipmaps) {
		TextureManager.TextureInfo data = null;
		try {
			ByteBuffer file = read(name);
			data = load(file, glTextureType, mipmaps);
		}
		catch(Exception ex) {}
		return data;
	}
	
	/**
	 * Tries a mapped raw resource "name_type" first, then a raw stream with the same name, then
	 * the asset "name.type", then an app file "name.type".
	 */
	private ByteBuffer read(String name) throws IOException {
		//First we look in raw
		ByteBuffer file = AppContext.mapResourceRaw(name + "_" + type);
		if(file == null) {
			//Not mapped, so open it as a stream instead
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
			
			//Buffer in the entire file; available() and a single read may both stop short of its end
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			// If every lookup failed, inputStream is still null here and the read throws, which
			// load turns into a null result.
			for (int count; (count = inputStream.read(chunk)) != -1; )
				bytes.write(chunk, 0, count);
			byte[] buffer = bytes.toByteArray();
			// A direct buffer is filled and then rewound to position 0, so the decoder reads from
			// the first byte.
			file = ByteBuffer.allocateDirect(buffer.length);
			file.put(buffer);
			((Buffer) file).position(0);
			
			try {
				inputStream.close();
			}
			catch(Exception ex) {}
		}
		return file;
	}
	
	protected abstract TextureManager.TextureInfo load(ByteBuffer file, int glTextureType, boolean mipmaps);
}
