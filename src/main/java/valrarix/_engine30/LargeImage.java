package valrarix._engine30;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.opengl.ETC1Util;
import android.opengl.GLES20;
import android.os.Build;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * A utility class for dealing with large images that are larger than the maximum
 * size that OpenGL can handle (often 1024). Split the image up into a grid, and
 * flags a binding for a specific grid cell. Also provides methods to retrieve
 * the image grid size and allow retrieval of the data from any supported source
 * (Uri, content, and file path).
 */
@SuppressLint("NewApi")
public class LargeImage {

    private static final int MAX_TEXTURE_DIMENSION = 1024;

    private static final String CONFIG_FILE_FORMAT = "largeimage_%s_config";
    private static final String IMAGE_CONFIG_FILE_FORMAT = "largeimage_%s_%d_%d_config";
    private static final String IMAGE_FILE_FORMAT = "largeimage_%s_%d_%d";

    private final String name;
    private LargeImage.DataAccess dataAccess = null;

    private int width = 0;
    private int height = 0;
    private int imageRowDimension = 1;
    private int imageColumnDimension = 1;

    private LargeImagePartInfo[][] infos = null;
    private int maxRows = 0;
    private int maxColumns = 0;
    private int fixedRows = 0;
    private int fixedColumns = 0;

    /**
     * Constructor.
     *
     * @param name the name for the large image, used to cache the image
     */
    public LargeImage(String name) {
        this.name = name;
        if (Build.VERSION.SDK_INT < 10) {
            throw new RuntimeException("LargeImage requires SDK 10 or better!");
        }

        this.loadFromCache();
    }

    /**
     * Gets the name of the large image.
     *
     * @return the name of the large image
     */
    public String getName() {
        return this.name;
    }

    /**
     * Gets the width of the large image.
     *
     * @return the width of the large image
     */
    public int getWidth() {
        return width;
    }

    /**
     * Gets the height of the large image.
     *
     * @return the height of the large image
     */
    public int getHeight() {
        return height;
    }

    /**
     * Gets the number of rows the image was broken up into.
     *
     * @return the number of rows the image was broken up into
     */
    public int getImageRowDimension() {
        return imageRowDimension;
    }

    /**
     * Gets the number of columns the image was broken up into.
     *
     * @return the number of columns the image was broken up into
     */
    public int getImageColumnDimension() {
        return imageColumnDimension;
    }

    /**
     * Sets the maximum number of rows and columns, automatically determined.
     *
     * @param rows the maximum number of rows, automatically determined
     * @param cols the maximum number of columns, automatically determined
     */
    public void setMaxDimensions(int rows, int cols) {
        this.maxRows = rows;
        this.maxColumns = cols;
    }

    /**
     * Sets the number of rows and columns, overriding to an exact value. This
     * can be used to generate a smaller resolution image (eg: set rows and
     * columns to 3 instead of the automatically determined 4), but be aware
     * that if the rows and columns are set too low the device may not be able
     * to load the texture properly (eg: if the image is larger than 1024 across
     * and the device only supports 1024 textures, setting just 1 row and column
     * will cause the image to fail to load).
     *
     * @param rows the number of rows
     * @param cols the number of columns
     */
    public void setFixedDimensions(int rows, int cols) {
        this.fixedRows = rows;
        this.fixedColumns = cols;
    }

    /**
     * Sets a data source based on a content URI.
     *
     * @param context the context to use
     * @param uri the content URI to use
     */
    public void setContentDataSource(Context context, Uri uri) {
        this.initDataSource(new LargeImage.ContentAccess(context, uri));
    }

    /**
     * Sets a data source based on a generic URI.
     *
     * @param uri the generic URI to use
     */
    public void setUriDataSource(Uri uri) {
        this.initDataSource(new LargeImage.UriAccess(uri));
    }

    /**
     * Sets a data source based on a file path.
     *
     * @param path the path to the image to load
     */
    public void setPathDataSource(String path) {
        this.initDataSource(new LargeImage.PathAccess(path));
    }

    /**
     * Binds the specified image at the specified grid cells. Note that because
     * textures can only be three channel, the alpha channel will always be set
     * to 1.0 (opaque). Row and col values start at zero. If the large image is
     * held in a single row or column, you can use either 0 or (image dimensions
     * - 1).
     *
     * @param texManager the texture manager
     * @param row the row to bind (zero-based)
     * @param col the column to bind (zero-based)
     */
    public void bind(TextureManager texManager, int row, int col) {
        if (row >= 0 && row <= this.imageRowDimension - 1 && col >= 0 && col <= this.imageColumnDimension - 1) {
            this.load(texManager, row, col);
            TextureManager.TextureInfo info = texManager.getTextureInfo(String.format(Locale.US, LargeImage.IMAGE_FILE_FORMAT, this.name, row, col));
            GL20.gl.glBindTexture(info.glType, info.glID);
        }
    }

