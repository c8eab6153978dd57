/*
 * Blurs a source texture in two separable passes, horizontally into a work frame buffer and then
 * vertically into a result frame buffer that bindResult exposes. The setters only record settings,
 * and process rebuilds both targets whenever the size changed or release ran. reload must run
 * before process so the three blur programs exist.
 */
package valrarix._engine30;

/**
 * <p>Applies a separable blur to the source TextureInfo.</p>
 */

public class RenderPostBlur
{
	private float filterExtentH;
	private float filterExtentV;
	private FrameBuffer fbWork;
	private FrameBuffer fbResult;
	private int fbWidth = 0;
	private int fbHeight = 0;
	private boolean fbDirty = true;
	
	private int taps;
	private final Vector4 weights = new Vector4();
	private String shaderName;

	public RenderPostBlur(int width, int height)
	{
		setResultSize(width, height);
		setBlurSize(2);
		setSampleCount(5);
	}
	
	// ======
	// BUILD
	// ======
	
	public void setBlurSize(float radius) { setBlurSize(radius, radius); }
	public void setBlurSize(float extentX, float extentY)
	{
		filterExtentH = extentX;
		filterExtentV = extentY;
	}

	public void setSampleCount(int samples)
	{
		// Any count is snapped to 3, 5 or 7 taps, so 4 and 6 both become 5, and each tap count has
		// its own sigma and a shader named after it, such as post_blur_5.
		if (samples <= 3)
		{
			taps = 3;
			gaussianWeights(weights, taps, 1.34);
		}
		else if (samples >= 7)
		{
			taps = 7;
			gaussianWeights(weights, taps, 1.78);
		}
		else
		{
			taps = 5;
			gaussianWeights(weights, taps, 1.54);
		}
		
		shaderName = String.format("post_blur_%d", taps);
	}
	
	/**
	 * Equal sizes return early, so calling this every frame does not force the targets to be
	 * rebuilt.
	 */
	public void setResultSize(int width, int height)
	{
		if (width == fbWidth && height == fbHeight)
			return;
		
		fbWidth = width;
		fbHeight = height;
		fbDirty = true;
	}

	public int getResultWidth() { return fbWidth; }
	public int getResultHeight() { return fbHeight; }
	
	// ======
	// USE
	// ======
	
	public void bindResult() { fbResult.bindColorTexture(); } 
	public void process(RenderManager rm, TextureManager.TextureInfo source)
	{
		if (fbDirty)
		{
			fbWork = replaceRenderTarget(fbWork, fbWidth, fbHeight);
			fbResult = replaceRenderTarget(fbResult, fbWidth, fbHeight);
			fbDirty = false;
		}
		
		ShaderProgram progBlur = rm.shaderManager.getProgram(shaderName);
		rm.bind(progBlur);

		GL20.gl.glDisable(GL20.GL_BLEND);

		// Pass 1  -  Copy the source texture to fbWork, blurring horizontally.
		
		rm.bindFrameBuffer(fbWork, 0, true);
		progBlur.setUniform(ShaderProgram.ARG_UNIFORM_COLOR0, weights);	// tap weights
		
		// The step between taps is the extent in texels turned into texture coordinates, for
		// example 2 / 512 = 0.0039 for a 512-wide target.
		float sampleSize = 1.0f / (float)fbWidth * filterExtentH;
		progBlur.setUniform(ShaderProgram.ARG_UNIFORM_VEC2_SIZE, sampleSize, 0.0f);	// step between taps
		progBlur.setSample(ShaderProgram.ARG_SAMPLE_DIFFUSE, 0);
		GL20.gl.glBindTexture(source.glType, source.glID);

		Mesh plane = rm.meshManager.getMeshByName("plane_rendertarget");
		plane.render(progBlur);
		
		// Pass 2  -  Copy fbWork to fbResult, blurring vertically.
		
		rm.bindFrameBuffer(fbResult, 0, true);
		sampleSize = 1.0f / (float)fbHeight * filterExtentV;
		progBlur.setUniform(ShaderProgram.ARG_UNIFORM_VEC2_SIZE, 0.0f, sampleSize);
		// The second pass reads the horizontally blurred work target instead of the source, which
		// gives the full two-dimensional blur.
		fbWork.bindColorTexture();
		plane.render(progBlur);
	}

	public void reload(RenderManager rm) 
	{  
		rm.shaderManager.createProgram("post_blur_3", "post_blur_3_vs", "post_blur_3_ps");
		rm.shaderManager.createProgram("post_blur_5", "post_blur_5_vs", "post_blur_5_ps");
		rm.shaderManager.createProgram("post_blur_7", "post_blur_7_vs", "post_blur_7_ps");

		// Dropping the render targets sets fbDirty, so the next process recreates them.
		release();
	}
	
	public void release()
	{
		fbWork = replaceRenderTarget(fbWork, 0, 0);
		fbResult = replaceRenderTarget(fbResult, 0, 0);
		fbDirty = true;
	}
	
	// ===============================================
	//
	//	Helpers
	//
	// ===============================================
	
	private static void gaussianWeights(Vector4 dest, int taps, double sigma)
	{
		// Weights past the tap count stay zero, and the sum counts each offset twice for both
		// sides of the centre, so x + 2(y + z + a) = 1; with 3 taps and sigma 1.34 this gives
		// about 0.40 for the centre and 0.30 for each neighbour.
		double w3 = (taps > 5 ? gaussianWeight(3.0f, sigma) : 0.0f);
		double w2 = (taps > 3 ? gaussianWeight(2.0f, sigma) : 0.0f);
		double w1 = gaussianWeight(1.0f, sigma);
		double w0 = gaussianWeight(0.0f, sigma);
		
		double wSum = w3 + w2 + w1 + w0 + w1 + w2 + w3;
		dest.x = (float)(w0 / wSum);
		dest.y = (float)(w1 / wSum);
		dest.z = (float)(w2 / wSum);
		dest.a = (float)(w3 / wSum);
	}
	
	private static double gaussianWeight(double offset, double sigma)
	{
		double sigmaSquare = sigma * sigma;
		double exponent = -(offset * offset / (2.0 * sigmaSquare));
		double denominator = Math.sqrt(2.0 * Math.PI * sigmaSquare);
		
		return 1.0 / denominator * Math.pow(Math.E, exponent);
	}
	
	private static FrameBuffer replaceRenderTarget(FrameBuffer fb, int width, int height)
	{
		if (fb != null)
		{
			fb.destroy();
		}
		
		// A zero or negative size yields null, which release uses to free targets without making
		// new ones.
		return (width > 0 && height > 0
						? new FrameBuffer(width, height, GL20.GL_TEXTURE_2D, GL20.GL_RGBA)
						: null);
	}
}
