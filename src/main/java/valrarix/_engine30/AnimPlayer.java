package valrarix._engine30;

import java.nio.FloatBuffer;

/**
 * Plays a mesh's animation at a fixed frame rate, looping. It gives the frame pair and blend for
 * vertex-animated meshes and, when the mesh has tags, one bone per tag: the blended rotation and
 * position of each, packed for the u_vec4a_bonequat and u_vec4a_bonepos uniforms.
 */
public class AnimPlayer
{
	private final int frameCount;
	private final float framesPerSecond;
	private final Mesh.Tag[] bones;
	private final FloatBuffer quatBuffer;
	private final FloatBuffer posBuffer;
	private final Vector4 scratchQuat = new Vector4();
	
	private float time = 0;
	private int currentFrame = 0;
	private int blendFrame = 0;
	private float blendAmount = 0;
	
	public AnimPlayer(Mesh mesh, float framesPerSecond)
	{
		this.framesPerSecond = framesPerSecond;
		// Tags are used only when the mesh names them; otherwise bones stays empty and only the
		// frame fields matter.
		bones = (mesh.getTagNames() != null) ? mesh.getTagList() : new Mesh.Tag[0];
		// A tagged mesh takes its frame count from the first tag, so every tag is expected to have
		// that many frames.
		frameCount = (bones.length > 0) ? bones[0].numFrames : mesh.getLastFrame() + 1;
		// At least one vec4 each, so an untagged mesh still gets buffers that are not zero-length.
		quatBuffer = Utility.newFloatBuffer(Math.max(1, bones.length) * 4);
		posBuffer = Utility.newFloatBuffer(Math.max(1, bones.length) * 4);
		// Fills the frame fields and buffers, so the getters are valid before the first frame.
		update(0);
	}
	
	/**
	 * Advances the animation and refills the bone buffers.
	 */
	public void update(float timeDelta)
	{
		time += timeDelta;
		// E.g. 2.55 s at 10 fps over 20 frames gives 25.5 % 20 = 5.5: frame 5, blend toward 6 by
		// 0.5.
		final float frame = (time * framesPerSecond) % frameCount;
		currentFrame = (int)frame;
		// From the last frame it blends toward frame 0, which makes the loop seamless.
		blendFrame = (currentFrame + 1) % frameCount;
		blendAmount = frame - currentFrame;
		
		quatBuffer.position(0);
		posBuffer.position(0);
		for (Mesh.Tag bone : bones)
		{
			bone.calcAnimQuat(scratchQuat, currentFrame, blendFrame, blendAmount);
			quatBuffer.put(scratchQuat.x).put(scratchQuat.y).put(scratchQuat.z).put(scratchQuat.a);
			// scratchQuat is reused for the position only after its quaternion is already in
			// quatBuffer.
			Vector4.mix(scratchQuat, bone.getAnimPos(currentFrame), bone.getAnimPos(blendFrame), blendAmount);
			posBuffer.put(scratchQuat.x).put(scratchQuat.y).put(scratchQuat.z).put(scratchQuat.a);
		}
		quatBuffer.position(0);
		posBuffer.position(0);
	}
	
	public int getCurrentFrame()
	{
		return currentFrame;
	}
	
	public int getBlendFrame()
	{
		return blendFrame;
	}
	
	public float getBlendFrameAmount()
	{
		return blendAmount;
	}
	
	public int getBufferNumBones()
	{
		return bones.length;
	}
	
	public FloatBuffer getCurrentQuatBuffer()
	{
		return quatBuffer;
	}
	
	public FloatBuffer getCurrentPosBuffer()
	{
		return posBuffer;
	}
}