    /**
     * Gets information about the loaded texture at the specified row and column.
     * The texture will be loaded first, if it hasn't been loaded yet. Row and
     * col values start at zero. If the large image is held in a single row or
     * column, you can use either 0 or (image dimensions - 1).
     *
     * @param texManager the texture manager to use
     * @param row the row to get the texture info for
     * @param col the column to get the texture info for
     * @return the texture info at the specified row and column after loading
     */
    public TextureManager.TextureInfo getTextureInfo(TextureManager texManager, int row, int col) {
        TextureManager.TextureInfo retVal = null;
        if (row >= 0 && row <= this.imageRowDimension - 1 && col >= 0 && col <= this.imageColumnDimension - 1) {
            this.load(texManager, row, col);
            retVal = texManager.getTextureInfo(String.format(Locale.US, LargeImage.IMAGE_FILE_FORMAT, this.name, row, col));
        }

        return retVal;
    }

    /**
     * Forces caching of the image.
     */
    public void cacheImage() {
        this.cacheImage(null);
    }

    /**
     * Forces caching of the image.
     * 
     * @param listener the optional listener to notify of cache progress updates
     * @return true if the cache succeeded, false if not
     */
    public boolean cacheImage(LargeImage.OnCacheProgressUpdatedListener listener) {
        boolean retVal = false;

        if (listener != null) {
            listener.onCacheProgressUpdated(0.0f);
        }

        if (this.dataAccess != null) {

            boolean failed = false;
            int x = 0;
            // One spot is added beyond the grid cells so per-part progress never reaches 1.0
            // before the config file is written; with a 2x2 grid there are 5 spots and the last
            // part finishes at 0.8.
            float totalSpots = (imageColumnDimension * imageRowDimension) + 1.0f;
            for (int col = 0; col < imageColumnDimension; col++) {
                // Ceiling division so the parts cover the whole width; for width 2500 in 3 columns
                // each part is 834 wide and the last is trimmed to 832.
                int partWidth = (int) Math.ceil((float) this.width / this.imageColumnDimension);
                int y = 0;
                for (int row = 0; row < this.imageRowDimension; row++) {
                    // Figure out our part height and width (may need to be
                    // scaled down if it's at the right or bottom edges of the
                    // full resolution image)
                    int partHeight = (int) Math.ceil((float) this.height / this.imageRowDimension);

                    // Scale down the part if needed
                    if (partWidth > this.width - x) {
                        partWidth = this.width - x;
                    }
                    if (partHeight > this.height - y) {
                        partHeight = this.height - y;
                    }

                    // Save the region
                    failed = !this.saveRegion(row, col, partWidth, partHeight, x, y, listener, (this.imageRowDimension * col + row) / totalSpots, 1 / totalSpots);

                    // Adjust our y offset to indicate the spot in the image we
                    // are from the top (0) to the bottom (height)
                    y += partHeight;

                    // Update progress
                    if (listener != null) {
                        listener.onCacheProgressUpdated((this.imageRowDimension * col + row + 1) / totalSpots);
                    }

                    // Bail on this column if we couldn't save this region
                    if (failed) {
                        break;
                    }
                }

                x += partWidth;
                if (failed) {
                    break;
                }
            }

            // Make sure there were no problems saving the files
            if (!failed) {
                FileOutputStream fos = null;
                DataOutputStream dos = null;
                try {
                    fos = AppContext.getContext().openFileOutput(String.format(Locale.US, CONFIG_FILE_FORMAT, this.name), Context.MODE_PRIVATE);
                    dos = new DataOutputStream(fos);

                    // Field order here must match the reads in loadFromCache: width, height, rows,
                    // columns.
                    dos.writeInt(this.width);
                    dos.writeInt(this.height);
                    dos.writeInt(this.imageRowDimension);
                    dos.writeInt(this.imageColumnDimension);

                    retVal = true;
                } catch (Exception e) {
                } finally {
                    // Close the data output stream
                    if (dos != null) {
                        try {
                            dos.close();
                        } catch (Exception e) {
                        }
                    } else if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }

        }

        if (listener != null) {
            listener.onCacheProgressUpdated(1.0f);
        }

        return retVal;
    }

    /**
     * Loads all the images as textures, without clamping.
     *
     * @param texManager the texture manager to use
     */
    public void load(TextureManager texManager) {
        this.load(texManager, false);
    }

    /**
     * Loads all the images as textures, with or without clamping.
     *
     * @param texManager the texture manager to use
     * @param clamp true to clamp the textures, false to leave them wrapped
     */
    public void load(TextureManager texManager, boolean clamp) {
        for (int row = 0; row < this.imageRowDimension; row++) {
            for (int col = 0; col < this.imageColumnDimension; col++) {
                this.load(texManager, row, col, clamp);
            }
        }
    }

    /**
     * Loads the specified image as a texture, without clamping. Row and col
     * values start at zero. If the large image is held in a single row or
     * column, you can use either 0 or (image dimensions - 1).
     *
     * @param texManager the texture manager to use
     * @param row the image row to load
     * @param col the image column to load
     */
    public void load(TextureManager texManager, int row, int col) {
        this.load(texManager, row, col, false);
    }

    /**
     * Loads the specified image as a texture, with or without clamping. The
     * texture won't actually be loaded if it's already loaded - this is meant
     * to be a helper function. Row and col values start at zero. If the large
     * image is held in a single row or column, you can use either 0 or (image
     * dimensions - 1).
     *
     * @param texManager the texture manager to use
     * @param row the image row to load
     * @param col the image column to load
     * @param clamp true to clamp the textures, false to leave them wrapped
     */
    public void load(TextureManager texManager, int row, int col, boolean clamp) {
        // The infos array is indexed [col][row], the reverse of the argument order; it is sized
        // from the current grid the first time any part loads, so it must not outlive a change to
        // the grid dimensions.
        if (this.infos == null || this.infos[col][row] == null) {
            if (this.infos == null) {
                this.infos = new LargeImagePartInfo[this.imageColumnDimension][this.imageRowDimension];
            }
            this.infos[col][row] = new LargeImagePartInfo();
            this.infos[col][row].loaderETC1 = new TextureLoaderLargeImageETC1(this.name, row, col);
        }

        if (!this.infos[col][row].loaded) {
            texManager.loadTextureFromETC1Texture(String.format(Locale.US, IMAGE_FILE_FORMAT, this.name, row, col), clamp, this.infos[col][row].loaderETC1);
            this.infos[col][row].loaded = true;
        }
    }

    /**
     * Unloads all the images from the texture manager.
     *
     * @param texManager the texture manager to use
     */
    public void unload(TextureManager texManager) {
        for (int row = 0; row < this.imageRowDimension; row++) {
            for (int col = 0; col < this.imageColumnDimension; col++) {
                texManager.unload(String.format(Locale.US, LargeImage.IMAGE_FILE_FORMAT, this.name, row, col));
                if (this.infos != null && this.infos[col][row] != null) {
                    this.infos[col][row].loaded = false;
                }
            }
        }
    }

    /**
     * Removes all cached images.
     */
    public void deleteCache() {
        AppContext.getContext().deleteFile(String.format(Locale.US, LargeImage.CONFIG_FILE_FORMAT, this.name));
        for (int row = 0; row < this.imageRowDimension; row++) {
            for (int col = 0; col < this.imageColumnDimension; col++) {
                this.deleteCachedImage(row, col);
            }
        }
    }

    /**
     * Gets the maximum texture dimension for this large image. The default
     * version returns 1024.
     *
     * @return the maximum texture dimension for this large image
     */
    protected int getMaxTextureDimension() {
        return LargeImage.MAX_TEXTURE_DIMENSION;
    }

    /**
     * Initializes this large image with a data source.
     *
     * @param source the data source
     */
    protected final void initDataSource(LargeImage.DataAccess source) {
        this.dataAccess = source;
        if (this.dataAccess != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (this.dataAccess.getDimensions(options)) {
                this.width = options.outWidth;
                this.height = options.outHeight;

                if (this.fixedRows <= 0) {
                    // Figure out our maximum dimension
                    this.imageRowDimension = 1;
                    // Integer division: a 2500 pixel tall image gives 2500/2 = 1250 > 1024, then
                    // 2500/3 = 833, so three rows are used.
                    while ((this.height / this.imageRowDimension) > this.getMaxTextureDimension()) {
                        this.imageRowDimension++;
                        // Past maxRows the count steps back one, and the remaining parts may stay
                        // larger than the maximum texture dimension.
                        if (this.maxRows > 0 && this.imageRowDimension > this.maxRows) {
                            this.imageRowDimension--;
                            break;
                        }
                    }
                } else {
                    this.imageRowDimension = this.fixedRows;
                }

                if (this.fixedColumns <= 0) {
                    // Figure out our maximum dimension
                    this.imageColumnDimension = 1;
                    while ((this.width / this.imageColumnDimension) > this.getMaxTextureDimension()) {
                        this.imageColumnDimension++;
                        // Same cap as for rows: with maxColumns 4 the column count stops at 4 even
                        // if each part is still wider than the maximum texture dimension.
                        if (this.maxColumns > 0 && this.imageColumnDimension > this.maxColumns) {
                            this.imageColumnDimension--;
                            break;
                        }
                    }
                } else {
                    this.imageColumnDimension = this.fixedColumns;
                }
            } else {
                this.width = 0;
                this.height = 0;
                this.imageRowDimension = 1;
                this.imageColumnDimension = 1;
            }
        }
    }

    /**
     * Deletes the specified cached image.
     *
     * @param row the image row to delete
     * @param col the image column to delete
     */
    protected void deleteCachedImage(int row, int col) {
        AppContext.getContext().deleteFile(String.format(Locale.US, LargeImage.IMAGE_CONFIG_FILE_FORMAT, this.name, row, col));
        AppContext.getContext().deleteFile(String.format(Locale.US, LargeImage.IMAGE_FILE_FORMAT, this.name, row, col));
    }

    /**
     * Determines the number of rows and columns based on the cached configuration.
     */
    private void loadFromCache() {
        FileInputStream fis = null;
        DataInputStream dis = null;

        try {
            // Any failure, including no cache file or a truncated one, falls back to a 0x0 image
            // in a single part.
            fis = AppContext.getContext().openFileInput(String.format(Locale.US, LargeImage.CONFIG_FILE_FORMAT, this.name));
            dis = new DataInputStream(fis);
            this.width = dis.readInt();
            this.height = dis.readInt();
            this.imageRowDimension = dis.readInt();
            this.imageColumnDimension = dis.readInt();
        } catch (Exception e) {

            // Reset the width and height
            this.width = 0;
            this.height = 0;

            // Fall back to a single part image
            this.imageRowDimension = 1;
            this.imageColumnDimension = 1;
        } finally {
            // Close the data input stream
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception e) {
                }
            } else if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private class LargeImagePartInfo {
        public TextureLoaderLargeImageETC1 loaderETC1 = null;
        public boolean loaded = false;
    }

    /**
     * A listener interface for receiving updates as the large image is cached.
     */
    public interface OnCacheProgressUpdatedListener {

        /**
         * Called whenever the cache progress changes.
         *
         * @param progress value between 0.0 and 1.0 representing the progress of loading
         */
        public void onCacheProgressUpdated(float progress);

    }

    /**
     * Class that handles data access.
     */
    protected abstract class DataAccess {

        /**
         * Gets the dimensions of the backing data.
         *
         * @param options the bitmap factory options with the dimensions set
         * @return true if the dimensions lookup was successful, false if not
         */
        public abstract boolean getDimensions(BitmapFactory.Options options);

        /**
         * Gets the bitmap region for the data.
         *
         * @param rect the region to grab
         * @param options the bitmap factory options
         * @return the bitmap region, or null if it can't be retrieved
         * @throws IOException if there was an I/O error reading the region
         */
        protected abstract Bitmap getBitmapRegion(Rect rect, BitmapFactory.Options options) throws IOException;

        /**
         * Gets a bitmap region that is guaranteed to be power-of-two dimensions.
         *
         * @param regW the width of the region
         * @param regH the height of the region
         * @param regX the region left offset
         * @param regY the region top offset
         * @param listener the optional listener to notify of cache progress
         *            updates (can be null)
         * @param sliceBase the base percentage for this slice, factored into
         *            the progress listener updates
         * @param sliceSize the total percentage for the slice, factored into
         *            the progress listener updates
         * @return the bitmap for the specified region if it could be loaded, or
         *         null if it couldn't be loaded
         * @throws IOException if there was an I/O error reading the region
         */
        public Bitmap getPowerOfTwoBitmapForRegion(int regW, int regH, int regX, int regY, LargeImage.OnCacheProgressUpdatedListener listener, float sliceBase, float sliceSize) throws IOException {
            // Calculate a rectangle for the region we need
            Rect rect = new Rect(regX, regY, regX + regW, regY + regH);

            int reqW = regW;
            int reqH = regH;

            // Figure out how much to subsample
            int inSampleSize = 1;
            // Sample size rises by one each step until both sides fit; a 3000 pixel wide region
            // stops at 3 because 3000/3 = 1000.
            while (reqW / inSampleSize > LargeImage.this.getMaxTextureDimension() || reqH / inSampleSize > LargeImage.this.getMaxTextureDimension()) {
                inSampleSize++;
            }

            // Read the bitmap
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;
            Bitmap b = this.getBitmapRegion(rect, options);

            // If we couldn't read a bitmap, don't do anything
            if (b == null) {
                return null;
            }

            if (listener != null) {
                listener.onCacheProgressUpdated(sliceBase + sliceSize * 0.5f);
            }

            // Get the resultant partial width and height, and make sure the
            // result is a power of two for creating the
            // sliced images
            int reqWidthSlice = 0;
            int reqHeightSlice = 0;
            // The longer side is snapped to a power of two first and the shorter side keeps the
            // same scale before it is snapped too, so the aspect ratio is only approximately kept;
            // a 1000x600 region becomes 1024 wide and 614 scales to 512 high.
            if (b.getWidth() > b.getHeight()) {
                reqWidthSlice = this.closestPowerOfTwo(b.getWidth(), LargeImage.this.getMaxTextureDimension());
                float percentage = (float) reqWidthSlice / b.getWidth();
                reqHeightSlice = this.closestPowerOfTwo((int) (b.getHeight() * percentage), LargeImage.this.getMaxTextureDimension());
            } else {
                reqHeightSlice = this.closestPowerOfTwo(b.getHeight(), LargeImage.this.getMaxTextureDimension());
                float percentage = (float) reqHeightSlice / b.getHeight();
                reqWidthSlice = this.closestPowerOfTwo((int) (b.getWidth() * percentage), LargeImage.this.getMaxTextureDimension());
            }

            // Scale the bitmap to the desired width and height if it isn't
            // already that size
            Bitmap newB = b;
            // The source bitmap is recycled only when a scaled copy replaces it, since otherwise
            // it is the returned bitmap.
            if (reqWidthSlice != b.getWidth() || reqHeightSlice != b.getHeight()) {
                newB = Bitmap.createScaledBitmap(b, reqWidthSlice, reqHeightSlice, true);
                b.recycle();
            }

            return newB;
        }

        /**
         * Finds the closest power of 2 for a value.
         *
         * @param dim the dimension to find the power of 2 for
         * @param max the maximum power of two
         * @return the power of two closest to the value, not greater than the maximum
         */
        protected final int closestPowerOfTwo(int dim, int max) {
            // Starting at zero means a value of 0 stays 0; ties keep the smaller power because the
            // comparison is strict, so 3 gives 2 and 6 gives 4.
            int sz = 0;

            // Candidates are 1, 2, 4 and so on up to max, so the result never exceeds max even for
            // larger inputs; 1500 with max 1024 gives 1024.
            for (int szCur = 1; szCur <= max; szCur *= 2) {
                int deltaCur = dim - szCur;
                int deltaBest = dim - sz;
                if (Math.abs(deltaCur) < Math.abs(deltaBest)) {
                    sz = szCur;
                }
            }

            return sz;
        }

    }

    private class ContentAccess extends LargeImage.DataAccess {

        private final Uri uri;
        private final Context context;

        public ContentAccess(Context context, Uri uri) {
            this.context = context;
            this.uri = uri;
        }

        @Override
        public boolean getDimensions(BitmapFactory.Options options) {
            // The caller's inJustDecodeBounds value is restored afterwards so the same options can
            // be reused for a full decode.
            boolean origBounds = options.inJustDecodeBounds;
            options.inJustDecodeBounds = true;
            AssetFileDescriptor fd = null;

            boolean retVal = false;

            try {
                fd = this.context.getContentResolver().openAssetFileDescriptor(this.uri, "r");
                if (fd != null) {
                    BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
                    retVal = true;
                }
            } catch (FileNotFoundException e) {
            } catch (Exception e) {
            } finally {
                if (fd != null) {
                    try {
                        fd.close();
                    } catch (Exception e) {
                    }
                }
            }

            options.inJustDecodeBounds = origBounds;
            return retVal;
        }

        @Override
        protected Bitmap getBitmapRegion(Rect rect, BitmapFactory.Options options) throws IOException {
            AssetFileDescriptor fd = null;

            Bitmap retVal = null;

            try {
                fd = this.context.getContentResolver().openAssetFileDescriptor(this.uri, "r");
                if (fd != null) {
                    BitmapRegionDecoder brd = BitmapRegionDecoder.newInstance(fd.getFileDescriptor(), true);
                    retVal = brd.decodeRegion(rect, options);
                    brd.recycle();
                }
            } catch (FileNotFoundException e) {
            } finally {
                if (fd != null) {
                    try {
                        fd.close();
                    } catch (Exception e) {
                    }
                }
            }

            return retVal;
        }

    }

    private class UriAccess extends DataAccess {

        private final Uri uri;

        public UriAccess(Uri uri) {
            this.uri = uri;
        }

        @Override
        public boolean getDimensions(BitmapFactory.Options options) {
            boolean origBounds = options.inJustDecodeBounds;
            options.inJustDecodeBounds = true;
            InputStream fis = null;

            boolean retVal = false;

            try {
                fis = new URL(this.uri.toString()).openStream();
                BitmapFactory.decodeStream(fis, null, options);
                retVal = true;
            } catch (Exception e) {
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                    }
                }
            }

            options.inJustDecodeBounds = origBounds;
            return retVal;
        }

