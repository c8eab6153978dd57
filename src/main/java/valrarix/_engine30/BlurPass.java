/*
 * Blurs a rendered scene in steps that must run in order. start() clears to opaque black and binds
 * an offscreen framebuffer scaled down by the render divisor, and the caller then draws the scene.
 * finish() runs RenderPostBlur over that framebuffer's colour texture into a result sized by the
 * blur divisors, then rebinds the caller's framebuffer. renderToScreen() draws that result on a
 * render-target plane with the "blur_comp" program created in the constructor.
 */
package valrarix._engine30;

import android.opengl.GLES20;

@Deprecated
public class BlurPass
{
  FrameBuffer _fbScene;
  private int samplesCount;
  private float xSampleSpacing = 1.0F;
  private float ySampleSpacing = 1.0F;
  private int divisorBase = 1;
  private int divisorX = 1;
  private int divisorY = 1;
  private final RenderPostBlur postBlur;

  public BlurPass(RenderManager rm, int screenWidth, int screenHeight, int renderRes, int xBlurDiv, int yBlurDiv)
  {
    this.divisorBase = renderRes;
    this.divisorX = xBlurDiv;
    this.divisorY = yBlurDiv;
    this.postBlur = new RenderPostBlur(screenWidth, screenHeight);
    resizeBuffers(screenWidth, screenHeight);
    precache(rm);
  }

  /**
   * Destroys the old framebuffer before creating one for the new size; with divisor 3, a 1920x1080
   * screen gives 640x360.
   */
  public void resizeBuffers(int screenWidth, int screenHeight)
  {
    if (this._fbScene != null)
      this._fbScene.destroy();
    createFrameBuffers(screenWidth, screenHeight);
  }

  private void createFrameBuffers(int sWidth, int sHeight)
  {
    this._fbScene = new FrameBuffer(sWidth / this.divisorBase, sHeight / this.divisorBase, GL20.GL_TEXTURE_2D, GL20.GL_RGBA, GL20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, 0);

    this.postBlur.setResultSize(sWidth / this.divisorX, sHeight / this.divisorY);
  }

  /**
   * Each axis must be 3 or 5, and the larger value is used for both; any other pair is logged and
   * the previous count, initially 0, is kept.
   */
  public void setSampleCounts(int numSamplesX, int numSamplesY)
  {
    if (((numSamplesX == 3) || (numSamplesX == 5)) && ((numSamplesY == 3) || (numSamplesY == 5)))
    {
      this.samplesCount = Math.max(numSamplesX, numSamplesY);
      this.postBlur.setSampleCount(this.samplesCount);
    }
    else
    {
      SysLog.writeD("ERROR: BlurPass only supports sample values of 3 or 5!");
    }
  }

  public void setSampleSpacing(float stepX, float stepY)
  {
    this.xSampleSpacing = stepX;
    this.ySampleSpacing = stepY;
  }

  private void precache(RenderManager rm)
  {
    this.postBlur.reload(rm);
    rm.shaderManager.createProgram("blur_comp", "post_blurpass_vs", "simple_ps");
  }

  public void start(RenderManager rm, int clearMaskBits, boolean forceMask)
  {
    GL20.gl.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
    rm.bindFrameBuffer(this._fbScene, clearMaskBits, forceMask);
  }

  public void finish(RenderManager rm, float aspectRatio, FrameBuffer fb, int clearMaskBits, boolean forceMask)
  {
    float xWidth = 100.0F;
    float yWidth = 100.0F;
    if (aspectRatio > 1.0F) {
      yWidth *= (1.0F / aspectRatio);
    }
    else
      xWidth *= aspectRatio;
    // Integer halving gives 1 for 3 samples and 2 for 5; with no count set it is 0, and so is the
    // blur size.
    int samplePass = this.samplesCount / 2;
    float spaceX = this.xSampleSpacing / xWidth * samplePass;
    float spaceY = this.ySampleSpacing / yWidth * samplePass;
    // Dividing by 1/width multiplies by the result width. E.g. aspect 2, spacing 1 and 5 samples
    // give yWidth 50, spaceX 1/100*2=0.02 and spaceY 0.04, which become 9.6 and 10.8 for a 480x270
    // result.
    spaceX /= 1.0F / this.postBlur.getResultWidth();
    spaceY /= 1.0F / this.postBlur.getResultHeight();
    this.postBlur.setBlurSize(spaceX, spaceY);
    this.postBlur.process(rm, this._fbScene.getColorTextureData());

    rm.bindFrameBuffer(fb, clearMaskBits, forceMask);
  }

  public void renderToScreen(RenderManager rm, float alpha)
  {
    ShaderProgram sp = rm.shaderManager.getProgram("blur_comp");
    Mesh m = rm.meshManager.getMeshByName("plane_rendertarget");

    rm.bind(sp);
    sp.setSample(ShaderProgram.ARG_SAMPLE_DIFFUSE, 0);
    this.postBlur.bindResult();
    // Alpha reaches the shader as the z component of the translation uniform.
    sp.setUniform(ShaderProgram.ARG_UNIFORM_VEC3_TRANSLATION, 0.0F, 0.0F, alpha);
    m.render(sp);
  }
}
