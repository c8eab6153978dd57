package valrarix._engine30;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Set;

/**
 * Manages the creation, loading, and deletion of texture resources from an OpenGL ES context. Generates and
 * stores all generated texture ids.
 */
public class TextureManager {

    /** Default maximum texture dimension - used if none is given */
    public static final int MAX_TEXTURE_DIMENSION_DEFAULT = 1024;

    /** Default maximum texture size (1 MB). */
    public static final int MAX_TEXTURE_SIZE_BYTES = 1024 * 1024;

    private static final String DDS_EXT = "_dds";  // Used to load and identify DDS textures

    /** Suffix of file of texture size data */
    private static final String SIZE_FILE_SUFFIX = "_size";

    private static final int[] glTypeForCubeFace = new int[] {
            GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_Z,
            GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z,
            GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_X,
            GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X,
            GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_Y,
            GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Y
    };

    /** Front(0), Back(1), Left(2), Right(3), Up(4), Down(5) */
    private static final String[] extForCubeFace = new String[] { "_f", "_b", "_l", "_r", "_u", "_d" };

    private HashMap<String, TextureInfo> texIDs;  // Map of texture file paths and the integer texture ids
    private final TextureLoaderKTX loaderKTX;     // Loader for KTX textures

    private String lastPath;         // Last texture path retrieved from the hashmap (used for speeding up repeated fetches)
    private TextureInfo lastInfo;    // Last texture info retrieved from the hashmap (used for speeding up repeated fetches)

    /** Loader for ETC1 textures, only created when it is first needed. */
    private TextureLoaderETC1 loaderETC1;

    /**
     * Creates an instance of TextureManager.
     */
    public TextureManager() {
        this.texIDs = new HashMap<String, TextureInfo>();
        this.lastPath = null;
        this.lastInfo = null;
        this.loaderKTX = new TextureLoaderKTX();
        this.loaderETC1 = null;
    }

    /**
     * Returns true if the specified texture has been loaded by this manager, false otherwise.
     */
    public boolean isLoaded(String path) {
        return this.texIDs.containsKey(path);
    }

    /**
     * Returns the integer texture ID of the specified texture.
     */
    public int getTextureID(String path) {
        TextureInfo info = this.getTextureInfo(path);
        return info.glID;
    }

    /**
     * Returns a TextureInfo object describing the texture. If the texture is not yet loaded, an attempt is
     * made to load it from the given path.
     */
    public TextureInfo getTextureInfo(String path) {
        TextureInfo info;
        // Compares references, not string contents, so only the exact String object used last time
        // hits this shortcut; an equal but distinct string falls through to the map lookup, which
        // gives the same result more slowly.
        if (this.lastPath == path) {
            info = this.lastInfo;
        }
        else {
            info = this.texIDs.get(path);
            if (info != null) {
                this.lastInfo = info;
                this.lastPath = path;
            }
            else {
                SysLog.writeV("TextureManager couldn't find texture: " + path + ", attempting load...");
                // A failed load still stores an entry (the 8x8 default image), so the second
                // lookup below returns non-null info whenever loadTextureFromPath completes
                // normally.
                this.loadTextureFromPath(path);
                info = this.texIDs.get(path);
            }
        }
        return info;
    }

    /**
     * Returns an array of all texture paths that this manager is using.
     */
    public String[] getTextureList() {
        Set<String> keys = this.texIDs.keySet();
        String[] names = new String[keys.size()];
        return keys.toArray(names);
    }

    /**
     * Same as calling GL20.gl.glBindTexture with the texture's GL type and GL ID. If the texture is not
     * yet loaded, it will be loaded.
     */
    public void bindTextureID(String path) {
        TextureInfo info = this.getTextureInfo(path);
        GL20.gl.glBindTexture(info.glType, info.glID);
    }

    /**
     * Unloads all this manager's texture(s) from its OpenGL ES context and removes them from this manager.
     */
    public synchronized void unload() {
        // Keys are copied into an array first because unload(String) removes entries from texIDs;
        // iterating the live key set while removing would throw ConcurrentModificationException.
        Object[] keys = this.texIDs.keySet().toArray();
        for (int i = 0; i < keys.length; i++) {
            this.unload((String)keys[i]);
        }
    }

    /**
     * Unloads this texture from its OpenGL ES context and removes it from this manager.
     * @return True if the texture was unloaded, or false if this manager had not loaded the specified texture.
     */
    public synchronized boolean unload(String path) {

        boolean success = false;
        if (this.isLoaded(path) == false) {
            SysLog.writeV("TextureManager doesn't need to unload " + path);
        }
        else {
            SysLog.writeV("TextureManager unloading " + path);

            TextureInfo texture = texIDs.get(path);
            int texID = texture.glID;

            // Get an IntBuffer that contains the id of the texture
            ByteBuffer texIDBufferBytes = ByteBuffer.allocateDirect(4);
            texIDBufferBytes.order(ByteOrder.nativeOrder());
            IntBuffer texIDBuffer = texIDBufferBytes.asIntBuffer();
            texIDBuffer.put(texID);
            texIDBuffer.position(0);  // Set our position to 0

            // Delete the texture
            GL20.gl.glDeleteTextures(1, texIDBuffer);

            // Remove the texture from the hashmap
            this.texIDs.remove(path);

            // Make sure we don't try to retrieve the last texture in the future
            if (this.lastPath == path || (this.lastPath != null && this.lastPath.equals(path))) {
                this.lastPath = null;
                this.lastInfo = null;
            }

            success = true;
        }

        return success;
    }

    /**
     * Returns the width to height ratio of the image, taking its EXIF rotation into account.
     */
    public float getImageRatio(String path) {
        Context context = AppContext.getContext();
        try {
            // Try to load the size from cache
            FileInputStream fis = context.openFileInput(path + SIZE_FILE_SUFFIX);
            DataInputStream dis = new DataInputStream(fis);
            int sizeX = dis.readInt();
            int sizeY = dis.readInt();
            float sizeRatio = dis.readFloat();
            dis.close();
            SysLog.writeV("Reading cached size data: " + sizeX + " x " + sizeY + " = " + sizeRatio);

            // Handle image rotation
            int orientation;
            try {
                // EXIF is read from the path itself, not from the internal-storage copy, so for a
                // cached name the lookup usually fails and the orientation defaults to normal.
                ExifInterface ei = new ExifInterface(path);
                orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            }
            catch (Exception e) {
                SysLog.writeV("getImageRatio()  - No EXIF data");
                orientation = ExifInterface.ORIENTATION_NORMAL;
            }
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                case ExifInterface.ORIENTATION_ROTATE_270:
                    SysLog.writeV("getImageRatio()  - EXIF rotate");
                    // A 90 or 270 degree rotation swaps width and height, so the ratio is
                    // inverted; for example, a cached 4:3 ratio of 1.333 becomes 0.75.
                    sizeRatio = 1f / sizeRatio;
                    break;
                default:
                    SysLog.writeV("getImageRatio()  - EXIF no rotation");
                    break;
            }
            return sizeRatio;
        } catch (Exception e) {
            // Nothing, we just can't load cached size
        }
        // Load the image size from picture file
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, which fills outWidth and outHeight without allocating
        // pixels.
        options.inJustDecodeBounds = true;

        // Try to load the image from internal storage
        try {
            FileInputStream fis = context.openFileInput(path);
            BitmapFactory.decodeStream(fis, null, options);
            fis.close();

            // If file does not exist, load it some other way
        } catch(Exception e) {
            // If neither decode finds an image, outWidth and outHeight stay at their default of
            // -1, and the ratio computed below is then 1.
            BitmapFactory.decodeFile(path, options);
        }

