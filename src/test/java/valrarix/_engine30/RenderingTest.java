/*
 * Each test uses the RenderManager and perspective camera set up in context() to drive one drawing
 * part through its public calls. It then checks what that part produced: shader arguments, texture
 * info, frame and blend state, parsed mesh arrays, or decoded tile pixels. JUnit builds a fresh
 * test object for every test, so rm and camera are never shared between tests, and context() runs
 * before each one. The helpers at the end turn model text into mesh data, write bitmaps into the
 * cache directory, sample cached ETC1 tiles by position, and search Robolectric's captured log.
 */
package valrarix._engine30;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.opengl.ETC1;
import android.opengl.ETC1Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The engine's drawing parts for other wallpapers, run on the GL stand-in: text, animated and
 * interleaved meshes, FBX meshes, large images in ETC1 tiles, and the blur and ray passes with
 * their shaders.
 */
@RunWith(RobolectricTestRunner.class)
public class RenderingTest
{
	/** Two frames of one triangle moving up by 2, and a bone tag moving from x 0 to x 4. */
	private static final String ANIMATED = "TMDL 8\nnumframes 2\nnumtagframes 2\nvertex 3\n"
			+ "v 0 0 0\nv 1 0 0\nv 0 1 0\nv 0 2 0\nv 1 2 0\nv 0 3 0\n"
			+ "normal 3\nn 0 0 1\nn 0 0 1\nn 0 0 1\nn 0 0 1\nn 0 0 1\nn 0 0 1\n"
			+ "tc 3\nt 0 0\nt 1 0\nt 0 1\nwinding 1\nw 0 1 2\n"
			+ "tag bone\np 0 0 0 0 0 1 0 1 0\np 4 0 0 0 0 1 0 1 0\n";
	
	/**
	 * Built with a null argument; the tests reach the renderer only through its managers, its bind
	 * and render calls, and the camera set before each test.
	 */
	private final RenderManager rm = new RenderManager(null);
	private final Camera camera = new Camera(Camera.MODE_PERSPECTIVE);
	
	@Before
	public void context()
	{
		// Set before every test so that anything reading through AppContext finds the Robolectric
		// application.
		AppContext.setContext(RuntimeEnvironment.getApplication());
		rm.setCamera(camera);
		// The arguments are read as eye (0, -10, 0), target at the origin and z as up, so drawing
		// at the origin lies in view.
		camera.setPositionAndLook(0, -10, 0, 0, 0, 0, 0, 0, 1);
	}
	
	@Test
	public void textReadsItsFontAndDrawsThroughTheTypewriterShader()
	{
		// Cleared first so logged() only finds messages written by this test's TextRender, not
		// ones left by earlier tests in the same run.
		ShadowLog.clear();
		TextRender text = new TextRender("Autumn", "enginefont", 256, RuntimeEnvironment.getApplication());
		// Both precache and render run so the font texture and the "type" program exist before the
		// lookups below.
		text.precache(rm);
		text.render(rm, new Vector3(), true);
		// A failed width read is detected through its log text rather than an exception.
		assertFalse(logged("Failed to read font widths"));
		// The program created under the name "type" must expose the offset and colour uniforms
		// that text drawing sets.
		ShaderProgram type = rm.shaderManager.getProgram("type");
		assertTrue(type.hasArgument(ShaderProgram.ARG_UNIFORM_VEC3_OFFSET));
		assertTrue(type.hasArgument(ShaderProgram.ARG_UNIFORM_COLOR0));
		assertFalse(rm.texManager.getTextureInfo("enginefont").errorDuringLoad);
	}
	
