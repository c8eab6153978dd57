/*
 * Produces light rays from a source texture with two radial blur stages, each drawn once opaque
 * and once added on top; composite then adds the result over the currently bound target. setSize
 * only records a size, and process recreates both frame buffers and refetches the mesh and
 * programs when dirty. The ray origin is held in texture coordinates.
 */
package valrarix._engine30;

public class RenderPostRays
{
	private Mesh plane;
	private ShaderProgram raysProg;
	private ShaderProgram compProgSimple;
	private ShaderProgram compProgTint;

	private int fbWidth = 0;
	private int fbHeight = 0;
	private float raysOriginU = 0.5f;
	private float raysOriginV = 0.5f;
	private FrameBuffer sourceFBBlurred;	// First radial blur pass of the source
	private FrameBuffer resultFB;			// Final rays image, added over the scene in composite()
	private boolean dirty = true;
	private final Vector4 scratchVector4 = new Vector4();

	public RenderPostRays(int width, int height)
	{
		setSize(width, height);
	}

	public RenderPostRays()
	{
		// A zero size makes the first process throw unless setSize is given a positive size first.
		this(0, 0);
	}

	public void loadAssets(RenderManager rm)
	{
		plane = rm.meshManager.getMeshByName("plane_rendertarget");

		raysProg = rm.shaderManager.createProgram("post_rays_radial_rgba", "post_rays_radial_vs",
				"post_rays_rgba_ps");
		compProgSimple = rm.shaderManager.createProgram("post_pass", "post_pass_vs", "simple_ps");
		compProgTint = rm.shaderManager.createProgram("post_tint", "post_pass_vs", "tint_ps");
	}

	public void setSize(int width, int height)
	{
		if (width == fbWidth && height == fbHeight)
		{
			return;
		}

		fbWidth = width;
		fbHeight = height;
		dirty = true;
	}


	public void setRayOrigin(Camera camera, Vector3 position) {
		// The point is projected to clip space, divided by w into normalized device coordinates
		// and mapped from -1..1 to 0..1, so an NDC x of 0 gives u = 0.5 and -1 gives 0.
		scratchVector4.set(position, 1.0f);

		Matrix4 matViewProj = camera.getMatProjCamera();
		matViewProj.vec4Multiply(scratchVector4, scratchVector4);
		scratchVector4.divide(scratchVector4.a);
		
		setRayOrigin(scratchVector4.x * 0.5f + 0.5f, scratchVector4.y * 0.5f + 0.5f);
	}

	public void setRayOrigin(float u, float v)
	{
		raysOriginU = u;
		raysOriginV = v;
	}

	public void setDirty() { dirty = true; }

	public void process(RenderManager rm, TextureManager.TextureInfo source)
	{
		if (dirty)
		{
			createRenderTargets();
			loadAssets(rm);
			dirty = false;
		}

		// === First radial blur: source into sourceFBBlurred, two additive passes

		rm.bind(raysProg);
		rm.bindFrameBuffer(sourceFBBlurred, GL20.GL_COLOR_BUFFER_BIT, true);
		GL20.gl.glDisable(GL20.GL_BLEND);
		// Both draws of a stage share the origin and the fourth component, 32 here and 16 in the
		// second stage; only the third component changes, from 0 to 8.
		raysProg.setUniform(ShaderProgram.ARG_UNIFORM_COLOR0, raysOriginU, raysOriginV, 0.0f, 32.0f);
		GL20.gl.glBindTexture(source.glType, source.glID);
		plane.render(rm.program());

		GL20.gl.glEnable(GL20.GL_BLEND);
		// This blend function stays set into the second stage, which is why its additive draw only
		// re-enables blending.
		GL20.gl.glBlendFunc(GL20.GL_ONE, GL20.GL_ONE);
		raysProg.setUniform(ShaderProgram.ARG_UNIFORM_COLOR0, raysOriginU, raysOriginV, 8.0f, 32.0f);
		plane.render(rm.program());

		// === Second radial blur: sourceFBBlurred into resultFB
		rm.bindFrameBuffer(resultFB, GL20.GL_COLOR_BUFFER_BIT, true);
		GL20.gl.glDisable(GL20.GL_BLEND);
		raysProg.setUniform(ShaderProgram.ARG_UNIFORM_COLOR0, raysOriginU, raysOriginV, 0.0f, 16.0f);
		sourceFBBlurred.bindColorTexture();
		plane.render(rm.program());

		GL20.gl.glEnable(GL20.GL_BLEND);
		raysProg.setUniform(ShaderProgram.ARG_UNIFORM_COLOR0, raysOriginU, raysOriginV, 8.0f, 16.0f);
		plane.render(rm.program());
	}

	public void composite(RenderManager rm, float alpha)
	{
		// A fully faded effect draws nothing; below 1 the tint program scales all four channels by
		// alpha, while 1 or more uses the plain copy program.
		if (alpha <= 0.0f)
		{
			return;
		}

		// Scale the rays by alpha when partly faded
		if (alpha < 1.0f)
		{
			rm.bind(compProgTint);
			compProgTint.setUniform(ShaderProgram.ARG_UNIFORM_COLOR0, alpha, alpha, alpha, alpha);
		}
		else
		{
			rm.bind(compProgSimple);
		}

		resultFB.bindColorTexture();
		GL20.gl.glDisable(GL20.GL_DEPTH_TEST);
		GL20.gl.glEnable(GL20.GL_BLEND);
		GL20.gl.glBlendFunc(GL20.GL_ONE, GL20.GL_ONE);

		// rm.render uploads the transform matrices, so rm needs a camera here, unlike the passes
		// in process that render the plane directly.
		rm.render(plane);
	}

	public void destroyRenderTargets()
	{
		if (sourceFBBlurred != null)
		{
			sourceFBBlurred.destroy();
			sourceFBBlurred = null;
		}
		if (resultFB != null)
		{
			resultFB.destroy();
			resultFB = null;
		}

		dirty = true;
	}

	// ===========================================================
	//
	//	Helpers
	//
	// ===========================================================

	private void createRenderTargets()
	{
		destroyRenderTargets();

		if (fbWidth <= 0 || fbHeight <= 0)
		{
			String message = String.format("RenderPostRays: Invalid size (%d x %d)", fbWidth, fbHeight);
			throw new RuntimeException(message);
		}

		sourceFBBlurred = new FrameBuffer(fbWidth, fbHeight, GL20.GL_TEXTURE_2D, GL20.GL_RGBA);
		resultFB = new FrameBuffer(fbWidth, fbHeight, GL20.GL_TEXTURE_2D, GL20.GL_RGBA);
	}
}
