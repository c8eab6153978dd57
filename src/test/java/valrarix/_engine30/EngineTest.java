/*
 * Runs each engine rule as a separate Robolectric test, with the application set as AppContext's
 * context before every test so resource, mesh, texture and shader lookups have something to read
 * from. Each test builds its own objects and checks outputs against numbers worked out by hand.
 * Private helpers at the end build a binary model byte by byte, wrap streams the way Mesh.load
 * reads them, and compare vectors, colours and matrices within a float tolerance. Only the
 * location test changes process-wide state, the default time zone, and it puts the old zone back
 * in a finally block.
 */
package valrarix._engine30;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/**
 * The engine's rules the wallpaper rests on: colour strings, matrices, paths, random ranges, thing
 * lifetimes, mesh and texture loading, shader fallback and resource lookups.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTest
{
	@Before
	public void context()
	{
		// Runs before every test, so a test that reads resources through AppContext's static
		// methods never depends on another test having run first.
		AppContext.setContext(RuntimeEnvironment.getApplication());
	}
	
	@Test
	public void colourStringsAreReadClampedAndPartial()
	{
		Vector4 colour = new Vector4(0.1f, 0.2f, 0.3f, 0.4f);
		// Spaces and commas both separate components here, and all four values already lie in the
		// 0 to 1 range given by the last two arguments.
		colour.set("1 0.5,0 1", 0, 1);
		assertColour(1, 0.5f, 0, 1, colour);
		// Leading and trailing spaces are skipped, 2 is clamped down to 1 and -1 up to 0, while
		// 0.25 and 1 are kept as they are.
		colour.set(" 2 -1 0.25 ", 0, 1);
		assertColour(1, 0, 0.25f, 1, colour);
		// A word or a missing component leaves that component as it was.
		colour.set("0.5 red", 0, 1);
		// Only x becomes 0.5, and y, z and a keep 0, 0.25 and 1 from the previous call.
		assertColour(0.5f, 0, 0.25f, 1, colour);
		
		// The renderer's default strings parse the same way.
		colour.set(AppContext.getResourceString("pref_lightcolor1_default"), 0, 1);
		assertColour(0.5f, 0.5f, 0.65f, 1, colour);
	}
	
	@Test
	public void matricesMultiplyInvertAndProject()
	{
		Matrix4 move = new Matrix4();
		assertTrue(move.isIdentity());
		move.translate(1, 2, 3);
		// Translate comes first and rotate second, so the expected (1,3,3) means the point is
		// turned first: (1,0,0) turns to (0,1,0), then moves by (1,2,3).
		move.rotate(90, 0, 0, 1);
		Vector4 point = new Vector4(1, 0, 0, 1);
		move.vec4Multiply(point, point);
		assertColour(1, 3, 3, 1, point);
		
		Matrix4 inverse = new Matrix4();
		// invert returns whether it succeeded, and a turn plus a move is always invertible.
		assertTrue(Matrix4.invert(inverse, move));
		// The product may be written over one of its inputs.
		Matrix4.matrixMultiply(inverse, inverse, move);
		// Inverse times original can miss exact identity by float rounding, so the 1e-5 tolerance
		// is the real check.
		assertTrue(inverse.isIdentity() || maxDifferenceFromIdentity(inverse) < 1e-5f);
		
		// Directions ignore the translation.
		Vector3 direction = new Vector3(1, 0, 0);
		// The quarter turn about z takes (1,0,0) to (0,1,0), and the (1,2,3) move is not added.
		move.vectorMultiply(direction, direction);
		assertEquals(0, direction.x, 1e-5f);
		assertEquals(1, direction.y, 1e-5f);
		
		// A zero turn about no axis changes nothing.
		Matrix4 still = new Matrix4();
		still.rotate(0, 0, 0, 0);
		assertTrue(still.isIdentity());
		
		// The near plane maps to depth -1 and the far plane to +1.
		Matrix4 lens = new Matrix4();
		// The arguments are a 90 degree field of view, aspect 1, near plane 2 and far plane 100,
		// so the points below sit on the two planes on the -z axis.
		lens.matrixPerspective(90, 1, 2, 100);
		Vector4 near = new Vector4(0, 0, -2, 1);
		lens.vec4Multiply(near, near);
		// Dividing by a, the w component, gives the normalised depth that is compared.
		assertEquals(-1, near.z / near.a, 1e-5f);
		Vector4 far = new Vector4(0, 0, -100, 1);
		lens.vec4Multiply(far, far);
		assertEquals(1, far.z / far.a, 1e-5f);
	}
	
	@Test
	public void renderMatricesFollowACameraThatMoves()
	{
		Camera camera = new Camera(Camera.MODE_PERSPECTIVE);
		camera.setPositionAndLook(0, -10, 0, 0, 0, 0, 0, 0, 1);
		RenderManager rm = new RenderManager(null);
		rm.setCamera(camera);
		rm.matModelIdentity();
		// The matrices are read once while the camera is at its first position, so the checks
		// below pass only if the render manager takes in the camera's later move.
		rm.getModelView();
		rm.getModelViewProjInverse();
		
		camera.setPositionAndLook(5, -10, 2, 0, 0, 0, 0, 0, 1);
		Matrix4 product = new Matrix4();
		Matrix4.matrixMultiply(product, rm.getModelViewProj(), rm.getModelViewProjInverse());
		assertTrue(maxDifferenceFromIdentity(product) < 1e-4f);
		// With an identity model matrix the model-view matrix has to equal the camera's own
		// matrix.
		assertArrayEquals(camera.getMatCamera()._m, rm.getModelView()._m, 1e-5f);
	}
	
	@Test
	public void pathsRunFromStartToEndThroughTheirControls()
	{
		Vector3 out = new Vector3();
		// A quadratic curve from (0,0,0) to (4,0,0) through control (2,4,0) has its midpoint at
		// 0.25*start + 0.5*control + 0.25*end = (2,2,0), and its tangent there is parallel to the
		// chord, giving (1,0,0) once normalised.
		CurvedPath curve = new CurvedPath(new Vector3(0, 0, 0), new Vector3(4, 0, 0), new Vector3(2, 4, 0));
		curve.solveForOffset(0.5f, out);
		assertVector(2, 2, 0, out);
		curve.tangentAtOffset(0.5f, out);
		assertVector(1, 0, 0, out);
		// The arc is longer than the chord and shorter than the control polygon.
		assertTrue(curve.getLength() > 4 && curve.getLength() < 2 * (float)Math.sqrt(20));
		
		BezierPath exact = new BezierPath(0, 0, 0, 4, 0, 0, new float[] { 2, 4, 0 }, false);
		exact.solveForOffset(0.5f, out);
		assertVector(2, 2, 0, out);
		// An offset past 1 gives the end point rather than carrying on along the curve.
		exact.solveForOffset(1.5f, out);
		assertVector(4, 0, 0, out);
		
		// Two controls, (2,3,0) and (4,3,0), lie mirror-wise about x = 3, which is why the
		// midpoint below has x = 3.
		BezierPath fast = new BezierPath(0, 0, 0, 6, 0, 0, new float[] { 2, 3, 0, 4, 3, 0 }, true);
		fast.solveForOffset(0, out);
		assertVector(0, 0, 0, out);
		fast.solveForOffset(1, out);
		assertVector(6, 0, 0, out);
		// Symmetric controls put the half-length point on the middle of the two controls' join.
		fast.solveForOffset(0.5f, out);
		assertVector(3, 3, 0, out);
		// Only the end moves; offset 1 then lands on the new end (8,0,0).
		fast.setEnd(8, 0, 0);
		fast.solveForOffset(1, out);
		assertVector(8, 0, 0, out);
		
		// At the start the tangent points at the first control.
		float toControl = 1 / (float)Math.sqrt(13);
		new BezierPath(0, 0, 0, 6, 0, 0, new float[] { 2, 3, 0, 4, 3, 0 }, false).tangentAtOffset(0, out);
		assertVector(2 * toControl, 3 * toControl, 0, out);
		exact.tangentAtOffset(0, out);
		// The first control of exact is (2,4,0), so the direction is (2,4)/sqrt(20), which is
		// (1,2)/sqrt(5).
		assertVector(1 / (float)Math.sqrt(5), 2 / (float)Math.sqrt(5), 0, out);
	}
	
	@Test
	public void interleavingWritesSharedColoursForEveryFrame()
	{
		// Six positions make three vertices in each of two frames, while three RGBA colours of
		// four bytes, red, green and blue, and three texcoord pairs are shared by both frames.
		float[] positions = { 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 2, 0, 1, 2, 0, 0, 3, 0 };
		byte[] normals = { 0, 0, 127, 0, 0, 127, 0, 0, 127, 0, 0, 127, 0, 0, 127, 0, 0, 127 };
		byte[] colours = { (byte)255, 0, 0, (byte)255, 0, (byte)255, 0, (byte)255, 0, 0, (byte)255, (byte)255 };
		Mesh.Data data = new Mesh.Data(positions, normals, null, null, null, new float[] { 0, 0, 1, 0, 0, 1 }, colours,
				new short[] { 0, 1, 2 }, 2);
		// Position, normal, texcoord and colour: 12 floats a vertex, 3 vertices, 2 frames.
		float[] interleaved = data.getInterleavedVertices(true);
		// 12 floats a vertex times 3 vertices times 2 frames gives 72.
		assertEquals(72, interleaved.length);
		// The second frame's last vertex: (0,3,0), up, texcoord (0,1), blue.
		assertArrayEquals(new float[] { 0, 3, 0, 0, 0, 1, 0, 1, 0, 0, 1, 1 }, Arrays.copyOfRange(interleaved, 60, 72), 1e-5f);
	}
	
	@Test
	public void eachFrameGetsTangentsFromItsOwnTriangles()
	{
		// The second frame is the first turned a quarter about z, so its texture u runs along y.
		float[] positions = { 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, -1, 0, 0 };
		byte[] normals = { 0, 0, 127, 0, 0, 127, 0, 0, 127, 0, 0, 127, 0, 0, 127, 0, 0, 127 };
		Mesh.Data data = new Mesh.Data(positions, normals, null, null, null, new float[] { 0, 0, 1, 0, 0, 1 }, null,
				new short[] { 0, 1, 2 }, 2);
		data.createTangents();
		assertArrayEquals(new byte[] { 127, 0, 0 }, Arrays.copyOfRange(data.tangents, 0, 3));
		// The second frame's first tangent starts at byte 12, so each vertex takes four tangent
		// bytes: vertex index 3 times 4.
		assertArrayEquals(new byte[] { 0, 127, 0 }, Arrays.copyOfRange(data.tangents, 12, 15));
	}
	
	@Test
	public void touchTrackerFillsInPointsAlongAFastDrag()
	{
		TouchTracker tracker = new TouchTracker(10);
		tracker.put(0, 0, 0, 0);	// down
		tracker.put(0, 2, 25, 0);	// move 25 with a 10 threshold
		// A drag of 25 is split into four equal steps of 6.25, each shorter than the threshold of
		// 10, and the queue then runs empty.
		float[] expected = { 0, 6.25f, 12.5f, 18.75f, 25 };
		for (float x : expected)
		{
			assertEquals(x, tracker.points.get().x, 1e-4f);
		}
		assertNull(tracker.points.get());
	}
	
	@Test
	public void randomRangesStayWithinTheirBounds()
	{
		boolean sawTop = false;
		for (int i = 0; i < 2000; i++)
		{
			// The upper bound 5 is never returned, and 2000 draws are enough to expect to see 4 at
			// least once.
			int index = GlobalRand.intRange(0, 5);
			assertTrue(index >= 0 && index < 5);
			sawTop |= index == 4;
			float value = GlobalRand.floatRange(6.5f, 8.5f);
			assertTrue(value >= 6.5f && value <= 8.5f);
		}
		assertTrue(sawTop);
		
		// The wind waves swing by their amplitude about their base.
		assertEquals(1.0f, GlobalTime.waveSin(0.25f, 0.75f, 0.25f, 0, 1), 1e-5f);
		assertEquals(0.5f, GlobalTime.waveSin(0.75f, 0.75f, 0.25f, 0, 1), 1e-5f);
	}
	
	@Test
	public void thingsWhoseLifetimeEndsAreRemoved()
	{
		ThingManager things = new ThingManager();
		Thing falling = new Thing();
		falling.sLifetime = 1;
		Thing fixed = new Thing();
		things.add(falling);
		things.add(fixed);
		things.update(0.6f);
		// After 0.6 seconds, falling is still within its 1 second lifetime.
		assertEquals(2, things.count());
		things.update(0.6f);
		// A total of 1.2 seconds passes the 1 second lifetime, so falling is removed and fixed
		// stays.
		assertEquals(1, things.count());
		things.update(100);
		// fixed has no lifetime set and is kept even after another 100 seconds.
		assertEquals(1, things.count());
	}
	
	@Test
	public void meshesLoadWithTheirTagsAndRejectABadChunk() throws Exception
	{
		Mesh.Data tags = MeshManager.readMeshData("cameratags");
		assertNotNull(tags.tags.get("tag_leaf.31"));
		assertNotNull(tags.tags.get("tag_leaf_mg.48"));
		assertNotNull(tags.tags.get("tag_bg_dest.4"));
		assertVector(-20, 300, 110, tags.tags.get("tag_lookat").getPosition());
		
		String text = "TMDL 8\nnumframes 1\nvertex 3\nv 0 0 0\nv 1 0 0\nv 0 1 0\nnormal 3\nn 0 0 1\nn 0 0 1\nn 0 0 1\n"
				+ "tc 3\nt 0 0\nt 1 0\nt 0 1\nwinding 1\nw 0 1 2\ntag Tag_Leaf\np 1 2 3 0 0 1 0 1 0\n";
		// The text model stores its tag as Tag_Leaf, and the lookups below use tag_leaf.
		Mesh.Data leaf = load(text.getBytes("ascii"));
		assertEquals(3, leaf.getVertexCount());
		assertEquals(1, leaf.getTriangleCount());
		assertVector(1, 2, 3, leaf.tags.get("tag_leaf").getPosition());
		// Of the nine numbers after p, the first three are the position (1,2,3) and the last three
		// (0,1,0) come back as the forward vector.
		assertVector(0, 1, 0, leaf.tags.get("tag_leaf").getForward());
		
		// A binary model's tag is found whatever the case of its stored name.
		Mesh binaryLeaf = new Mesh();
		binaryLeaf.createFromData(load(binaryTriangle("Tag_Leaf")), false);
		assertTrue(binaryLeaf.hasTag("tag_leaf"));
		// The tag is also found when the lookup uses the stored mixed-case name.
		assertVector(1, 2, 3, binaryLeaf.getTag("Tag_Leaf").getPosition());
		// A mesh with no tags has none to find or list.
		Mesh untagged = new Mesh();
		assertFalse(untagged.hasTag("tag_leaf"));
		assertEquals(0, untagged.getTagList().length);
		
		byte[] binary = new byte[64];
		System.arraycopy("BMDL".getBytes("ascii"), 0, binary, 0, 4);
		// The header written by binaryTriangle takes 4 + 4 + 4 + 4 + 16 = 32 bytes, so offset 32
		// is where the first chunk name goes, and an unknown name there makes the load return
		// null.
		System.arraycopy("XXXX".getBytes("ascii"), 0, binary, 32, 4);
		assertNull(load(binary));
		// Text that starts with neither model header also gives null.
		assertNull(load("OBJ file".getBytes("ascii")));
		assertNull(MeshManager.readMeshData("no_such_mesh"));
	}
	
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)	// real decoding: a missing image file gives no bitmap
	public void texturesAreTriedAsKtxThenDrawableThenRawTgaThenDefault() throws Exception
	{
		TextureManager textures = new TextureManager();
		// Each texture name settles one step of the lookup order named in the test, told apart by
		// width and by the error flag.
		assertTexture(8, false, textures.getTextureInfo("bark_maple"));		// raw bark_maple_ktx
		assertTexture(64, false, textures.getTextureInfo("godray"));		// drawable godray
		assertTexture(16, false, textures.getTextureInfo("fluff_tex"));	// raw TGA fluff_tex
		// A name found nowhere gives an 8-wide texture flagged as an error, not an exception.
		assertTexture(8, true, textures.getTextureInfo("no_such_texture"));
		// isLoaded still reports true for a name that fell back to the error texture.
		assertTrue(textures.isLoaded("no_such_texture"));
		// 192 bytes of raw data are an 8x8 RGB image.
		textures.loadTextureFromRawData("raw_rgb", new byte[192]);
		assertTexture(8, false, textures.getTextureInfo("raw_rgb"));
		// A file that is not an image is not cached.
		File notImage = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.png");
		Files.write(notImage.toPath(), "not an image".getBytes("ascii"));
		assertFalse(TextureManager.copyImageToCache(RuntimeEnvironment.getApplication(), notImage.getPath(), "cached"));
		textures.unload();
		assertFalse(textures.isLoaded("godray"));
	}
	
	@Test
	public void missingShadersFallBackToTheDefaultProgram()
	{
		ShaderManager shaders = new ShaderManager();
		ShaderProgram leaf = shaders.createProgram("leaf", "leaf_vs", "leaf_ps");
		assertTrue(leaf.hasArgument(ShaderProgram.ARG_UNIFORM_MATRIX_MISC));
		// getProgram returns the very object createProgram made under the same name.
		assertSame(leaf, shaders.getProgram("leaf"));
		
		// After an unload the old program is not handed out again.
		shaders.unload();
		assertNotSame(leaf, shaders.getProgram("leaf"));
		
		// With neither source found, the program still has the model-view-projection argument but
		// no colour argument.
		ShaderProgram broken = shaders.createProgram("broken", "no_such_vs", "no_such_ps");
		assertTrue(broken.hasArgument(ShaderProgram.ARG_UNIFORM_MATRIX_MODELVIEWPROJ));
		assertFalse(broken.hasArgument(ShaderProgram.ARG_UNIFORM_COLOR0));
		ShaderProgram unknown = shaders.getProgram("never_created");
		// A name never created gets the program stored as def.
		assertSame(shaders.getProgram("def"), unknown);
		// isProgram reports true even for a name that was never created.
		assertTrue(shaders.isProgram("never_created"));
	}
	
	@Test
	public void missingResourcesGiveNothingRatherThanFail()
	{
		assertEquals("maple", AppContext.getResourceString("pref_tree_default"));
		assertNull(AppContext.getResourceString("no_such_string"));
		assertNull(AppContext.mapResourceRaw("no_such_raw"));
		assertEquals(0, AppContext.getResourceID("no_such_raw", "raw"));
	}
	
	@Test
	public void lastLocationIsTheNewestOrTheTimeZonesMeridian()
	{
		Context context = RuntimeEnvironment.getApplication();
		TimeZone zone = TimeZone.getDefault();
		try
		{
			TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
			// With no location permission granted, latitude is 0 and longitude is the zone's
			// meridian: 5 hours west times 15 degrees an hour gives -75.
			assertArrayEquals(new double[] { 0, -75 }, Utility.getLastGPS(context), 1e-9);
			
			Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION);
			LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			Shadows.shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(LocationManager.NETWORK_PROVIDER, 10, 20, 1000));
			Shadows.shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER, 43.7, -79.4, 2000));
			// The network fix has time 1000 and the GPS fix 2000, so the newer GPS fix is the one
			// returned.
			assertArrayEquals(new double[] { 43.7, -79.4 }, Utility.getLastGPS(context), 1e-9);
		}
		finally
		{
			// The default time zone is shared by the whole process, so it is put back even when an
			// assertion fails.
			TimeZone.setDefault(zone);
		}
	}
	
	private static Location location(String provider, double latitude, double longitude, long time)
	{
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(time);
		return location;
	}
	
	/** A version 8 binary model of one triangle with one tag, chunk by chunk. */
	private static byte[] binaryTriangle(String tag) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("BMDL");
		out.writeInt(8);
		out.writeInt(0);
		out.writeInt(1);
		out.write(new byte[16]);
		out.writeBytes("WIND");
		out.writeInt(1);
		out.write(new byte[8]);
		for (int index : new int[] { 0, 1, 2 })
			out.writeShort(index);
		out.write(new byte[4]);
		out.writeBytes("TEXT");
		out.writeInt(3);
		out.write(new byte[8]);
		for (float uv : new float[] { 0, 0, 1, 0, 0, 1 })
			out.writeFloat(uv);
		out.write(new byte[4]);
		out.writeBytes("VERT");
		out.writeInt(3);
		out.writeInt(128);
		out.write(new byte[4]);
		for (int coordinate : new int[] { 0, 0, 0, 128, 0, 0, 0, 128, 0 })
			out.writeShort(coordinate);
		out.write(new byte[4]);
		out.writeBytes("NORM");
		out.writeInt(3);
		out.write(new byte[8]);
		out.write(new byte[] { 0, 0, 127, 0, 0, 127, 0, 0, 127 });
		out.write(new byte[4]);
		out.writeBytes("TAGS");
		out.writeInt(1);
		out.write(new byte[8]);
		// The tag name is cut or padded with zero bytes to 16.
		out.write(Arrays.copyOf(tag.getBytes("ascii"), 16));
		for (float value : new float[] { 1, 2, 3, 0, 0, 1, 0, 1, 0 })
			out.writeFloat(value);
		return bytes.toByteArray();
	}
	
	private static Mesh.Data load(byte[] bytes)
	{
		BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(bytes));
		// Lets the stream be reset to its start as long as no more than 8 bytes have been read
		// since.
		in.mark(8);
		return Mesh.load("test", in);
	}
	
	private static void assertTexture(int width, boolean error, TextureManager.TextureInfo info)
	{
		assertEquals(width, info.width);
		assertEquals(error, info.errorDuringLoad);
	}
	
	private static float maxDifferenceFromIdentity(Matrix4 m)
	{
		float max = 0;
		for (int i = 0; i < 16; i++)
		{
			// In the 16-element array of a 4 by 4 matrix, indices 0, 5, 10 and 15 are the
			// diagonal, and i % 5 == 0 picks out just those.
			max = Math.max(max, Math.abs(m._m[i] - ((i % 5 == 0) ? 1 : 0)));
		}
		return max;
	}
	
	private static void assertVector(float x, float y, float z, Vector3 v)
	{
		assertEquals(x, v.x, 1e-4f);
		assertEquals(y, v.y, 1e-4f);
		assertEquals(z, v.z, 1e-4f);
	}
	
	private static void assertColour(float x, float y, float z, float a, Vector4 v)
	{
		assertEquals(x, v.x, 1e-4f);
		assertEquals(y, v.y, 1e-4f);
		assertEquals(z, v.z, 1e-4f);
		assertEquals(a, v.a, 1e-4f);
	}
}
