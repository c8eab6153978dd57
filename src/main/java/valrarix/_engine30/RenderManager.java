package valrarix._engine30;

/*
 * Handles current GL mesh, texture, and shader state
 */

public final class RenderManager {
	public final MeshManager meshManager = new MeshManager();
	public final TextureManager texManager = new TextureManager();
	public final ShaderManager shaderManager = new ShaderManager();
	

	private final BaseRenderer owner;
	String deviceName;
	private boolean perfClearColorOnFBOBind;

	/// Camera

	private Camera camera = null;
	
	/// Transform matrixes
	
	private final Matrix4 tMatModel = new Matrix4();
	private boolean tMatModelDirty = true;

	final Matrix4 tMatModelInverse = new Matrix4();
	private boolean tMatModelInverseDirty = true;
	
	final Matrix4 tMatModelView = new Matrix4();
	private boolean tMatModelViewDirty = true;
	
	final Matrix4 tMatModelViewInverse = new Matrix4();
	private boolean tMatModelViewInverseDirty = true;
	
	final Matrix4 tMatModelViewProj = new Matrix4();
	private boolean tMatModelViewProjInverseDirty = true;
	
	final Matrix4 tMatModelViewProjInverse = new Matrix4();

	/// Shader program

	private ShaderProgram program = null;	// Strong ref to bound program, or null for none.

	/**
	 * Bound program, camera and the model matrix all start unset; a camera must be set and a
	 * program bound before any render or bindTransforms call.
	 */
	public RenderManager(BaseRenderer owner) {
		this.owner = owner;
	}

	public void bind(ShaderProgram prog) {
		// Rebinding the same program is skipped. The old program's unbind runs before the switch,
		// and null binds program 0.
		if (prog != program) {
			if (program != null) {
				program.unbind();
			}

			program = prog;
			GL20.gl.glUseProgram(program == null ? 0 : program.getID());
		}
	}

	public ShaderProgram program() {
		return program;
	}

	//==============================================================
	//
	//	Render
	//
	//--------------------------------------------------------------

	public void render(Mesh mesh) {
		bindTransforms();
		mesh.render(program);
	}

	public void renderSkinned(Mesh mesh, AnimPlayer ap) {
		bindTransforms();
		mesh.renderSkinned(program, ap);
	}

	public void renderFrame(Mesh mesh, int frameNum) {
		bindTransforms();
		mesh.renderFrame(program, frameNum);
	}

	public void renderFrameBlend(Mesh mesh, int frameNum, int frameBlend, float blendAmount) {
		bindTransforms();
		mesh.renderFrameBlend(program, frameNum, frameBlend, blendAmount);
	}

	//==============================================================
	//
	//	Frame Buffer
	//
	//--------------------------------------------------------------

	public void bindFrameBuffer(FrameBuffer target, int clearMask, boolean canClearColor) {
		if (target == null) {
			GL20.gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, 0);
			// With no owner the viewport is left as it was.
			if (owner != null) {
				GL20.gl.glViewport(0, 0, owner.surfaceWidth(), owner.surfaceHeight());
			}
		} else {
			target.bind();
			GL20.gl.glViewport(0, 0, target.getWidth(), target.getHeight());
		}
		
		// On Adreno renderers, also clear color on bind whenever the caller allows it.
		
		if (deviceName == null) {
			deviceName = GL20.gl.glGetString(GL20.GL_RENDERER);
			perfClearColorOnFBOBind = deviceName.contains("Adreno");
		}

		if (perfClearColorOnFBOBind && canClearColor)
		{
			clearMask |= GL20.GL_COLOR_BUFFER_BIT;
		}
		
