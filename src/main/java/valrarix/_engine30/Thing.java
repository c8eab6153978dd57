package valrarix._engine30;

/**
 * One object of the scene: a mesh drawn with a texture and shader at origin, turned by angles
 * (axis in x, y, z and degrees in a) and scaled. A thing with a positive sLifetime expires once
 * sTimeElapsed passes it; ThingManager then removes it.
 */
public class Thing
{
	/**
	 * Sets the extra uniforms a thing needs, after its transform and texture are bound.
	 */
	public interface RenderAdditions
	{
		void renderAdditions(RenderManager rm, ShaderProgram sp);
	}
	
	public final Vector3 origin = new Vector3();
	/**
	 * The default is the z axis with angle 0, which means no rotation.
	 */
	public final Vector4 angles = new Vector4(0, 0, 1, 0);
	public final Vector3 scale = new Vector3(1, 1, 1);
	
	public String meshName;
	public String texName;
	public String shaderName;
	/** What kind of thing this is, e.g. "leaf". */
	public String targetName;
	
	/** How far outside the view the origin may be and still count as visible. */
	public float vis_width = 0;
	/** Seconds this thing lives; 0 or less lives forever. */
	public float sLifetime = 0;
	public float sTimeElapsed = 0;
	
	public RenderAdditions renderAdditions = null;
	
	protected boolean visible = true;
	
	/**
	 * Static scratch is shared by every Thing, so it is only used inside the lock on scratchQuat.
	 */
	private static final Vector4 scratchQuat = new Vector4();
	private static final Vector3 scratchAxisX = new Vector3();
	
	public void update(float timeDelta)
	{
		sTimeElapsed += timeDelta;
	}
	
	public boolean isExpired()
	{
		// A thing still lives at exactly its lifetime and expires only once it is past it.
		return sLifetime > 0 && sTimeElapsed > sLifetime;
	}
	
	/**
	 * Turns the thing so its model y axis points along axisY and its z axis along axisZ.
	 */
	public void setOrientation(Vector3 axisY, Vector3 axisZ)
	{
		synchronized (scratchQuat)
		{
			// The x axis is y cross z, which completes the basis from the two given axes.
			Vector3.crossProduct(scratchAxisX, axisY, axisZ);
			Quaternion.fromAxes(scratchQuat, scratchAxisX, axisY, axisZ);
			Quaternion.normalize(scratchQuat);
			Quaternion.toAxisAngle(angles, scratchQuat);
		}
		// toAxisAngle gives radians, but render passes a to matModelRotate as degrees.
		angles.a = (float)Math.toDegrees(angles.a);
	}
	
	/**
	 * Tests the origin against the view: visible when it lies inside the clip volume widened by
	 * vis_width.
	 */
	public void updateVisibility(Matrix4 viewProjection, Matrix4 projection, Vector4 scratch)
	{
		// w is 1 so the view translation applies.
		scratch.set(origin, 1);
		viewProjection.vec4Multiply(scratch, scratch);
		// Turns vis_width into clip-space margins through the projection's x and y scale terms.
		final float marginX = vis_width * Math.abs(projection._m[0]);
		final float marginY = vis_width * Math.abs(projection._m[5]);
		// A point behind the camera, with w at or below -vis_width, is never visible.
		visible = scratch.a > -vis_width
				&& Math.abs(scratch.x) <= scratch.a + marginX
				&& Math.abs(scratch.y) <= scratch.a + marginY;
	}
	
	public void render(RenderManager rm)
	{
		// Uses the result of the last updateVisibility call. A thing counts as visible before the
		// first one.
		if (!visible)
		{
			return;
		}
		final ShaderProgram sp = rm.shaderManager.getProgram(shaderName);
		rm.bind(sp);
		rm.matModelIdentity();
		rm.matModelTranslate(origin.x, origin.y, origin.z);
		rm.matModelRotate(angles.a, angles.x, angles.y, angles.z);
		rm.matModelScale(scale.x, scale.y, scale.z);
		sp.setSample(ShaderProgram.ARG_SAMPLE_DIFFUSE, 0);
		rm.texManager.bindTextureID(texName);
		if (renderAdditions != null)
		{
			renderAdditions.renderAdditions(rm, sp);
		}
		rm.render(rm.meshManager.getMeshByName(meshName));
	}
}