        @Override
        protected Bitmap getBitmapRegion(Rect rect, BitmapFactory.Options options) throws IOException {
            InputStream fis = null;

            Bitmap retVal = null;

            try {
                fis = new URL(this.uri.toString()).openStream();
                if (fis != null) {
                    BitmapRegionDecoder brd = BitmapRegionDecoder.newInstance(fis, true);
                    retVal = brd.decodeRegion(rect, options);
                    brd.recycle();
                }
            } catch (MalformedURLException e) {
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                    }
                }
            }

            return retVal;
        }

    }

    private class PathAccess extends LargeImage.DataAccess {

        private final String path;

        public PathAccess(String path) {
            this.path = path;
        }

        @Override
        public boolean getDimensions(BitmapFactory.Options options) {
            boolean origBounds = options.inJustDecodeBounds;
            options.inJustDecodeBounds = true;
            // The result is always reported as true here, even if the file could not be decoded
            // and outWidth and outHeight stay unset.
            BitmapFactory.decodeFile(this.path, options);
            options.inJustDecodeBounds = origBounds;

            int orientation = ExifInterface.ORIENTATION_NORMAL;
            try {
                ExifInterface exifInterface = new ExifInterface(this.path);
                orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (Exception e) {
            }

            // For 90 and 270 degree orientations the reported size is the displayed size, so the
            // grid is built in rotated coordinates.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                case ExifInterface.ORIENTATION_ROTATE_270:
                    int temp = options.outWidth;
                    options.outWidth = options.outHeight;
                    options.outHeight = temp;
                    break;
            }

            return true;
        }

        @Override
        protected Bitmap getBitmapRegion(Rect rect, BitmapFactory.Options options) throws IOException {

            int orientation = ExifInterface.ORIENTATION_NORMAL;
            try {
                ExifInterface exifInterface = new ExifInterface(this.path);
                orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (Exception e) {
            }

            Matrix rectMatrix = new Matrix();
            Matrix bitmapMatrix = new Matrix();
            boolean rotate = false;

            RectF rectF = new RectF(rect);
            Rect actualRect = new Rect();

            // rectMatrix maps the requested region from displayed coordinates back into stored
            // file coordinates, and bitmapMatrix turns the decoded pixels to the displayed
            // orientation; the two must stay inverse to each other for each case.
            switch (orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    rectMatrix.postScale(-1.0f, 1.0f);
                    rectMatrix.postTranslate(LargeImage.this.getWidth(), 0.0f);
                    bitmapMatrix.postScale(-1.0f, 1.0f);
                    rotate = true;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    rectMatrix.postTranslate(-0.5f * LargeImage.this.getWidth(), -0.5f * LargeImage.this.getHeight());
                    rectMatrix.postRotate(-180.0f);
                    rectMatrix.postTranslate(0.5f * LargeImage.this.getWidth(), 0.5f * LargeImage.this.getHeight());
                    bitmapMatrix.postRotate(180.0f);
                    rotate = true;
                    break;

                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    rectMatrix.postScale(1.0f, -1.0f);
                    rectMatrix.postTranslate(0.0f, LargeImage.this.getHeight());
                    bitmapMatrix.postScale(1.0f, -1.0f);
                    rotate = true;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_90:
                    rectMatrix.postTranslate(-0.5f * LargeImage.this.getWidth(), -0.5f * LargeImage.this.getHeight());
                    rectMatrix.postRotate(-90.0f);
                    // After rotating by a quarter turn the image's centre moves by half the
                    // swapped dimensions, so height and width trade places in this translate.
                    rectMatrix.postTranslate(0.5f * LargeImage.this.getHeight(), 0.5f * LargeImage.this.getWidth());
                    bitmapMatrix.postRotate(90.0f);
                    rotate = true;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    rectMatrix.postTranslate(-0.5f * LargeImage.this.getWidth(), -0.5f * LargeImage.this.getHeight());
                    rectMatrix.postRotate(-270.0f);
                    rectMatrix.postTranslate(0.5f * LargeImage.this.getHeight(), 0.5f * LargeImage.this.getWidth());
                    bitmapMatrix.postRotate(270.0f);
                    rotate = true;
                    break;
            }

            // mapRect sorts the mapped edges, so a mirrored rectangle needs no swap here.
            rectMatrix.mapRect(rectF);
            actualRect.left = (int) rectF.left;
            actualRect.top = (int) rectF.top;
            actualRect.right = (int) rectF.right;
            actualRect.bottom = (int) rectF.bottom;

            // We need a matrix so we can display the decoded image appropriately.
            BitmapRegionDecoder brd = BitmapRegionDecoder.newInstance(this.path, true);
            Bitmap retVal = brd.decodeRegion(actualRect, options);
            brd.recycle();
            if (retVal != null && rotate) {
                Bitmap temp = Bitmap.createBitmap(retVal, 0, 0, retVal.getWidth(), retVal.getHeight(), bitmapMatrix, true);
                retVal.recycle();
                retVal = temp;
            }

            return retVal;
        }

    }

    /**
     * The texture loader for ETC1 textures.
     */
    private class TextureLoaderLargeImageETC1 extends TextureLoaderETC1 {

        private final String name;
        private final int row;
        private final int col;

        /**
         * Constructor.
         *
         * @param name the name of the large image
         * @param row the row to bind
         * @param col the column to bind
         */
        public TextureLoaderLargeImageETC1(String name, int row, int col) {
            // The loader reads its part from the files named by this large image's name, row and
            // column, not from the name passed to load.
            super("largeimageetc1");
            this.name = name;
            this.row = row;
            this.col = col;
        }

        @Override
        public TextureManager.TextureInfo load(String name, int glTextureType, boolean mipmaps) {
            FileInputStream fis = null;
            DataInputStream dis = null;
            TextureManager.TextureInfo textureInfo = null;
            int width = 0;
            int height = 0;
            int realWidth = 0;
            int realHeight = 0;

            try {
                fis = AppContext.getContext().openFileInput(String.format(Locale.US, IMAGE_CONFIG_FILE_FORMAT, this.name, row, col));
                dis = new DataInputStream(fis);
                // Read order must match the part config writes in saveRegion: texture width,
                // texture height, then region width and height.
                width = dis.readInt();
                height = dis.readInt();
                realWidth = dis.readInt();
                realHeight = dis.readInt();
                dis.close();
                dis = null;

                fis = AppContext.getContext().openFileInput(String.format(Locale.US, LargeImage.IMAGE_FILE_FORMAT, this.name, row, col));
                ETC1Util.ETC1Texture texture = ETC1Util.createTexture(fis);
                ETC1Util.loadTexture(glTextureType, 0, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, texture);

                int err = GL20.gl.glGetError();
                if (err != GLES20.GL_NO_ERROR) {
                    SysLog.writeD("Error loading large image etc1 texture 0x%x (%d, %d)", err, row, col);
                } else {
                    // Zero is passed as the GL texture id.
                    textureInfo = new TextureManager.TextureInfo(0, glTextureType, width, height, realWidth, realHeight, false);
                }
            } catch (Exception e) {
            } finally {
                // Close the input stream
                if (dis != null) {
                    try {
                        dis.close();
                    } catch (Exception e) {
                    }
                } else if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                    }
                }
            }

            return textureInfo;
        }

    }

    /**
     * Saves the specified region to the file system.
     *
     * @param gridRow the grid row (starting with 0)
     * @param gridCol the grid column (starting with 0)
     * @param regW the region width
     * @param regH the region height
     * @param regX the region left offset
     * @param regY the region top offset
     * @param listener the optional listener to notify of cache progress updates
     *            (can be null)
     * @param sliceBase the base percentage for this slice, factored into the
     *            progress listener update
     * @param sliceSize the total percentage for this slice, factored into the
     *            progress listener update
     * @return true if the region could be saved, false if not
     */
    private boolean saveRegion(int gridRow, int gridCol, int regW, int regH, int regX, int regY, LargeImage.OnCacheProgressUpdatedListener listener, float sliceBase, float sliceSize) {
        boolean retVal = false;

        try {
            // Get the partial bitmap on a power of two
            Bitmap partBitmap = this.dataAccess.getPowerOfTwoBitmapForRegion(regW, regH, regX, regY, listener, sliceBase, sliceSize * 0.25f);

            if (listener != null) {
                listener.onCacheProgressUpdated(sliceBase + sliceSize * 0.25f);
            }

            // If we couldn't get a good bitmap, bail out of this process
            if (partBitmap != null) {
                // Get the ETC1 parameters to encode the image
                int w = partBitmap.getWidth();
                int h = partBitmap.getHeight();
                Bitmap.Config bitmapConfig = partBitmap.getConfig();
                int pixelSize = 0;
                // ETC1 compression here takes 3 bytes per pixel of RGB input; the 4444 and
                // alpha-only configurations are rejected with a runtime exception, and every other
                // configuration uses 3.
                switch (bitmapConfig) {
                    case ARGB_4444:
                        pixelSize = 2;
                        break;
                    case ALPHA_8:
                        pixelSize = 2;
                        break;
                    case RGB_565:
                    default:
                        pixelSize = 3;
                        break;
                }
                if (pixelSize == 2) {
                    throw new RuntimeException("Unsupported bitmap config [" + bitmapConfig.toString() + "]");
                }

                ByteBuffer indata = ByteBuffer.allocateDirect(w * h * pixelSize);
                indata.order(ByteOrder.nativeOrder());
                indata.position(0);
                // Progress is reported about four times across the rows; for bitmaps shorter than
                // 4 rows the step is 0 and only the start and end updates are sent.
                int percentage = h / 4;
                int pixel = 0;
                // Translate the partial bitmap data to a buffer of bytes (note we only need the RGB channel - the alpha channel is ignored)
                for (int r = 0; r < h; r++) {
                    for (int c = 0; c < w; c++) {

                        // Get the pixel from the bitmap
                        pixel = partBitmap.getPixel(c, r);

                        // Write out the RGB channels (ignoring the alpha channel)
                        indata.put((byte) ((pixel >> 16) & 0x0FF));
                        indata.put((byte) ((pixel >> 8) & 0x0FF));
                        indata.put((byte) (pixel & 0x0FF));
                    }

                    if (r != 0 && percentage > 0 && r % percentage == 0 && listener != null) {
                        listener.onCacheProgressUpdated(sliceBase + sliceSize * 0.25f + sliceSize * 0.25f * ((float) r / (float) h));
                    }
                }

                if (listener != null) {
                    listener.onCacheProgressUpdated(sliceBase + sliceSize * 0.5f);
                }

                indata.position(0);

                // Compress the bitmap data as an ETC1 file
                ETC1Util.ETC1Texture texture = ETC1Util.compressTexture(indata, w, h, pixelSize, pixelSize * w);
                partBitmap.recycle();

                if (listener != null) {
                    listener.onCacheProgressUpdated(sliceBase + sliceSize * 0.75f);
                }

                // Write out the part image to a file
                FileOutputStream fos = null;
                DataOutputStream dos = null;
                try {
                    fos = AppContext.getContext().openFileOutput(String.format(Locale.US, IMAGE_CONFIG_FILE_FORMAT, this.name, gridRow, gridCol), Context.MODE_PRIVATE);
                    dos = new DataOutputStream(fos);
                    dos.writeInt(w);
                    dos.writeInt(h);
                    // The region size before sampling and scaling is kept alongside the texture
                    // size for the loader to report as the real dimensions.
                    dos.writeInt(regW);
                    dos.writeInt(regH);
                    dos.close();
                    dos = null;

                    fos = AppContext.getContext().openFileOutput(String.format(Locale.US, LargeImage.IMAGE_FILE_FORMAT, this.name, gridRow, gridCol), Context.MODE_PRIVATE);
                    ETC1Util.writeTexture(texture, fos);

                    retVal = true;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Close the data output stream
                    if (dos != null) {
                        try {
                            dos.close();
                        } catch (Exception e) {
                        }
                    } else if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            retVal = false;
        }

        // Invoke the GC to clean up the memory we just used
        System.gc();
        return retVal;
    }
}