        // Handle image rotation
        int orientation;
        try {
            ExifInterface ei = new ExifInterface(path);
            orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {
            SysLog.writeV("getImageRatio()  - No EXIF data");
            orientation = ExifInterface.ORIENTATION_NORMAL;
        }


        float sizeRatio;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_ROTATE_270:
                SysLog.writeV("getImageRatio()  - EXIF rotate");
                sizeRatio = (float)options.outHeight / options.outWidth;
                break;
            default:
                SysLog.writeV("getImageRatio()  - EXIF no rotate");
                sizeRatio = (float)options.outWidth / options.outHeight;
                break;
        }
        return sizeRatio;
    }

    /**
     * Loads the texture from the specified filepath and returns its integer id.<br>
     * Equivalent to: {@link #loadTextureFromPath(String, boolean, boolean)} with mipmaps enabled and
     * clamping disabled.
     * @param path The path to the texture.
     * @return The integer texture ID. If loading fails, a default image is used.
     * @see #loadTextureFromPath(String, boolean, boolean)
     */
    public synchronized int loadTextureFromPath(String path) {
        // Mipmaps are on and clamping is off, so on the bitmap paths the image is rescaled to
        // power-of-two sides.
        return this.loadTextureFromPath(path, true);
    }

    /**
     * Loads the texture from the specified filepath and returns its integer id. Clamping is disabled.
     * @param path The path to the texture.
     * @param enableMipmaps Whether mipmaps should be enabled for this texture.
     * @return The integer texture ID. If loading fails, a default image is used.
     * @see #loadTextureFromPath(String, boolean, boolean)
     */
    public synchronized int loadTextureFromPath(String path, boolean enableMipmaps) {
        return this.loadTextureFromPath(path, enableMipmaps, false);
    }

    /**
     * Loads the texture from the specified filepath and returns its integer id. The texture is looked up as
     * a KTX texture, then as a DDS resource (the path plus "_dds" in the raw directory), a drawable resource,
     * a TGA file in the raw directory, a cached image, and finally as an image file on disk.
     * @param path The path to the texture.
     * @param enableMipmaps Whether mipmaps should be enabled for this texture.
     * @param enableClamp If true, then the texture will be loaded as GL_CLAMP_TO_EDGE. Otherwise, it will be
     * GL_REPEAT and its dimensions will be forced to a power of two.
     * @return The integer texture ID. If loading fails, a default image is used.
     */
    public synchronized int loadTextureFromPath(String path, boolean enableMipmaps, boolean enableClamp) {
        int texID;

        // A path that is already registered, including one that fell back to the default image, is
        // never reloaded; unload it first to try again.
        if (this.isLoaded(path) == true) {
            SysLog.writeV("TextureManager already loaded " + path);
            texID = this.getTextureID(path);
        }
        else {
            SysLog.writeV("TextureManager reading " + path);

            // Get an IntBuffer that contains the id of the texture
            ByteBuffer texIDBufferBytes = ByteBuffer.allocateDirect(4);
            texIDBufferBytes.order(ByteOrder.nativeOrder());
            IntBuffer texIDBuffer = texIDBufferBytes.asIntBuffer();

            // Generate a new texture with id of "texID" for this image
            GL20.gl.glGenTextures(1, texIDBuffer);
            texID = texIDBuffer.get(0);

            // Bind the texture
            GL20.gl.glBindTexture(GLES20.GL_TEXTURE_2D, texID);

            // Basic parameters
            if (enableMipmaps == true) {
                // This nearest-mip filter only samples correctly if every mip level is uploaded.
                // loadBitmap does that when mipmaps are on; the DDS, TGA, cached and raw-file
                // paths upload only level 0 and set a plain linear filter instead.
                GL20.gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_NEAREST);
            }
            else {
                GL20.gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            }
            GL20.gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            if (enableClamp == true) {
                GL20.gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GL20.gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            }
            else {
                GL20.gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
                GL20.gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
            }

            // Array to receive OpenGL texture height and width
            int[] dimensions = new int[2];
            int[] originalDimensions = new int[2];

            // Handle resource and file loading, fallback to default image on failure
            boolean loadSuccess = false;

            // Try KTX
            loadSuccess = this.loaderKTX.load(path, GLES20.GL_TEXTURE_2D, dimensions, originalDimensions, enableMipmaps);

            // If not KTX, try DDS or regular raster
            if (loadSuccess == false) {
                try {
                    // Check resources
                    int textureID = AppContext.getResourceID(path, "drawable");
                    int tgaID = AppContext.getResourceID(path, "raw");
                    // The order matters: a DDS resource (name plus "_dds") wins over a drawable of
                    // the same base name, and a drawable wins over a raw TGA.
                    int ddsID = AppContext.getResourceID(path + DDS_EXT, "raw");

                    // Handle loading of texture files
                    if (ddsID != 0) {
                        loadSuccess = this.loadDDS(ddsID, dimensions, originalDimensions);
                    }
                    else if (textureID != 0) {
                        // Clamping and power-of-two forcing are coupled: repeat wrapping forces
                        // power-of-two sides, and clamped textures keep their own size.
                        loadSuccess = this.loadDrawable(textureID, dimensions, originalDimensions, enableMipmaps, !enableClamp);
                    }
                    else if (tgaID != 0) {
                        loadSuccess = this.loadTGA(tgaID, GLES20.GL_TEXTURE_2D, dimensions, originalDimensions);
                    }
                    else {
                        // Check cache
                        loadSuccess = this.loadCachedPath(path, dimensions, originalDimensions, enableMipmaps, !enableClamp);

                        // Not cached, try loading the image file directly
                        if (loadSuccess == false) {
                            loadSuccess = this.loadRawPath(path, dimensions, originalDimensions, enableMipmaps, !enableClamp);
                        }
                    }
                }
                catch (Exception e) {
                    // Nothing, this load failed
                    loadSuccess = false;
                }
            }

            // Map the texture ID to the file path, just in case we need to reload this later
            if (loadSuccess == true) {
                // Only the 2D target is recorded here, even though loadTGA accepts another target;
                // getTextureInfo and bindTextureID rely on this glType.
                this.texIDs.put(path, new TextureInfo(texID, GLES20.GL_TEXTURE_2D, dimensions[0], dimensions[1], originalDimensions[0], originalDimensions[1], false));
            }
            else {
                SysLog.writeD(" - ERROR: failed to read " + path + ", using default image");
                this.makeDefaultImage(texID, GLES20.GL_TEXTURE_2D, dimensions);
                // For the default image, the original and final dimensions are both the 8x8
                // default size.
                this.texIDs.put(path, new TextureInfo(texID, GLES20.GL_TEXTURE_2D, dimensions[0], dimensions[1], dimensions[0], dimensions[1], true));
            }
        }

        return texID;
    }

    /**
     * Loads a cube map from six KTX textures at the given path plus an extension (_f for front, _b for back,
     * _l for left, _r for right, _u for up, and _d for down) and returns the newly created texture's id. The
     * name should not end in an extension.
     */
    public synchronized int loadCubeFromPath(String path) {
        int texID;

        // A cube map is keyed by the base path without a face suffix, so it shares a namespace
        // with 2D textures of the same name.
        if (this.isLoaded(path) == true) {
            SysLog.writeV("TextureManager already loaded " + path);
            texID = this.getTextureID(path);
        }
        else {
            SysLog.writeV("TextureManager reading cubemap " + path);

            // Get an IntBuffer that contains the id of the texture
            ByteBuffer texIDBufferBytes = ByteBuffer.allocateDirect(4);
            texIDBufferBytes.order(ByteOrder.nativeOrder());
            IntBuffer texIDBuffer = texIDBufferBytes.asIntBuffer();

            // Generate a new texture with id of "texID" for this image
            GL20.gl.glGenTextures(1, texIDBuffer);
            texID = texIDBuffer.get(0);

            // Bind the texture
            GL20.gl.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, texID);

            // Load the six faces
            int[] dimensions = new int[2];
            int[] originalDimensions = new int[2];
            // Face order must match glTypeForCubeFace: index i loads path plus extForCubeFace[i]
            // into the GL face at the same index.
            for (int i = 0; i < 6; i++) {
                boolean loaded = false;
                try {
                    // The dimension arrays are overwritten by each face, so the stored TextureInfo
                    // reflects the last face loaded, the down face.
                    loaded = this.loaderKTX.load(path + extForCubeFace[i], glTypeForCubeFace[i], dimensions, originalDimensions, false);
                }
                catch (Exception e) {
                    // Nothing, a fail to load will be reported below
                }
                if (loaded == false) {
                    SysLog.writeV(" - ERROR: failed to read " + path + extForCubeFace[i] + ", using default image");
                    // A failed face gets the 8x8 default image. Mixing it with full-size faces
                    // yields a cube map whose faces have different sizes.
                    this.makeDefaultImage(texID, glTypeForCubeFace[i], dimensions);
                    originalDimensions[0] = dimensions[0];
                    originalDimensions[1] = dimensions[1];
                }
            }

            // Set up basic parameters
            GL20.gl.glTexParameterf(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GL20.gl.glTexParameterf(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GL20.gl.glTexParameterf(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            // Only S and T wrap are set; R is left at its default.
            GL20.gl.glTexParameterf(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

            // Map the texture ID to the file path, just in case we need to reload this later
            this.texIDs.put(path, new TextureInfo(texID, GLES20.GL_TEXTURE_CUBE_MAP, dimensions[0], dimensions[1], originalDimensions[0], originalDimensions[1], false));
        }

        return texID;
    }

    /**
     * Loads the texture from the specified bitmap and returns its integer id.<br>
     * Equivalent to: {@link #loadTextureFromBitmap(String, Bitmap, boolean, boolean)} with mipmaps and
     * clamping disabled.
     * @param id The texture's ID (will be assigned to the given bitmap, so it can be retrieved later).
     * @param bmp The image's bitmap.
     * @return The integer id the loaded texture.
     * @see #loadTextureFromBitmap(String, Bitmap, boolean, boolean)
     */
    public synchronized int loadTextureFromBitmap(String id, Bitmap bmp) {
        // Unlike the path loaders, the two-argument bitmap overload disables mipmaps, so a bitmap
        // texture of a non-power-of-two size is still rescaled because clamping is off.
        return this.loadTextureFromBitmap(id, bmp, false, false);
    }

    /**
     * Loads the texture from the specified bitmap and returns its integer id. Clamping is disabled.
     * @param id The texture's ID (will be assigned to the given bitmap, so it can be retrieved later).
     * @param bmp The image's bitmap.
     * @param enableMipmaps Whether mipmaps should be enabled for this texture.
     * @return The integer id the loaded texture.
     */
    public synchronized int loadTextureFromBitmap(String id, Bitmap bmp, boolean enableMipmaps) {
        return this.loadTextureFromBitmap(id, bmp, enableMipmaps, false);
    }

    /**
     * Loads the texture from the specified bitmap and returns its integer id.
     * @param id The texture's ID (will be assigned to the given bitmap, so it can be retrieved later).
     * @param bmp The image's bitmap.
     * @param enableMipmaps Whether mipmaps should be enabled for this texture.
     * @param enableClamp If true, then the texture will be loaded as GL_CLAMP_TO_EDGE. Otherwise, it will
     * be loaded as GL_REPEAT and its dimensions will be forced to a power of two.
     * @return The integer id the loaded texture.
     */
    public synchronized int loadTextureFromBitmap(String id, Bitmap bmp, boolean enableMipmaps, boolean enableClamp) {
        int texID;

        if (this.isLoaded(id) == true) {
            SysLog.writeV("TextureManager already loaded Bitmap " + id);
            texID = this.getTextureID(id);
        }
        else {
            SysLog.writeV("TextureManager reading Bitmap " + id);

            // Get an IntBuffer that contains the id of the texture
            ByteBuffer texIDBufferBytes = ByteBuffer.allocateDirect(4);
            texIDBufferBytes.order(ByteOrder.nativeOrder());
            IntBuffer texIDBuffer = texIDBufferBytes.asIntBuffer();

            // Generate a new texture with id of "texID" for this image
            GL20.gl.glGenTextures(1, texIDBuffer);
            texID = texIDBuffer.get(0);

            // Bind the texture
            GL20.gl.glBindTexture(GLES20.GL_TEXTURE_2D, texID);

            // Basic parameters
            if (enableMipmaps == true) {
                GL20.gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_NEAREST);
            }
            else {
                GL20.gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            }
            GL20.gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            if (enableClamp == true) {
                GL20.gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GL20.gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            }
            else {
                GL20.gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
                GL20.gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
            }

            // Array to receive texture height and width
            int[] dimensions = new int[2];
            int[] originalDimensions = new int[2];

            // Ownership of bmp stays with the caller, but forceToSanity inside loadBitmap recycles
            // bmp whenever it rescales it, so the caller's bitmap may be unusable after this call.
            boolean loadSuccess = this.loadBitmap(bmp, dimensions, originalDimensions, enableMipmaps, !enableClamp);

            // Map the texture ID to the Bitmap object, just in case we need to reload this later
            if (loadSuccess == true) {
                this.texIDs.put(id, new TextureInfo(texID, GLES20.GL_TEXTURE_2D, dimensions[0], dimensions[1], originalDimensions[0], originalDimensions[1], false));
            }
            else {
                SysLog.writeD(" - ERROR: failed to read " + id + ", using default image");
                this.makeDefaultImage(texID, GLES20.GL_TEXTURE_2D, dimensions);
                // On failure originalDimensions may hold the bitmap's pre-scale size or zeros,
                // unlike the path loader, which reuses the 8x8 size.
                this.texIDs.put(id, new TextureInfo(texID, GLES20.GL_TEXTURE_2D, dimensions[0], dimensions[1], originalDimensions[0], originalDimensions[1], true));
            }
        }

        return texID;
    }

    /**
     * Loads the ETC1 texture under the given name and returns its integer id, using the manager's own
     * ETC1 loader.
     */
    public synchronized int loadTextureFromETC1Texture(String fileName) {
        return this.loadTextureFromETC1Texture(fileName, false, null);
    }

    /**
     * Loads the ETC1 texture under the given name with the given loader and returns its integer id. If null
     * is provided, the manager's own ETC1 loader is used.
     */
    public synchronized int loadTextureFromETC1Texture(String fileName, TextureLoaderETC1 loader) {
        return this.loadTextureFromETC1Texture(fileName, false, loader);
    }

    /**
     * Loads the ETC1 texture under the given name with the given loader and returns its integer id. If null
     * is provided, the manager's own ETC1 loader is used.
     */
    public synchronized int loadTextureFromETC1Texture(String fileName, boolean enableClamp, TextureLoaderETC1 loader) {
        int texID;

        if (this.isLoaded(fileName) == true) {
            SysLog.writeV("TextureManager already loaded ETC1Texture " + fileName);
            texID = this.getTextureID(fileName);
        }
        else {
            // Initialize the loader if necessary
            if (loader == null) {
                // The shared ETC1 loader is created lazily and then reused for every later call
                // that passes null.
                if (this.loaderETC1 == null) {
                    this.loaderETC1 = new TextureLoaderETC1();
                }
                loader = this.loaderETC1;
            }

            SysLog.writeV("TextureManager reading ETC1Texture " + fileName);

            // Get an IntBuffer that contains the id of the texture
            ByteBuffer texIDBufferBytes = ByteBuffer.allocateDirect(4);
            texIDBufferBytes.order(ByteOrder.nativeOrder());
            IntBuffer texIDBuffer = texIDBufferBytes.asIntBuffer();

            // Generate a new texture with id of "texID" for this image
            GL20.gl.glGenTextures(1, texIDBuffer);
            texID = texIDBuffer.get(0);

            // Bind the texture
            GL20.gl.glBindTexture(GLES20.GL_TEXTURE_2D, texID);

            // Basic parameters
            GL20.gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

            GL20.gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            if (enableClamp == true) {
                GL20.gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GL20.gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            }
            else {
                GL20.gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
                GL20.gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
            }

            // Array to receive texture height and width
            int[] dimensions = new int[2];
            int[] originalDimensions = new int[2];

            // Load the texture
            boolean loadSuccess = loader.load(fileName, GLES20.GL_TEXTURE_2D, dimensions, originalDimensions, false);

            // Map the texture ID to the file name, just in case we need to reload this later
            if (loadSuccess == true) {
                this.texIDs.put(fileName, new TextureInfo(texID, GLES20.GL_TEXTURE_2D, dimensions[0], dimensions[1], originalDimensions[0], originalDimensions[1], false));
            }
            else {
                SysLog.writeD(" - ERROR: failed to read " + fileName + ", using default image");
                this.makeDefaultImage(texID, GLES20.GL_TEXTURE_2D, dimensions);
                // On failure the original dimensions stay whatever the loader left, possibly
                // zeros, so getOriginalRatio can divide by zero.
                this.texIDs.put(fileName, new TextureInfo(texID, GLES20.GL_TEXTURE_2D, dimensions[0], dimensions[1], originalDimensions[0], originalDimensions[1], true));
            }
        }

        return texID;
    }

    /**
     * Sets the filter and wrap parameters for the given texture.
     * @param path The path to the texture
     * @param glFilter The OpenGL filtering mode used for both minification and magnification.
     * @param glWrap The OpenGL wrap mode used for both S and T.
     */
    public synchronized void setTextureParams(String path, int glFilter, int glWrap) {
        TextureInfo info = this.getTextureInfo(path);
        GL20.gl.glBindTexture(info.glType, info.glID);
        GL20.gl.glTexParameteri(info.glType, GLES20.GL_TEXTURE_WRAP_S, glWrap);
        GL20.gl.glTexParameteri(info.glType, GLES20.GL_TEXTURE_WRAP_T, glWrap);
        GL20.gl.glTexParameteri(info.glType, GLES20.GL_TEXTURE_MIN_FILTER, glFilter);
        GL20.gl.glTexParameteri(info.glType, GLES20.GL_TEXTURE_MAG_FILTER, glFilter);
        // The texture is unbound afterwards, so callers must bind it again before drawing.
        GL20.gl.glBindTexture(info.glType, 0);
    }

    /**
     * Loads an image from RGB or RGBA raw data. The data must form a perfect square. If the data does not
     * conform to this limitation for any reason, a default square image will be loaded instead. The RGB or
     * RGBA order must be: R0, G0, B0, [A0,] R1, G1, B1, [A1,] etc... starting in the upper left and running
     * left to right until the image wraps to the second row.
     * @param id The texture's ID (will be assigned to the given data, so it can be retrieved later).
     * @param data The raw pixel data, or null to generate a default image.
     * @return The integer id the loaded texture.
     */
    public synchronized int loadTextureFromRawData(String id, byte[] data) {
        int texID;

        // Fill in blank spaces
        if (data == null) {
            // Request a default image
            texID = this.loadTextureFromRawData(id, null, 0, 0, GLES20.GL_RGB);
        }
        else {
            // Determine the color depth and the number of pixels
            int pixelCount;
            int colorFormat;
            // RGBA is taken when the length makes a square of 4-byte pixels, otherwise RGB is tried.
            // For example, 192 bytes are 48 RGBA pixels, not a square, so they are read as an 8x8
            // RGB image.
            if (data.length % 4 != 0 || Math.sqrt(data.length / 4) % 1 != 0) {
                if (data.length % 3 != 0) {
                    SysLog.writeD("ERROR: Reading raw texture data only supports RGB or RGBA (" + id + ")");
                    colorFormat = GLES20.GL_RGB;
                    // Returns the result of the default-image path directly, so the square check
                    // below is skipped.
                    return this.loadTextureFromRawData(id, null, 0, 0, colorFormat);
                }
                else {
                    colorFormat = GLES20.GL_RGB;
                    pixelCount = data.length / 3;
                }
            }
            else {
                colorFormat = GLES20.GL_RGBA;
                pixelCount = data.length / 4;
            }

            // Make sure this data is in fact a square
            float root = (float)Math.sqrt(pixelCount);
            // The square test works on a float root. For example, 64 pixels gives a root of 8.0,
            // which is an 8x8 image, while 60 pixels fails.
            if (root != (float)Math.floor(root)) {
                SysLog.writeD("ERROR: Raw texture data must be a square! (" + id + ")");
                colorFormat = GLES20.GL_RGB;
                texID = this.loadTextureFromRawData(id, null, 0, 0, colorFormat);
            }

            // Load the image
            else {
                texID = this.loadTextureFromRawData(id, data, (int)root, (int)root, colorFormat);
            }
        }

        return texID;
    }

    /**
     * Loads an image from RGB or RGBA raw data. A default square image will be loaded if the data does not
     * conform to the given width, height, and specified RGB or RGBA color depth. Data for the color depth
     * must have the following ordering: R0, G0, B0, [A0,] R1, G1, B1, [A1,] etc... starting in the upper
     * left and running left to right until the image wraps to the second row.
     * @param id The texture's ID (will be assigned to the given data, so it can be retrieved later).
     * @param data The raw pixel data, or null to generate a default image.
     * @param width The image's width.
     * @param height The image's height.
     * @param colorFormat GL format: RGB or RGBA.
     * @return The integer id the loaded texture.
     */
    public synchronized int loadTextureFromRawData(String id, byte[] data, int width, int height, int colorFormat) {
        int texID;

        if (this.isLoaded(id) == true) {
            SysLog.writeV("TextureManager already loaded raw data " + id);
            texID = this.getTextureID(id);
        }
        else {
            SysLog.writeV("TextureManager reading raw data " + id);

            // Get an IntBuffer that contains the id of the texture
            ByteBuffer texIDBufferBytes = ByteBuffer.allocateDirect(4);
            texIDBufferBytes.order(ByteOrder.nativeOrder());
            IntBuffer texIDBuffer = texIDBufferBytes.asIntBuffer();

            // Generate a new texture with id of "texID" for this image
            GL20.gl.glGenTextures(1, texIDBuffer);
            texID = texIDBuffer.get(0);

            // Bind the texture
            GL20.gl.glBindTexture(GLES20.GL_TEXTURE_2D, texID);

            // Basic parameters (no mipmaps, repeat wrapping)
            GL20.gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GL20.gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GL20.gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
            GL20.gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);

            // Validate the data before loading it into OpenGL
            boolean loadSuccess = true;
            if (data == null) {
                SysLog.writeD("ERROR: Cannot load null data for " + id);
                loadSuccess = false;
            }
            // Each check runs only if the earlier ones passed, so data.length is never read when
            // data is null.
            if ((loadSuccess == true) && (colorFormat != GLES20.GL_RGB)
                    && (colorFormat != GLES20.GL_RGBA))
            {
                SysLog.writeD("ERROR: Raw texture must be RGB or RGBA (" + id + ")");
                loadSuccess = false;
            }
            // The expected length is bytes per pixel times pixel count; for example, 4x4 RGBA
            // needs 64 bytes. A width*height product that overflows int would break this
            // comparison.
            if ((loadSuccess == true) && (data.length
                    != (colorFormat==GLES20.GL_RGB ? 3 : 4)*(width*height)))
            {
                SysLog.writeD("ERROR: Raw texture data does not conform to the specified "
                        + "width, height, and color format! (" + id + ")");
                loadSuccess = false;
            }
            if (loadSuccess == true) {
                // Load pixel data
                ByteBuffer defaultImageBuffer = ByteBuffer.allocateDirect(data.length);
                defaultImageBuffer.order(ByteOrder.nativeOrder());
                defaultImageBuffer.put(data);
                defaultImageBuffer.position(0);  // Set our position to 0

                // Fill the currently bound texture
                GL20.gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                // Rows are tightly packed, so the unpack alignment is one byte; with the default of
                // 4 an RGB width of 5 (15-byte rows) would be misread.
                GL20.gl.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
                GL20.gl.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, colorFormat, width, height, 0,
                        colorFormat, GLES20.GL_UNSIGNED_BYTE, defaultImageBuffer);

                // Force Flush
                GL20.gl.glFinish();

                // Map the texture ID to the data's id, just in case we need to reload this later
                this.texIDs.put(id, new TextureInfo(texID, GLES20.GL_TEXTURE_2D, width, height, width, height, false));
            }

            // Failed to load, make a default image
            else {
                // Will hold the dimensions of the loaded texture
                int[] dimensions = new int[2];
                int[] originalDimensions = new int[2];
                SysLog.writeD(" - ERROR: failed to read " + id + ", using default image");
                this.makeDefaultImage(texID, GLES20.GL_TEXTURE_2D, dimensions);
                // Raw data failures record zero original dimensions, since originalDimensions is
                // never filled on this path.
                this.texIDs.put(id, new TextureInfo(texID, GLES20.GL_TEXTURE_2D, dimensions[0], dimensions[1], originalDimensions[0], originalDimensions[1], true));
            }
        }

        return texID;
    }

    /**
     * Generates an 8x8 RGB default image in the currently bound texture.
     */
    private void makeDefaultImage(int texID, int glInternalType, int[] dimensions) {

        // Each row holds 8 RGB triplets, so 8 rows give 192 bytes, matching the 8x8 GL_RGB upload
        // below.
        byte[] defaultImage = new byte[] {
                127,0,0,    0,127,0,    0,0,127,    127,127,0,  127,0,0,    0,127,0,    0,0,127,    127,127,0,
                0,127,0,    0,0,127,    127,127,0,  127,0,0,    0,127,0,    0,0,127,    127,127,0,  127,0,0,
                0,0,127,    127,127,0,  127,0,0,    0,127,0,    0,0,127,    127,127,0,  127,0,0,    0,127,0,
                127,127,0,  127,0,0,    0,127,0,    0,0,127,    127,127,0,  127,0,0,    0,127,0,    0,0,127,
                127,0,0,    0,127,0,    0,0,127,    127,127,0,  127,0,0,    0,127,0,    0,0,127,    127,127,0,
                0,127,0,    0,0,127,    127,127,0,  127,0,0,    0,127,0,    0,0,127,    127,127,0,  127,0,0,
                0,0,127,    127,127,0,  127,0,0,    0,127,0,    0,0,127,    127,127,0,  127,0,0,    0,127,0,
                127,127,0,  127,0,0,    0,127,0,    0,0,127,    127,127,0,  127,0,0,    0,127,0,    0,0,127
        };

        // Load pixel data
        ByteBuffer defaultImageBuffer = ByteBuffer.allocateDirect(defaultImage.length);
        defaultImageBuffer.order(ByteOrder.nativeOrder());
        defaultImageBuffer.put(defaultImage);
        defaultImageBuffer.position(0);  // Set our position to 0

        // Fill the currently bound texture
        GL20.gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        // Fills only the face or target given in glInternalType, which lets the cube loader
        // replace a single missing face.
        GL20.gl.glTexImage2D(glInternalType, 0, GLES20.GL_RGB, 8, 8, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, defaultImageBuffer);
        dimensions[0] = 8;
        dimensions[1] = 8;
    }

    /**
     * Loads a DDS texture from the given raw resource ID.
     * @return True if successful, or false on failure.
     */
    private boolean loadDDS(int resID, int[] dimensions, int[] originalDimensions) {
        boolean loadSuccess = false;
        // The stream is never closed here; on failure DDSLoader.load returns null and no GL upload
        // happens.
        InputStream input = AppContext.openResourceRaw(resID);
        DDSLoader.DDS dds = DDSLoader.load(input);
        if (dds != null) {
            // Only level 0 is uploaded, so the filter must not sample mipmaps
            GL20.gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

            // Upload the compressed data
            ByteBuffer pixelsBuffer = Utility.newByteBuffer(dds.pixels.length);
            pixelsBuffer.put(dds.pixels);
            pixelsBuffer.position(0);
            // Compressed uploads need width, height and byte size that match the format, or GL
            // rejects the image. There is no scaling or power-of-two forcing on this path.
            GL20.gl.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, 0, dds.getGLESFormat(),
                    dds.width, dds.height, 0, dds.pixels.length, pixelsBuffer);
            GL20.gl.glFinish();

            // Grab the texture dimensions
            dimensions[0] = dds.width;
            dimensions[1] = dds.height;
            originalDimensions[0] = dds.width;
            originalDimensions[1] = dds.height;

            loadSuccess = true;
        }
        return loadSuccess;
    }

    /**
     * Loads an image from a drawable resource, decoded with BitmapFactory.
     * @return True if successful, or false on failure.
     */
    private boolean loadDrawable(int resID, int[] dimensions, int[] originalDimensions, boolean enableMipmaps, boolean forcePowerOfTwo) {
        // Open the resource
        InputStream input = AppContext.openResourceRaw(resID);

        // Decode the image into a Bitmap
        Bitmap bitmap;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDither = false;
            bitmap = BitmapFactory.decodeStream(input, null, options);
        }
        finally {
            // The stream is closed even if decoding throws. A decode failure leaves bitmap
            // unassigned, so the exception propagates to the caller's catch.
            try { input.close(); }
            catch (Exception e) { SysLog.writeD(" - ERROR: failed at BitmapFactory.decodeStream!"); }
        }

        // Load the Bitmap we retrieved
        boolean loadSuccess = this.loadBitmap(bitmap, dimensions, originalDimensions, enableMipmaps, forcePowerOfTwo);

        // Finish Bitmap
        if (bitmap != null) {
            bitmap.recycle();
        }

        return loadSuccess;
    }

    /**
     * Loads the image file at the specified path, returning true on success.
     */
    private boolean loadRawPath(String path, int[] dimensions, int[] originalDimensions, boolean enableMipmaps, boolean forcePowerOfTwo) {
        boolean loadSuccess = true;

        // Get a specifically loaded bitmap, then save the original size, then scale down if it's too huge
        Bitmap bitmap = getSizedArbitraryBitmap(path);
        if (bitmap != null) {
            originalDimensions[0] = bitmap.getWidth();
            originalDimensions[1] = bitmap.getHeight();
            // forceToSanity recycles the bitmap it was given if it rescales, so only the returned
            // reference may be used afterwards.
            bitmap = forceToSanity(bitmap, forcePowerOfTwo);
            dimensions[0] = bitmap.getWidth();
            dimensions[1] = bitmap.getHeight();

            // Load Bitmap into a texture
            GL20.gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            GL20.gl.glFinish();

            bitmap.recycle();
        }
        else {
            loadSuccess = false;
        }

        return loadSuccess;
    }

    /**
     * Loads an image from the internal cache, returning true if it was able to successfully load it.
     * @return True if successful, or false on failure.
     */
    private boolean loadCachedPath(String path, int[] dimensions, int[] originalDimensions, boolean enableMipmaps, boolean forcePowerOfTwo) {
        boolean loadSuccess = false;
        // The bitmap returned here is never recycled after upload.
        Bitmap bitmap = loadCachedImage(path, dimensions, originalDimensions, forcePowerOfTwo);
        if (bitmap != null) {
            GL20.gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            GL20.gl.glFinish();
            loadSuccess = true;
        }
        return loadSuccess;
    }

    /**
     * Loads a TGA image from the given stream and returns true if successful. The image will be bound to the
     * given OpenGL texture type.
     */
    private boolean loadTGA(InputStream input, int glTextureType, int[] dimensions, int[] originalDimensions) {
        GL20.gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

        // Load the TGA
        boolean loadSuccess = false;
        try {
            TGALoader tgl = new TGALoader();
            // A missing or corrupt stream makes loadTGA throw, or return null so that tga.bpp
            // throws; either way the catch turns it into a false return.
            TGALoader.TGA tga = tgl.loadTGA(input);

            // Build a texture out of loaded image
            if (tga.bpp == 8) {
                GL20.gl.glTexImage2D(glTextureType, 0, GLES20.GL_LUMINANCE, tga.width, tga.height, 0,
                        GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, tga.imageData);
            }

            else if (tga.bpp == 24) {
                GL20.gl.glTexImage2D(glTextureType, 0, GLES20.GL_RGB, tga.width, tga.height, 0,
                        GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, tga.imageData);
            }

            else {
                GL20.gl.glTexImage2D(glTextureType, 0, GLES20.GL_RGBA, tga.width, tga.height, 0,
                        GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, tga.imageData);
            }

            GL20.gl.glFinish();

            // Grab the texture dimensions
            dimensions[0] = tga.width;
            dimensions[1] = tga.height;

            // Same as normal dimensions
            originalDimensions[0] = tga.width;
            originalDimensions[1] = tga.height;

            loadSuccess = true;
        }
        catch (Exception e) {
            // This is okay, anticipated
        }

        return loadSuccess;
    }

    /**
     * Loads a TGA image from the given raw resource ID and returns true if successful. The image will be
     * bound to the given OpenGL texture type.
     */
    private boolean loadTGA(int resID, int glTextureType, int[] dimensions, int[] originalDimensions) {
        boolean loadSuccess;

        try {
            // Open the resource
            InputStream textureRAW;
            // The raw stream is not closed after the TGA is read.
            textureRAW = AppContext.openResourceRaw(resID);

            loadSuccess = this.loadTGA(textureRAW, glTextureType, dimensions, originalDimensions);

        }
        catch (Exception e) {
            e.printStackTrace();
            loadSuccess = false;
        }

        return loadSuccess;
    }

    /**
     * Loads a bitmap into the currently bound texture, scaling it if necessary, and optionally generates
     * mipmap levels.
     * @return True if successful, or false on failure.
     */
    private boolean loadBitmap(Bitmap bitmap, int[] dimensions, int[] originalDimensions, boolean enableMipmaps, boolean forcePowerOfTwo) {
        boolean loadSuccess = true;

        // Load the Bitmap we retrieved
        if (bitmap != null) {
            // Grab the original texture dimensions
            originalDimensions[0] = bitmap.getWidth();
            originalDimensions[1] = bitmap.getHeight();

            // Scale it down and optionally force it to a power of two
            Bitmap bitmapSane = forceToSanity(bitmap, forcePowerOfTwo);

            // Validate format support, convert if needed
            int bitmapGLFormat = GLUtils.getInternalFormat(bitmapSane);
            // An unsupported internal format is converted to ARGB_8888. bitmapGLFormat still holds
            // the original format, which the mip loop below compares against.
            if (GL20.isTextureFormatSupported(bitmapGLFormat) == false) {
                bitmapSane = bitmapSane.copy(Bitmap.Config.ARGB_8888, false);
                SysLog.writeV(String.format(" - unsupported format (0x%x) converted to RGBA.", bitmapGLFormat));
            }

            // Grab the final texture dimensions
            dimensions[0] = bitmapSane.getWidth();
            dimensions[1] = bitmapSane.getHeight();

            // Load Bitmap into a texture
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmapSane, 0);
            GL20.gl.glFinish();

            if (enableMipmaps == true) {
                SysLog.writeV("  - Using mipmaps");

                int mipLevel = 0;
                int mipWidth = bitmapSane.getWidth();
                int mipHeight = bitmapSane.getHeight();
                // The loop halves until both sides reach 1. For example, 256x64 produces levels
                // 128x32, 64x16, 32x8, 16x4, 8x2, 4x1, 2x1 and 1x1, nine levels after the base.
                while ((mipWidth > 1) || (mipHeight > 1)) {
                    mipWidth = Math.max(1, mipWidth / 2);
                    mipHeight = Math.max(1, mipHeight / 2);
                    mipLevel += 1;

                    // Create next mipmap
                    bitmapSane = Bitmap.createScaledBitmap(bitmapSane, mipWidth, mipHeight, true);
                    if (bitmapGLFormat != GLUtils.getInternalFormat(bitmapSane)) {
                        if (bitmapGLFormat == GLES20.GL_RGBA) {
                            // Scaling can change the internal format; only an RGBA source is
                            // forced back, so other formats may upload as a different format at
                            // lower levels.
                            bitmapSane = bitmapSane.copy(Bitmap.Config.ARGB_8888, false);
                        }
                    }

                    // Load next mipmap
                    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, mipLevel, bitmapSane, 0);
                    GL20.gl.glFinish();
                }
            }
        }
        else {
            SysLog.writeV(" - bitmap was null!");
            loadSuccess = false;
        }

        return loadSuccess;
    }

    /**
     * Returns the power of two closest to the given integer, up to the maximum texture dimension power.
     */
    private static int closestPowerOfTwo(int dimension) {
        int closest = 0;
        int closestSize = 1;

        // Find the closest power of two to this integer, up to the maximum power (or the power of 1024 if GL isn't enumerated yet)
        int maxLoops;
        // maxLoops is an exponent: powers from 2^0 up to 2^maxLoops are tried. The default uses
        // the exponent of 1024.
        if (GL20.isEnumerated() == true) {
            maxLoops = GL20.getTextureDimensionMaxPower();
        }
        else {
            maxLoops = Utility.closestPowerOfTwo(MAX_TEXTURE_DIMENSION_DEFAULT);
        }
        for (int i = 0; i <= maxLoops; i++) {
            // A strict less-than keeps the smaller power on a tie. For example, 768 sits halfway
            // between 512 and 1024, and 512 is kept.
            if (Math.abs(dimension - closestSize) < Math.abs(dimension - closest)) {
                closest = closestSize;
            }
            closestSize = closestSize * 2;
        }

        return closest;
    }

    /**
     * Determines whether the given bitmap is a power of two or not by seeing if its x and y dimensions are a
     * power of two. Returns true if the bitmap's dimensions are both powers of two, false otherwise.
     */
    private static boolean bitmapIsPowerOfTwo(Bitmap bitmap) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        boolean isPowerOf2X = false;
        boolean isPowerOf2Y = false;
        int tempSize = 2;
        // Tests powers 2 through 4096 only, so a side of 1 or above 4096 counts as not a power of
        // two.
        for (int i = 0; i < 12; i++) {
            if (bitmapWidth == tempSize){
                isPowerOf2X = true;
            }
            if (bitmapHeight == tempSize) {
                isPowerOf2Y = true;
            }
            tempSize *= 2;
        }
        return(isPowerOf2X && isPowerOf2Y);
    }

    /**
     * Resizes the given Bitmap either to power of two dimensions, or so that it fits within the maximum
     * texture dimension with even width and height. Returns the scaled bitmap (recycling the original), or
     * the original bitmap if no scaling was needed.
     */
    private static Bitmap forceToSanity(Bitmap bitmap, boolean forcePowerOfTwo) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        int finalWidth;
        int finalHeight;

        if (forcePowerOfTwo == true) {
            // Fit the larger side to a power of two, then scale the other side and round it to a power of two
            if (bitmapWidth > bitmapHeight) {
                finalWidth = TextureManager.closestPowerOfTwo(bitmapWidth);
                float ratio = (float)finalWidth / bitmapWidth;
                finalHeight = TextureManager.closestPowerOfTwo((int)(bitmapHeight * ratio));
            }
            else {
                finalHeight = TextureManager.closestPowerOfTwo(bitmapHeight);
                float ratio = (float)finalHeight / bitmapHeight;
                finalWidth = TextureManager.closestPowerOfTwo((int)(bitmapWidth * ratio));
            }
        }
        else {
            // Simply ensure that the image fits in texture memory
            int maxTextureSize = GL20.getTextureDimensionMax();

            // Shrink it a little so it fits, and force the dimensions to be divisible by two
            if ((bitmapWidth >= bitmapHeight) && (bitmapWidth > maxTextureSize)) {
                finalWidth = maxTextureSize;
                float ratio = (float)finalWidth / bitmapWidth;
                finalHeight = (int)(bitmapHeight * ratio);
            }
            else if ((bitmapHeight > bitmapWidth) && (bitmapHeight > maxTextureSize)) {
                finalHeight = maxTextureSize;
                float ratio = (float)finalHeight / bitmapHeight;
                finalWidth = (int)(bitmapWidth * ratio);
            }
            else {
                finalWidth = bitmapWidth;
                finalHeight = bitmapHeight;
            }
            // Odd sides are trimmed by one, so 1025 becomes 1024 and 3 becomes 2. A side of 1
            // would become 0, and createScaledBitmap would then throw.
            if (finalWidth % 2 != 0) { finalWidth -= 1; }
            if (finalHeight % 2 != 0) { finalHeight -= 1; }
        }

        // Scale the texture size if we need to
        if ((finalWidth != bitmapWidth) || (finalHeight != bitmapHeight)) {
            SysLog.writeV("  - scaling image to " + finalWidth + " x " + finalHeight + " "
                    + "(original " + bitmapWidth + " x " + bitmapHeight + ")");
            Bitmap oldBitmap = bitmap;
            bitmap = Bitmap.createScaledBitmap(bitmap, finalWidth, finalHeight, true);
            // The input bitmap is recycled when a new one is made; callers must use only the
            // return value.
            oldBitmap.recycle();
        }
        else {
            SysLog.writeV("  - loading image at " + finalWidth + " x " + finalHeight);
        }

        return bitmap;
    }

    /**
     * Returns true if the texture is already loaded, exists as a drawable, raw or "_etc1" raw resource, or
     * exists as a file on disk or in internal storage, false otherwise.
     */
    public boolean fileExistsOrIsLoaded(String path) {

        boolean fileExists = false;

        // A null path never exists
        if (path != null) {
            // Check loaded files (using the given string)
            try {
                TextureInfo info = this.texIDs.get(path);
                if (info != null) {
                    fileExists = true;
                }
            } catch (Exception e) {
                // Nothing, we'll just look elsewhere
            }

            // Not loaded, maybe it exists locally or as a resource
            if (fileExists == false) {
                // Check resources (using the given string)
                int textureID = AppContext.getResourceID(path, "drawable");
                if (textureID != 0) {
                    fileExists = true;
                }
                else {
                    int tgaID = AppContext.getResourceID(path, "raw");
                    if (tgaID != 0) {
                        fileExists = true;
                    }
                    else {
                        // This checks an "_etc1" raw resource, but KTX and "_dds" resources are
                        // not checked, so this can disagree with what loadTextureFromPath can
                        // actually load.
                        int etc1ID = AppContext.getResourceID(path + "_etc1", "raw");
                        if (etc1ID != 0) {
                            fileExists = true;
                        }
                        else {
                            // Check local file
                            File f = new File(path);
                            if (f.exists() == true) {
                                fileExists = true;
                            }
                            else {
                                try {
                                    Context context = AppContext.getContext();
                                    FileInputStream fis = context.openFileInput(path);
                                    fis.close();
                                    fileExists = true;
                                } catch (Exception e) {
                                    // Nothing
                                }
                            }
                        }
                    }
                }
            }
        }

        return fileExists;
    }

    /**
     * Attempts to load a bitmap from an ambiguous file type from the given path (such as a JPG). This will
     * scale down the bitmap to fit in the maximum texture size. Note that this defaults to a maximum byte
     * size of 1 MB. Note that you must recycle the bitmap when you are done with it.
     */
    public static Bitmap getSizedArbitraryBitmap(String path) {
        return TextureManager.getSizedArbitraryBitmap(path, MAX_TEXTURE_SIZE_BYTES);
    }

    /**
     * Attempts to load a bitmap from an ambiguous file type from the given path (such as a JPG). This will
     * scale down the bitmap to fit in the maximum texture size and apply its EXIF orientation. Note that you
     * must recycle the bitmap when you are done with it.
     * @param path The path to load.
     * @param customMaxTextureSizeBytes The maximum number of pixels for the texture to be generated.
     */
    public static Bitmap getSizedArbitraryBitmap(String path, int customMaxTextureSizeBytes) {
        String outString = "  - ";

        // Attempt to read the bitmap's size
        BitmapFactory.Options options;
        options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        Bitmap bitmap;
        // A failed bounds decode leaves the width and height at -1, which also means no image.
        if ((options.outWidth <= 0) || (options.outHeight <= 0)) {
            // Image does not exist
            bitmap = null;
        }
        else {
            // Scale down to conform to texture's size limit
            int maxTextureDimension;
            if (GL20.isEnumerated()) {
                maxTextureDimension = GL20.getTextureDimensionMax();
            }
            else {
                maxTextureDimension = MAX_TEXTURE_DIMENSION_DEFAULT;
            }
            int divisor = 1;
            if (options.outWidth > options.outHeight) {
                // This divisor stays a power of two, which inSampleSize honours exactly. For
                // example, a 5000-pixel width with a 1024 limit gives a divisor of 8, so the
                // decode is 625 pixels wide.
                while (options.outWidth / divisor > maxTextureDimension) {
                    divisor = divisor * 2;
                }
            }
            else {
                while (options.outHeight / divisor > maxTextureDimension) {
                    divisor = divisor * 2;
                }
            }
            if (divisor > 1) {
                outString += "Reduced for glMaxTextureSize: " + divisor + " - ";
            }

            // Scale down even further so it conforms to the size limit
            int oldDivisor = divisor;
            // Pixels are counted, not bytes, despite the name. The divisor then grows by 1, and
            // the decoder may round a non-power-of-two inSampleSize down, so the decoded image can
            // exceed the limit.
            while ((options.outHeight/divisor) * (options.outWidth/divisor) > customMaxTextureSizeBytes) {
                divisor = divisor + 1;  // scale down
            }
            if (divisor != oldDivisor) {
                outString += "Reduced for overall size: " + divisor + " - ";
            }

            options.inJustDecodeBounds = false;
            options.inSampleSize = divisor;

            // Decode the image
            bitmap = BitmapFactory.decodeFile(path, options);

            // Handle image rotation
            Matrix matrix = new Matrix();
            int orientation;
            try {
                ExifInterface ei = new ExifInterface(path);
                orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            }
            catch (Exception e) {
                outString += "No EXIF data";
                orientation = ExifInterface.ORIENTATION_NORMAL;
            }
            switch (orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.postScale(-1, 1);
                    outString += "EXIF orientation: FLIP_HORIZONTAL";
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    outString += "EXIF orientation: ROTATE_180";
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.postScale(1, -1);
                    outString += "EXIF orientation: FLIP_VERTICAL";
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    outString += "EXIF orientation: ROTATE_90";
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    outString += "EXIF orientation: ROTATE_270";
                    break;
                default:
                    outString += "EXIF orientation: " + orientation;
                    break;
            }

            SysLog.writeV(outString);

            // Rotate the bitmap
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        return bitmap;
    }

    /**
     * Attempts to load a bitmap from an ambiguous file type from the given URI (such as a JPG). This will
     * scale down the bitmap to fit in the maximum texture size. This defaults to a maximum byte size of 1 MB.
     * Note that you must recycle the bitmap when you are done with it.
     */
    public static Bitmap getSizedArbitraryBitmapFromUri(Uri uri) throws MalformedURLException, IOException {
        return TextureManager.getSizedArbitraryBitmapFromUri(uri, MAX_TEXTURE_SIZE_BYTES);
    }

    /**
     * Attempts to load a bitmap from an ambiguous file type from the given URI (such as a JPG). This will
     * scale down the bitmap to fit in the maximum texture size. Note that you must recycle the bitmap when
     * you are done with it.
     * @param uri The URI to load.
     * @param customMaxTextureSizeBytes The maximum number of pixels for the texture to be generated.
     */
    public static Bitmap getSizedArbitraryBitmapFromUri(Uri uri, int customMaxTextureSizeBytes) throws MalformedURLException, IOException {
        String outString = "  - ";

        // Attempt to read the bitmap's size
        BitmapFactory.Options options;
        options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A second stream is opened for the real decode because the bounds pass consumes the
        // first. The URI is opened through java.net.URL, so only URL schemes such as http or file
        // work.
        InputStream inputStream = new URL(uri.toString()).openStream();
        BitmapFactory.decodeStream(inputStream, null, options);

        Bitmap bitmap;
        if ((options.outWidth == 0) || (options.outHeight == 0)) {
            // Image does not exist
            bitmap = null;
        }
        else {
            // Scale down to conform to texture's size limit
            int maxTextureDimension;
            if (GL20.isEnumerated()) {
                maxTextureDimension = GL20.getTextureDimensionMax();
            }
            else {
                maxTextureDimension = MAX_TEXTURE_DIMENSION_DEFAULT;
            }
            int divisor = 1;
            if (options.outWidth > options.outHeight) {
                while (options.outWidth / divisor > maxTextureDimension) {
                    divisor = divisor * 2;
                }
            }
            else {
                while (options.outHeight / divisor > maxTextureDimension) {
                    divisor = divisor * 2;
                }
            }
            if (divisor > 1) {
                outString += "Reduced for glMaxTextureSize: " + divisor + " - ";
            }

            // Scale down even further so it conforms to the size limit
            int oldDivisor = divisor;
            while ((options.outHeight/divisor) * (options.outWidth/divisor) > customMaxTextureSizeBytes) {
                divisor = divisor + 1;  // scale down
            }
            if (divisor != oldDivisor) {
                outString += "Reduced for overall size: " + divisor + " - ";
            }

            options.inJustDecodeBounds = false;
            options.inSampleSize = divisor;

            // Decode the image from a freshly opened stream
            inputStream.close();
            inputStream = (new URL(uri.toString())).openStream();
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            // The matrix stays identity, so this path applies no EXIF orientation; createBitmap
            // only copies.
            Matrix matrix = new Matrix();
            inputStream.close();

            SysLog.writeV(outString);

            // Copy the bitmap
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        return bitmap;
    }

    /**
     * Attempts to load a bitmap from an ambiguous file type from the given content URI (such as a JPG). This
     * will scale down the bitmap to fit in the maximum texture size. This defaults to a maximum byte size of
     * 1 MB. Note that you must recycle the bitmap when you are done with it.
     */
    public static Bitmap getSizedArbitraryBitmapFromContent(Context context, Uri uri) throws FileNotFoundException, IOException {
        return TextureManager.getSizedArbitraryBitmapFromContent(context, uri, MAX_TEXTURE_SIZE_BYTES);
    }

    /**
     * Attempts to load a bitmap from an ambiguous file type from the given content URI (such as a JPG). This
     * will scale down the bitmap to fit in the maximum texture size. Note that you must recycle the bitmap
     * when you are done with it.
     * @param uri The content URI to load.
     * @param customMaxTextureSizeBytes The maximum number of pixels for the texture to be generated.
     */
    public static Bitmap getSizedArbitraryBitmapFromContent(Context context, Uri uri, int customMaxTextureSizeBytes) throws FileNotFoundException, IOException {
        String outString = "  - ";

        // Attempt to read the bitmap's size
        BitmapFactory.Options options;
        options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A null descriptor from the resolver means nothing could be opened, and null is returned
        // early. The descriptor is reopened below because the bounds decode has already read it.
        AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
        if (fd == null) {
            return null;
        }
        BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);

        Bitmap bitmap;
        if ((options.outWidth == 0) || (options.outHeight == 0)) {
            // Image does not exist
            bitmap = null;
        }
        else {
            // Scale down to conform to texture's size limit
            int maxTextureDimension;
            if (GL20.isEnumerated()) {
                maxTextureDimension = GL20.getTextureDimensionMax();
            }
            else {
                maxTextureDimension = MAX_TEXTURE_DIMENSION_DEFAULT;
            }
            int divisor = 1;
            if (options.outWidth > options.outHeight) {
                while (options.outWidth / divisor > maxTextureDimension) {
                    divisor = divisor * 2;
                }
            }
            else {
                while (options.outHeight / divisor > maxTextureDimension) {
                    divisor = divisor * 2;
                }
            }
            if (divisor > 1) {
                outString += "Reduced for glMaxTextureSize: " + divisor + " - ";
            }

            // Scale down even further so it conforms to the size limit
            int oldDivisor = divisor;
            while ((options.outHeight/divisor) * (options.outWidth/divisor) > customMaxTextureSizeBytes) {
                divisor = divisor + 1;  // scale down
            }
            if (divisor != oldDivisor) {
                outString += "Reduced for overall size: " + divisor + " - ";
            }

            options.inJustDecodeBounds = false;
            options.inSampleSize = divisor;

            // Decode the image from a freshly opened descriptor
            fd.close();
            fd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
            if (fd == null) {
                return null;
            }
            bitmap = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
            Matrix matrix = new Matrix();
            fd.close();

            SysLog.writeV(outString);

            // Copy the bitmap
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        return bitmap;
    }

    /**
     * Tries to load a cached image from internal storage. Returns the image as a Bitmap if it had yet been
     * cached, or null otherwise.
     * @param path The exact name of the cached image file.
     * @param dimensions An array for this method to store the newly loaded image's width and height in.
     * @param originalDimensions An array for this method to store the newly loaded image's original width
     * and height in.
     * @param forceToTwo whether the returned bitmap should have dimensions that are a power of two.
     * @return The cached bitmap, or null if it was not found or could not be loaded. You must call recycle()
     * on this bitmap when you are done with it.
     */
    public static Bitmap loadCachedImage(String path, int[] dimensions, int[] originalDimensions, boolean forceToTwo) {
        return TextureManager.loadCachedImage(AppContext.getContext(), path, dimensions, originalDimensions, forceToTwo);
    }

    /**
     * Tries to load a cached image from internal storage. Returns the image as a Bitmap if it had yet been
     * cached, or null otherwise.
     * @param path The exact name of the cached image file.
     * @param dimensions An array for this method to store the newly loaded image's width and height in.
     * @param originalDimensions An array for this method to store the newly loaded image's original width
     * and height in.
     * @param forceToTwo whether the returned bitmap should have dimensions that are a power of two.
     * @return The cached bitmap, or null if it was not found or could not be loaded. You must call recycle()
     * on this bitmap when you are done with it.
     */
    public static Bitmap loadCachedImage(Context context, String path, int[] dimensions, int[] originalDimensions, boolean forceToTwo) {
        Bitmap bitmap = null;

        // Load image from disk and also load the cached image's size (they should always be together)
        Bitmap tempMap;
        try {
            // A missing cache file throws, which the outer catch turns into a null return.
            FileInputStream fis = context.openFileInput(path);
            tempMap = BitmapFactory.decodeStream(fis, null, null);
            fis.close();
            try {
                FileInputStream fis2 = context.openFileInput(path + SIZE_FILE_SUFFIX);
                DataInputStream dis = new DataInputStream(fis2);
                // Reads the original size written before the cached image was resized, so
                // originalDimensions reflect the source image rather than the cached file.
                originalDimensions[0] = dis.readInt();
                originalDimensions[1] = dis.readInt();
                dis.close();
            }

            // Cached size file does not exist, load image's size some other way
            catch (Exception ex) {
                originalDimensions[0] = tempMap.getWidth();
                originalDimensions[1] = tempMap.getHeight();
            }
        }
        catch (Exception ex) {
            return bitmap;
        }

        // Ensure that the original image's size is within the device's texture size limit
        tempMap = TextureManager.forceToSanity(tempMap, forceToTwo);

        // Grab the resized texture dimensions
        dimensions[0] = tempMap.getWidth();
        dimensions[1] = tempMap.getHeight();
        bitmap = tempMap;

        return bitmap;
    }

    /**
     * Deletes the cached image and the extra cached data associated with it.
     * @param path The exact name of the cached image file.
     */
    public static void deleteCachedImage(String path) {
        TextureManager.deleteCachedImage(AppContext.getContext(), path);
    }

    /**
     * Deletes the cached image and the extra cached data associated with it.
     * @param path The exact name of the cached image file.
     */
    public static void deleteCachedImage(Context context, String path) {
        // Both files are deleted independently, so a missing size file does not stop the image
        // from being deleted.
        try { context.deleteFile(path); }
        catch (Exception e) { /* Nothing */ }
        try { context.deleteFile(path + SIZE_FILE_SUFFIX); }
        catch (Exception e) { /* Nothing */ }
    }

    /**
     * Loads the given image file using the engine's optimal sizing and copies it to the cache. The engine
     * then stores the image's original dimensions and ratio under the same cached name with the "_size"
     * suffix. Uses the default maximum texture byte size of 1 MB and "forcePowerOfTwo" as true.
     * @param cachePath The path where the image is stored, for copying into the cache.
     * @param cachedName The exact name used to later reference the cached image.
     */
    public static boolean copyImageToCache(Context context, String cachePath, String cachedName) {
        return TextureManager.copyImageToCache(context, cachePath, cachedName, TextureManager.MAX_TEXTURE_SIZE_BYTES, true);
    }

    /**
     * Loads the given image file using the engine's optimal sizing and copies it to the cache. The engine
     * then stores the image's original dimensions and ratio under the same cached name with the "_size"
     * suffix.
     * @param cachePath The path where the image is stored, for copying into the cache.
     * @param cachedName The exact name used to later reference the cached image.
     * @param customMaxTextureSizeBytes the maximum texture size in pixels.
     * @param forcePowerOfTwo whether the texture's width and height must be rescaled in order to force them
     * to be equal to some power of two.
     */
    public static boolean copyImageToCache(Context context, String cachePath, String cachedName, int customMaxTextureSizeBytes, boolean forcePowerOfTwo) {
        SysLog.writeD("copyImageToCache: " + cachePath + " --> " + cachedName);

        // Load optimized bitmap
        Bitmap bitmap = TextureManager.getSizedArbitraryBitmap(cachePath, customMaxTextureSizeBytes);

        // Save the file out to disk as a jpeg
        return TextureManager.copyBitmapToCache(context, bitmap, cachedName, forcePowerOfTwo);
    }

    /**
     * Loads the given image URI using the engine's optimal sizing and copies it to the cache. The engine
     * then stores the image's original dimensions and ratio under the same cached name with the "_size"
     * suffix. Uses the default maximum texture byte size and "forcePowerOfTwo" as true.
     * @param uri The URI that points to the stored image, for copying into the cache.
     * @param cachedName The exact name used to later reference the cached image.
     */
    public static boolean copyImageUriToCache(Context context, Uri uri, String cachedName) {
        return TextureManager.copyImageUriToCache(context, uri, cachedName, TextureManager.MAX_TEXTURE_SIZE_BYTES, true);
    }

    /**
     * Loads the given image URI using the engine's optimal sizing and copies it to the cache. The engine
     * then stores the image's original dimensions and ratio under the same cached name with the "_size"
     * suffix.
     * @param uri The URI that points to the stored image, for copying into the cache.
     * @param cachedName The exact name used to later reference the cached image.
     * @param customMaxTextureSizeBytes the maximum texture size in pixels.
     * @param forcePowerOfTwo whether the texture's width and height must be rescaled in order to force them
     * to be equal to some power of two.
     */
    public static boolean copyImageUriToCache(Context context, Uri uri, String cachedName, int customMaxTextureSizeBytes, boolean forcePowerOfTwo) {
        boolean result = false;

        if (uri != null) {
            SysLog.writeD("copyImageUriToCache: " + uri.toString() + " --> " + cachedName);

            // Load optimized bitmap
            Bitmap bitmap;
            try {
                bitmap = TextureManager.getSizedArbitraryBitmapFromUri(uri, customMaxTextureSizeBytes);
            } catch (Exception e) {
                e.printStackTrace();
                return result;
            }

            // This is the final save
            result = TextureManager.copyBitmapToCache(context, bitmap, cachedName, forcePowerOfTwo);
        }

        return result;
    }

    /**
     * Loads the given content URI using the engine's optimal sizing and copies it to the cache. The engine
     * then stores the image's original dimensions and ratio under the same cached name with the "_size"
     * suffix. Uses the default maximum texture byte size and "forcePowerOfTwo" as true.
     * @param uri The stored image's content URI, for copying into the cache.
     * @param cachedName The exact name used to later reference the cached image.
     */
    public static boolean copyImageContentToCache(Context context, Uri uri, String cachedName) {
        return TextureManager.copyImageContentToCache(context, uri, cachedName, TextureManager.MAX_TEXTURE_SIZE_BYTES, true);
    }

    /**
     * Loads the given content URI using the engine's optimal sizing and copies it to the cache. The engine
     * then stores the image's original dimensions and ratio under the same cached name with the "_size"
     * suffix.
     * @param uri The stored image's content URI, for copying into the cache.
     * @param cachedName The exact name used to later reference the cached image.
     * @param customMaxTextureSizeBytes the maximum texture size in pixels.
     * @param forcePowerOfTwo whether the texture's width and height must be rescaled in order to force them
     * to be equal to some power of two.
     */
    public static boolean copyImageContentToCache(Context context, Uri uri, String cachedName, int customMaxTextureSizeBytes, boolean forcePowerOfTwo) {
        boolean result = false;

        if (uri != null) {
            SysLog.writeD("copyImageContentToCache: " + uri.toString() + " --> " + cachedName);

            // Load optimized bitmap
            Bitmap bitmap;
            try {
                bitmap = TextureManager.getSizedArbitraryBitmapFromContent(context, uri, customMaxTextureSizeBytes);
            }
            catch (Exception e) {
                e.printStackTrace();
                return result;
            }

            // This is the final save
            result = TextureManager.copyBitmapToCache(context, bitmap, cachedName, forcePowerOfTwo);
        }

        return result;
    }

    /**
     * Copies the given bitmap to the cache. The engine then stores the image's original dimensions and
     * ratio under the same cached name with the "_size" suffix.
     * @param bitmap The bitmap image to copy. This method will recycle the given bitmap when it executes.
     * @param cachedName The exact name used to later reference the cached image.
     */
    public static boolean copyBitmapToCache(Context context, Bitmap bitmap, String cachedName) {
        return TextureManager.copyBitmapToCache(context, bitmap, cachedName, true);
    }

    /**
     * Copies the given bitmap to the cache. The engine then stores the image's original dimensions and
     * ratio under the same cached name with the "_size" suffix.
     * @param bitmap The bitmap image to copy. This method will recycle the given bitmap when it executes.
     * @param cachedName The exact name used to later reference the cached image.
     * @param forcePowerOfTwo whether the texture's width and height must be rescaled in order to force them
     * to be equal to some power of two.
     */
    public static boolean copyBitmapToCache(Context context, Bitmap bitmap, String cachedName, boolean forcePowerOfTwo) {
        boolean result = false;

        SysLog.writeD("copyBitmapToCache: " + "bitmap --> " + cachedName);

        if (bitmap == null) {
            SysLog.writeD("  - bitmap was null!");
        }
        else {
            // Save the original size and ratio
            int originalWidth = bitmap.getWidth();
            int originalHeight = bitmap.getHeight();
            // The ratio is taken after getSizedArbitraryBitmap has scaled and rotated the image,
            // so the "original" here is the post-decode size, not the source file's size.
            float ratio = (float)originalWidth / originalHeight;

            // Resize the bitmap if it's not a power of two
            if (TextureManager.bitmapIsPowerOfTwo(bitmap) == false) {
                bitmap = TextureManager.forceToSanity(bitmap, forcePowerOfTwo);
            }

            // Try to save the image to disk
            try {
                // Save the bitmap to a file
                FileOutputStream fos = context.openFileOutput(cachedName, Context.MODE_PRIVATE);
                // JPEG drops any alpha, so cached images come back opaque.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                fos.close();
                SysLog.writeD("  - bitmap copied");

                // Save the texture size (DataOutputStream writes the primitive ints and float)
                fos = context.openFileOutput(cachedName + SIZE_FILE_SUFFIX, Context.MODE_PRIVATE);
                DataOutputStream dos = new DataOutputStream(fos);
                dos.writeInt(originalWidth);
                dos.writeInt(originalHeight);
                dos.writeFloat(ratio);
                dos.close();
                SysLog.writeD("  - bitmap size cached");

                // Report success
                SysLog.writeD("  - success!");
                result = true;
            }
            catch (Exception e) {
                e.printStackTrace();
                SysLog.writeD("  - ERROR: Failed to copy image!");
            }
            // The bitmap is recycled whether or not the save succeeded, so callers must not use it
            // afterwards.
            bitmap.recycle();
        }

        return result;
    }

    /**
     * Contains a texture's id, type, and dimensions.
     */
    public static final class TextureInfo {
        /** The integer ID of the OpenGL texture. */
        public final int glID;

        /** The OpenGL texture type, such as GLES20.GL_TEXTURE_2D */
        public final int glType;

        /** The image's width */
        public final int width;
        /** The image's height */
        public final int height;
        /** The image's original width */
        public final int originalWidth;
        /** The image's original height */
        public final int originalHeight;

        /** True if this is an error texture, false otherwise. When false, the texture was correctly loaded. */
        public final boolean errorDuringLoad;

        public TextureInfo(int id, int glTextureType, int width, int height, int originalWidth, int originalHeight, boolean error) {
            this.glID = id;
            this.glType = glTextureType;
            this.width = width;
            this.height = height;
            this.originalWidth = originalWidth;
            this.originalHeight = originalHeight;
            this.errorDuringLoad = error;
        }

        /** Returns the loaded texture's width divided by its height. */
        public float getRatio() {
            // A height of 0 gives infinity or NaN rather than an exception, since this is float
            // division.
            return (float)width / height;
        }

        /** Returns the loaded texture's original width divided by its original height. */
        public float getOriginalRatio() {
            // The original dimensions can be 0 on some error paths, so this can return NaN or
            // infinity.
            return (float)originalWidth / originalHeight;
        }

    }

}