	/**
	 * The timeout catches a wrap that never ends when a glyph cannot fit under the width limit.
	 */
	@Test(timeout = 20000)
	public void textWrapsAgainFromTheGivenStringAndFitsAGlyphWiderThanTheLimit()
	{
		// Without a width file every glyph is about 0.94 wide.
		TextRender text = new TextRender("ab ab", "no_such_font", 256, 2.5f, 0, RuntimeEnvironment.getApplication());
		// With a 2.5 limit and glyphs about 0.94 wide, "ab ab" is about 5 × 0.94 = 4.7 wide, so it
		// wraps to more than one line.
		assertTrue(text.stringHeight() > 1);
		// A zero limit wraps again from the stored string; the expected height of 1 means the
		// whole text is back on one line.
		text.setMaxTextWidth(0);
		assertEquals(1, text.stringHeight(), 1e-5f);
		// Wrapping must not have rewritten the text the caller gave.
		assertEquals("ab ab", text.getText());
		
		TextRender narrow = new TextRender("ab", "no_such_font", 256, 0.5f, 0, RuntimeEnvironment.getApplication());
		// "ab" is about 1.9 wide against a 0.5 limit, so each glyph is wider than the limit on its
		// own; each is still placed, one per line, giving height 2.
		assertEquals(2, narrow.stringHeight(), 1e-5f);
	}
	
	@Test
	public void animationPlayerBlendsFramesAndBones() throws Exception
	{
		Mesh mesh = new Mesh();
		mesh.createFromData(load(ANIMATED), false);
		// The 2 is frames per second: after 0.25 s the player is half a frame in, so frame 0
		// blends toward frame 1 by 0.5.
		AnimPlayer player = new AnimPlayer(mesh, 2);
		player.update(0.25f);
		assertEquals(0, player.getCurrentFrame());
		assertEquals(1, player.getBlendFrame());
		assertEquals(0.5f, player.getBlendFrameAmount(), 1e-5f);
		// The data has one tag, "bone", so the buffer holds one bone.
		assertEquals(1, player.getBufferNumBones());
		FloatBuffer bones = player.getCurrentPosBuffer();
		// The tag's x goes from 0 at frame 0 to 4 at frame 1; at the 0.5 blend the first value is
		// 2, so bone positions use the same blend amount as the mesh.
		assertEquals(2f, bones.get(0), 1e-5f);
		// A full second at two frames a second loops back to the first frame.
		player.update(0.75f);
		assertEquals(0, player.getCurrentFrame());
		
		// A program must be bound before drawing, since renderFrameBlend takes rm.program();
		// neither draw call has an assertion, so the test only requires that both finish without
		// throwing.
		rm.bind(rm.shaderManager.createProgram("simple", "simple_vs", "simple_ps"));
		rm.renderSkinned(mesh, player);
		mesh.renderFrameBlend(rm.program(), player);
	}
	
	@Test
	public void interleavedMeshKeepsEveryFrame() throws Exception
	{
		MeshInterleaved mesh = new MeshInterleaved();
		mesh.createFromData(load(ANIMATED), false);
		// Two frames in the data, numbered 0 and 1, so the last frame is 1.
		assertEquals(1, mesh.getLastFrame());
		rm.bind(rm.shaderManager.createProgram("dirshade", "dirshade_vs", "dirshade_ps"));
		// Drawing frame 1 shows that the second frame was kept, not only the first.
		rm.renderFrame(mesh, 1);
		// This is the name load() passes to Mesh.load.
		assertEquals("test", mesh.meshName);
	}
	