		// The depth mask is forced on because glClear respects it. A pass that left depth writes
		// off would otherwise not clear depth.
		if (clearMask != 0) {
			if ((clearMask & GL20.GL_DEPTH_BUFFER_BIT) != 0) {
				GL20.gl.glDepthMask(true);
			}

			GL20.gl.glClear(clearMask);
		}
	}
	
	//==============================================================
	//
	//	Lifecycle
	//
	//--------------------------------------------------------------

	public void onContextChanged() {
		// After a context change all GL objects are gone. The managers drop their handles so the
		// objects are recreated, and GL20.gl.enumerate runs last.
		meshManager.unload();
		texManager.unload();
		shaderManager.unload();

		GL20.gl.enumerate();
	}

	/**
	 * <p>Transforms the vector by the MODEL VIEW PROJECTION matrix computed by this
	 * manager.</p>
	 * 
	 * @param dest - The destination vector.
	 * @param vIn - The source vector.  Can be the same as dest.
	 */
	public void transformVec4(Vector4 dest, Vector4 vIn) {
		getModelViewProj();
		tMatModelViewProj.vec4Multiply(dest, vIn);
	}

	//==============================================================
	//
	//	Transform Matrixes
	//
	//--------------------------------------------------------------

	// Returns modelViewProj matrix.  The result is invalidated when
	// the existing model or projection for the camera changes.
	public Matrix4 getModelViewProj() {
		// The model-view-projection matrix is rebuilt only when the camera flags a change or the
		// model matrix moved. Clearing camera.rmNeedsUpdate in cameraChanged means one camera
		// shared by two managers would update only the first to ask.
		cameraChanged();
		if (tMatModelDirty) {
			final Matrix4 tMatProjView = camera.getMatProjCamera();
			Matrix4.matrixMultiply(tMatModelViewProj, tMatProjView, tMatModel);

			tMatModelDirty = false;
		}

		return tMatModelViewProj;
	}

	public Matrix4 getModelViewProjInverse()
	{
		cameraChanged();
		if (tMatModelViewProjInverseDirty) {
			Matrix4.invert(tMatModelViewProjInverse, getModelViewProj());
			tMatModelViewProjInverseDirty = false;
		}

		return tMatModelViewProjInverse;
	}

	//=====================================
	// Model / View / etc. methods
	//=====================================
	
	public Matrix4 getModelView() {
		cameraChanged();
		if (tMatModelViewDirty) {
			Matrix4.matrixMultiply(tMatModelView, camera.getMatCamera(), tMatModel);
			tMatModelViewDirty = false;
		}
		
		return tMatModelView;
	}
	
	public Matrix4 getModelViewInverse() {
		cameraChanged();
		if (tMatModelViewInverseDirty)
		{
			Matrix4.invert(tMatModelViewInverse, getModelView());
			tMatModelViewInverseDirty = false;
		}
		
		return tMatModelViewInverse;
	}
	
	/**
	 * A camera move or a new camera dirties every cached product that holds the view or the
	 * projection, whichever of them is asked for first.
	 */
	private void cameraChanged() {
		if (camera.rmNeedsUpdate) {
			tMatModelDirty = true;
			tMatModelViewDirty = true;
			tMatModelViewInverseDirty = true;
			tMatModelViewProjInverseDirty = true;
			camera.rmNeedsUpdate = false;
		}
	}
	
	public Matrix4 getModelInverse() {
		if (tMatModelInverseDirty)
		{
			Matrix4.invert(tMatModelInverse, tMatModel);
			tMatModelInverseDirty = false;
		}
		
		return tMatModelInverse;
	}
	
	public void matModelGet(Matrix4 mat) {
		mat.set(tMatModel);
	}
	
	public void matModelSet(Matrix4 mat) {
		tMatModel.set(mat);
		
		// Every cached product depends on the model matrix, so each mutator must raise all five
		// flags together. Missing one leaves a stale uniform.
		tMatModelDirty = true;					// Cascade a dirty flag
		tMatModelInverseDirty = true;
		tMatModelViewDirty = true;
		tMatModelViewInverseDirty = true;
		tMatModelViewProjInverseDirty = true;
	}
	
	public void matModelTranslate(float x, float y, float z) {
		tMatModel.translate(x, y, z);
		
		tMatModelDirty = true;					// Cascade a dirty flag
		tMatModelInverseDirty = true;
		tMatModelViewDirty = true;
		tMatModelViewInverseDirty = true;
		tMatModelViewProjInverseDirty = true;
	}
	
	public void matModelScale(float x, float y, float z) {
		tMatModel.scale(x, y, z);
		
		tMatModelDirty = true;					// Cascade a dirty flag
		tMatModelInverseDirty = true;
		tMatModelViewDirty = true;
		tMatModelViewInverseDirty = true;
		tMatModelViewProjInverseDirty = true;
	}
	
	public void matModelRotate(float angle, float x, float y, float z) {
		tMatModel.rotate(angle, x, y, z);

		tMatModelDirty = true;					// Cascade a dirty flag
		tMatModelInverseDirty = true;
		tMatModelViewDirty = true;
		tMatModelViewInverseDirty = true;
		tMatModelViewProjInverseDirty = true;
	}

	public void matModelCreateRotation(float angle, float x, float y, float z) {
		tMatModel.createRotation(angle, x, y, z);

		tMatModelDirty = true;					// Cascade a dirty flag
		tMatModelInverseDirty = true;
		tMatModelViewDirty = true;
		tMatModelViewInverseDirty = true;
		tMatModelViewProjInverseDirty = true;
	}

	public void matModelIdentity() {
		// Skipping an identity reset keeps the caches valid and avoids recomputing the products.
		if (!tMatModel.isIdentity()) {
			tMatModel.setIdentity();
			
			tMatModelDirty = true;				// Cascade a dirty flag
			tMatModelInverseDirty = true;
			tMatModelViewDirty = true;
			tMatModelViewInverseDirty = true;
			tMatModelViewProjInverseDirty = true;
		}
	}

	//==============================================================
	//
	//	Camera
	//
	//--------------------------------------------------------------
	
	public void setCamera(Camera c) {
		camera = c;
		camera.rmNeedsUpdate = true;
	}

	public Camera getCamera() {
		return camera;
	}

	//==============================================================

	// Uploads the transform matrices to the bound program; the optional ones
	// only when the program uses them.
	public void bindTransforms() {
		if (camera == null) {
			SysLog.writeD("ERROR: No Camera defined!");
		} else {
			// The optional matrices are computed lazily and only when the program declares them,
			// so inverses are never taken for shaders that do not use them. The program must not
			// be null here.
			if (program.hasArgument(ShaderProgram.ARG_UNIFORM_MATRIX_MODELVIEW)) {
				program.setUniform(ShaderProgram.ARG_UNIFORM_MATRIX_MODELVIEW, getModelView());
			}

			if (program.hasArgument(ShaderProgram.ARG_UNIFORM_MATRIX_MODEL_INVERSE)) {
				program.setUniform(ShaderProgram.ARG_UNIFORM_MATRIX_MODEL_INVERSE, getModelInverse());
			}

			if (program.hasArgument(ShaderProgram.ARG_UNIFORM_MATRIX_MODELVIEW_INVERSE)) {
				program.setUniform(ShaderProgram.ARG_UNIFORM_MATRIX_MODELVIEW_INVERSE,
						getModelViewInverse());
			}

			program.setUniform(ShaderProgram.ARG_UNIFORM_MATRIX_MODEL, tMatModel);
			program.setUniform(ShaderProgram.ARG_UNIFORM_MATRIX_VIEW, camera.getMatCamera());
			program.setUniform(ShaderProgram.ARG_UNIFORM_MATRIX_PROJECTION, camera.getMatProjection());
			program.setUniform(ShaderProgram.ARG_UNIFORM_MATRIX_MODELVIEWPROJ, getModelViewProj());
		}
	}
}