	@Test
	public void fbxQuadLoadsScaledWithIndicesInRangeAndBuilds()
	{
		Mesh.Data data = MeshFBX.loadFBX(getClass().getResourceAsStream("/quad.fbx"));
		// Two triangles that share vertices 0 and 2 cover the quad, and every index is below the
		// vertex count of 4.
		assertArrayEquals(new short[] { 0, 1, 2, 2, 3, 0 }, data.indices);
		// Scaled by 2, then moved 1 along x; one UV pair per vertex.
		assertArrayEquals(new float[] { 1, 0, 0, 3, 0, 0, 3, 2, 0, 1, 2, 0 }, data.positions, 1e-5f);
		assertArrayEquals(new float[] { 0, 0, 1, 0, 1, 1, 0, 1 }, data.texcoords, 1e-5f);
		Mesh mesh = new Mesh();
		mesh.createFromData(data, true);
		// Six indices make two triangles.
		assertEquals(2, mesh.numTriangles);
		rm.bind(rm.shaderManager.createProgram("dirshade", "dirshade_vs", "dirshade_ps"));
		rm.renderFrame(mesh, 0);
	}
	
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)	// real PNG and region decoding
	public void largeImageCachesEtc1TilesAndLoadsEachAtItsSize() throws Exception
	{
		// 2500x1300, red and green above, blue and yellow below.
		Bitmap picture = Bitmap.createBitmap(2500, 1300, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		canvas.drawColor(Color.RED);
		Paint paint = new Paint();
		paint.setColor(Color.GREEN);
		canvas.drawRect(1250, 0, 2500, 650, paint);
		paint.setColor(Color.BLUE);
		canvas.drawRect(0, 650, 1250, 1300, paint);
		paint.setColor(Color.YELLOW);
		canvas.drawRect(1250, 650, 2500, 1300, paint);
		// PNG is lossless, so the quadrant colours reach the tiler exactly.
		File file = save(picture, "quadrants.png", Bitmap.CompressFormat.PNG);
		
		LargeImage image = new LargeImage("quadrants");
		image.setPathDataSource(file.getPath());
		// cacheImage must succeed before tiles are read back; tilePixel opens the files it wrote
		// by the name largeimage_<name>_<row>_<col>.
		assertTrue(image.cacheImage(null));
		// The 1300 rows split into 2 tiles of 650, and the 2500 columns into 3 tiles of 834 + 834
		// + 832 = 2500.
		assertEquals(2, image.getImageRowDimension());
		assertEquals(3, image.getImageColumnDimension());
		for (int row = 0; row < 2; row++)
			for (int col = 0; col < 3; col++)
			{
				TextureManager.TextureInfo tile = image.getTextureInfo(rm.texManager, row, col);
				assertFalse(tile.errorDuringLoad);
				// Every tile's texture width is 1024, above its 834 or 832 pixels; originalWidth
				// and originalHeight keep the size actually cut.
				assertEquals(1024, tile.width);
				assertEquals(col < 2 ? 834 : 832, tile.originalWidth);
				assertEquals(650, tile.originalHeight);
			}
		
		// The bottom right tile decodes back to yellow.
		int centre = tilePixel("largeimage_quadrants_1_2", 0.5f, 0.5f);
		assertEquals(255, Color.red(centre), 4);
		assertEquals(255, Color.green(centre), 4);
		assertEquals(0, Color.blue(centre), 4);
		
		// At most two rows and two columns are used when asked for.
		LargeImage capped = new LargeImage("capped");
		// Called before setPathDataSource, the order this test uses; the image's 3 columns are
		// capped to 2 while its 2 rows stay at 2.
		capped.setMaxDimensions(2, 2);
		capped.setPathDataSource(file.getPath());
		// The grid size is known from the data source alone, with no cacheImage call.
		assertEquals(2, capped.getImageRowDimension());
		assertEquals(2, capped.getImageColumnDimension());
	}
	
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)	// real JPEG and region decoding
	public void largeImageTaggedAsMirroredCachesItMirrored() throws Exception
	{
		// Red on the left, green on the right, stored with a horizontal-flip orientation tag.
		Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		canvas.drawColor(Color.RED);
		Paint paint = new Paint();
		paint.setColor(Color.GREEN);
		canvas.drawRect(100, 0, 200, 100, paint);
		// Saved as JPEG so that ExifInterface can write the orientation tag into the file; the
		// pixels themselves stay red on the left.
		File file = save(picture, "mirrored.jpg", Bitmap.CompressFormat.JPEG);
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_FLIP_HORIZONTAL));
		exif.saveAttributes();
		
		LargeImage image = new LargeImage("mirrored");
		image.setPathDataSource(file.getPath());
		// The 200x100 image fits in one tile, row 0 and column 0, which is the only file sampled
		// below.
		assertTrue(image.cacheImage(null));
		// The left quarter shows green, the right quarter red.
		int left = tilePixel("largeimage_mirrored_0_0", 0.25f, 0.5f), right = tilePixel("largeimage_mirrored_0_0", 0.75f, 0.5f);
		// Loose thresholds are used because JPEG and ETC1 both shift colours.
		assertTrue(Color.green(left) > 200 && Color.red(left) < 60);
		assertTrue(Color.red(right) > 200 && Color.green(right) < 60);
	}
	
	@Test
	public void blurAndRayPassesRenderIntoTheirTargets()
	{
		// A TextureInfo built by hand as the passes' input: 3553 is the value of GL_TEXTURE_2D,
		// and the size fields are 64 with no load error.
		TextureManager.TextureInfo source = new TextureManager.TextureInfo(1, 3553, 64, 64, 64, 64, false);
		RenderPostBlur blur = new RenderPostBlur(32, 32);
		// reload runs before process here, so the blur's targets and programs exist when the
		// source is drawn into them.
		blur.reload(rm);
		blur.process(rm, source);
		blur.bindResult();
		// post_blur_5 is looked up only after process, so the blur must have created it with a
		// size uniform.
		assertTrue(rm.shaderManager.getProgram("post_blur_5").hasArgument(ShaderProgram.ARG_UNIFORM_VEC2_SIZE));
		
		RenderPostRays rays = new RenderPostRays(32, 32);
		rays.process(rm, source);
		rays.composite(rm, 0.5f);
		assertTrue(rm.shaderManager.getProgram("post_rays_radial_rgba").hasArgument(ShaderProgram.ARG_UNIFORM_COLOR0));
		// After the passes, the mesh manager must hold the plane_rendertarget mesh.
		assertNotNull(rm.meshManager.getMeshByName("plane_rendertarget"));
	}
	
	private static Mesh.Data load(String text) throws Exception
	{
		// The model text as ASCII bytes, buffered so that a mark can be set on the stream.
		BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(text.getBytes("ascii")));
		// A mark at the start lets a reader look at up to 8 bytes and reset(); a
		// BufferedInputStream reset with no mark set throws an IOException.
		in.mark(8);
		return Mesh.load("test", in);
	}
	
	private static File save(Bitmap picture, String name, Bitmap.CompressFormat format) throws Exception
	{
		// Written into the app's cache directory so LargeImage and ExifInterface get a real file
		// path.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		picture.compress(format, 100, out);
		// Closed before returning so the whole file is flushed before anything reads it.
		out.close();
		return file;
	}
	
	/** The colour of a cached ETC1 tile at the given fractions of its width and height. */
	private static int tilePixel(String tileFile, float x, float y) throws Exception
	{
		// Tiles are opened by name from the app's private files through openFileInput.
		ETC1Util.ETC1Texture tile = ETC1Util.createTexture(RuntimeEnvironment.getApplication().openFileInput(tileFile));
		int width = tile.getWidth(), height = tile.getHeight();
		ByteBuffer rgb = ByteBuffer.allocateDirect(width * height * 3);
		// Decoded to 3 bytes per pixel, with rows width × 3 bytes apart.
		ETC1.decodeImage(tile.getData(), rgb, width, height, 3, width * 3);
		// Byte offset of the sampled pixel; for example, a 1024 by 1024 tile at (0.5, 0.5) gives
		// (512 × 1024 + 512) × 3 = 1574400.
		int at = ((int)(height * y) * width + (int)(width * x)) * 3;
		// Masking with 0xFF turns Java's signed bytes into values from 0 to 255.
		return Color.rgb(rgb.get(at) & 0xFF, rgb.get(at + 1) & 0xFF, rgb.get(at + 2) & 0xFF);
	}
	
	private static boolean logged(String text)
	{
		// Matches by substring against every entry ShadowLog has kept since the last clear.
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
		{
			if (item.msg.contains(text))
			{
				return true;
			}
		}
		return false;
	}
}
