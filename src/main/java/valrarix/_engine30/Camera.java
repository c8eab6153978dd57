package valrarix._engine30;

/**
 Manages camera commands and related matrices.
 */
public class Camera {
	/* Modes */
	public static final int MODE_ORTHO = 0;
	public static final int MODE_PERSPECTIVE = 1;
	
	/**
	 * Set by every change to lens, position or mode; it is never cleared in this class.
	 */
	protected boolean rmNeedsUpdate;
	
	private final Matrix4 matProject = new Matrix4();
	private final Matrix4 matCamera = new Matrix4();
	private final Matrix4 matProjCamera = new Matrix4();
	
	private boolean matProjectDirty = true;
	private boolean matCameraDirty = true;
	
	/* Perspective vars */
	private int camMode = MODE_ORTHO;
	private float perFovY = 60.0f;
	private float perNearClip = 1;
	private float perFarClip = 1000.0f;
	/**
	 * Used only by the perspective projection and by getFOVHorizontal; the default is portrait,
	 * height over width 16:9.
	 */
	private float aspectRatio = 9.0f/16.0f;
	
	private float orthoLeft = -1.0f;
	private float orthoRight = 1.0f;
	private float orthoBottom = -1.0f;
	private float orthoTop = 1.0f;
	private float orthoNear = 0.0f;
	private float orthoFar = 1.0f;
	
	private final Vector3 posOrigin = new Vector3();
	private final Vector3 posLookAt = new Vector3(0,1,0);
	private final Vector3 up = new Vector3(0,0,1);
	
	private final Vector3 viewDirection = new Vector3();
	private boolean viewDirectionDirty = true;
	
	public Camera(int startingMode) {
		setMode(startingMode);
	}

	
	/**
	 * Picks the narrower axis: for wide screens (aspect > 1) the given FOV is taken as horizontal
	 * and converted, otherwise it is already vertical.
	 */
	static public float fovCircularToVertical(float fovCircular, float aspectRatio) {
		return (aspectRatio > 1.0f) ? fovHorizontalToVertical(fovCircular, aspectRatio) : fovCircular;
	}
	static public float fovCircularToHorizontal(float fovCircular, float aspectRatio) {
		return (aspectRatio < 1.0f) ? fovVerticalToHorizontal(fovCircular, aspectRatio) :  fovCircular;
	}
	/**
	 * Example: 90 degrees horizontal at aspect 2 gives tan 45 = 1, atan(0.5) is about 26.57, so
	 * about 53.13 degrees vertical.
	 */
	static public float fovHorizontalToVertical(float fovHorizontal, float aspectRatio) {
		final double fovHHalfTan = Math.tan(Math.toRadians(fovHorizontal/2));
		final double fovVHalfDeg = Math.toDegrees(Math.atan(fovHHalfTan / aspectRatio));
		final float fovVertical = (float) (fovVHalfDeg * 2);
		return fovVertical;
	}
	static public float fovVerticalToHorizontal(float fovVertical, float aspectRatio) {
		final double fovVHalfTan = Math.tan(Math.toRadians(fovVertical/2));
		final double fovHHalfDeg = Math.toDegrees(Math.atan(fovVHalfTan * aspectRatio));
		final float fovHorizontal = (float) (fovHHalfDeg * 2);
		return fovHorizontal;
	}

	/**
	 * Example: 90 degrees at distance 10 gives 2 * tan 45 * 10 = 20 units across.
	 */
	static public float fovSizeAtDistance(float fov, float distance) {
		final float fovHalfTan = (float) Math.tan(Math.toRadians(fov / 2));
		final float size = 2 * fovHalfTan * distance;
		return size;
	}
	
	static public float fovDistanceForSize(float fov, float size) {
		final float fovHalfTan = (float) Math.tan(Math.toRadians(fov / 2));
		final float distance = size / (2 * fovHalfTan);
		return distance;
	}
	/**
	 * Treats size as the half-width: 2 * atan(size / distance), unlike fovSizeAtDistance, which
	 * returns the full width.
	 */
	static public float fovForSizeAtDistance(float size, float distance) {
		final float fovHalfDeg = (float) Math.toDegrees(Math.atan(size / distance));
		final float fov = 2 * fovHalfDeg;
		return fov;
	}

	/** Resets back to a default camera position. Look direction is up, with default size 2 (from -1 to 1) with an upright lens. */
	public void setIdentity() {
		// Bottom is 1 and top is -1 here, which flips the vertical axis relative to the field
		// defaults.
		setLensOrtho(-1, 1, 1, -1, -1, 1);
		setPositionAndLook(0, 0, 0, 0, 0, 1, 0, -1, 0);
	}
	
	/** Sets the lens mode for this camera. Only ortho and perspective modes are allowed
	 * @param mode Ortho or Perspective mode to set this camera to
	 */
	public void setMode(int mode) {
		// Any int is stored; values other than MODE_ORTHO are treated as perspective when the
		// projection is built.
		camMode = mode;
		matCameraDirty = true;
		matProjectDirty = true;
		viewDirectionDirty = true;
		rmNeedsUpdate = true;
	}
	
	/** Sets the Camera matrix directly. */
	public void setMatCamera(Matrix4 newMatCamera) {
		matCamera.set(newMatCamera);
		matCameraDirty = false;
		rmNeedsUpdate = true;
		// The combined matrix is recomputed at once, using whatever projection is currently
		// stored, even if that projection is still marked dirty; getMatProjCamera refreshes it
		// afterwards when needed.
		Matrix4.matrixMultiply(matProjCamera, matProject, matCamera);
	}
	
	/** Sets the projection matrix directly. */
	public void setMatProject(Matrix4 newMatProject) {
		matProject.set(newMatProject);
		matProjectDirty = false;
		rmNeedsUpdate = true;
		// Recomputed with the stored camera matrix, which may be stale until getMatProjCamera
		// refreshes it.
		Matrix4.matrixMultiply(matProjCamera, matProject, matCamera);
	}
	
	/** Moves the origin of the camera */
	public void setPosition(float eyeX, float eyeY, float eyeZ) {
		if (posOrigin.x != eyeX || posOrigin.y != eyeY || posOrigin.z != eyeZ) {
			posOrigin.x = eyeX;
			posOrigin.y = eyeY;
			posOrigin.z = eyeZ;
			matCameraDirty = true;
			viewDirectionDirty = true;
			rmNeedsUpdate = true;
		}
	}

	/** Sets the point the camera is looking at, keeping the camera origin in place. */
	public void setLook(float lookX, float lookY, float lookZ) {
		if (posLookAt.x != lookX || posLookAt.y != lookY || posLookAt.z != lookZ) {
			posLookAt.x = lookX;
			posLookAt.y = lookY;
			posLookAt.z = lookZ;
			matCameraDirty = true;
			viewDirectionDirty = true;
			rmNeedsUpdate = true;
		}
	}
	
	/** Sets the up vector of the camera. (0,0,1) by default. */
	public void setUp(float upX, float upY, float upZ) {
		if (up.x != upX || up.y != upY || up.z != upZ) {
			up.x = upX;
			up.y = upY;
			up.z = upZ;
			// Up does not affect the view direction, so viewDirectionDirty is left unchanged here.
			matCameraDirty = true;
			rmNeedsUpdate = true;
		}
	}
	
	/** Sets all camera's properties at once. 
	 * @param eyeX X location of the camera, the "origin" if you will.
	 * @param eyeY Y location of the camera.
	 * @param eyeZ Z location of the camera.
	 * @param lookX X location of where the camera is facing. 
	 * @param lookY Y location of where the camera is facing. 
	 * @param lookZ Z location of where the camera is facing. 
	 * @param upX X direction of where the top of the camera is.
	 * @param upY Y direction of where the top of the camera is.
	 * @param upZ Z direction of where the top of the camera is.
	 */
	public void setPositionAndLook(float eyeX, float eyeY, float eyeZ, float lookX, float lookY, float lookZ, float upX, float upY, float upZ) {
		if (posOrigin.x != eyeX || posOrigin.y != eyeY || posOrigin.z != eyeZ
				|| posLookAt.x != lookX || posLookAt.y != lookY || posLookAt.z != lookZ
				|| up.x != upX || up.y != upY || up.z != upZ) {
			posOrigin.x = eyeX;
			posOrigin.y = eyeY;
			posOrigin.z = eyeZ;
			posLookAt.x = lookX;
			posLookAt.y = lookY;
			posLookAt.z = lookZ;
			up.x = upX;
			up.y = upY;
			up.z = upZ;
			matCameraDirty = true;
			viewDirectionDirty = true;
			rmNeedsUpdate = true;
		}
	}
	
	/** Sets the minimum and maximum viewable area used by the orthographic projection. Does not change the camera mode. */
	public void setLensOrtho(float minX, float maxX, float minY, float maxY, float minZ, float maxZ) {
		if (minX != orthoLeft || maxX != orthoRight
			|| minY != orthoBottom || maxY != orthoTop
			|| minZ != orthoNear || maxZ != orthoFar) {
			matProjectDirty = true;
			rmNeedsUpdate = true;
			orthoLeft = minX;
			orthoRight = maxX;
			orthoBottom = minY;
			orthoTop = maxY;
			orthoNear = minZ;
			orthoFar = maxZ;
		}
	}
	
	/** Sets the lens parameters used by the perspective projection. Does not change the camera mode. */
	public void setLensPerspective(float aFovY, float aNearClipDist, float aFarClipDist) {
		if (perFovY != aFovY || perNearClip != aNearClipDist || perFarClip != aFarClipDist) {
			matProjectDirty = true;
			rmNeedsUpdate = true;
			perFovY = aFovY;
			perNearClip = aNearClipDist;
			perFarClip = aFarClipDist;
		}
	}

	/** Gets the FOV in degrees defined by the camera Lens. Not relevant for Orthographic mode. */
	public float getFOVVertical() {
		return perFovY;
	}
	
	/** Gets the horizontal FOV in degrees, as defined by the vertical FOV and the aspect ratio. */
	public float getFOVHorizontal() {
		return fovVerticalToHorizontal(perFovY, aspectRatio);
	}
	
	/** Gets the length of camera frustum at the specified distance, along the horizontal axis. Supports Ortho projection. */
	public float getFOVHorizontalSize(float distance) {
		// Ortho ignores distance and returns the fixed lens width.
		return (camMode == MODE_ORTHO) ? (orthoRight-orthoLeft) :
			fovSizeAtDistance(getFOVHorizontal(), distance);
	}

	/** Gets the length of camera frustum at the specified distance, along the vertical axis. Supports Ortho projection. */
	public float getFOVVerticalSize(float distance) {
		return (camMode == MODE_ORTHO) ? (orthoTop-orthoBottom) : 
			fovSizeAtDistance(getFOVVertical(), distance);
	}
	
	/** Sets the camera's aspect ratio. */
	public void setAspectRatio(float aAspectRatio) {
		if (aspectRatio != aAspectRatio) {
			matProjectDirty = true;
			rmNeedsUpdate = true;
			aspectRatio = aAspectRatio;
		}
	}
	
	/** Gets the camera's aspect ratio. */
	public float getAspectRatio() {
		return aspectRatio;
	}

	/** Copies an existing camera (matrix and lens) into this camera. NOTE: This is NOT the same as simply copying the matrix! */
	public void copyExistingCamera(Camera c) {
		setMode(c.camMode);
		// Only the lens for the source's active mode is copied; the other lens keeps this camera's
		// values.
		if (c.camMode == MODE_ORTHO) setLensOrtho(c.orthoLeft, c.orthoRight, c.orthoBottom, c.orthoTop, c.orthoNear, c.orthoFar);
		else setLensPerspective(c.perFovY, c.perNearClip, c.perFarClip);
		setPositionAndLook(c.posOrigin.x, c.posOrigin.y, c.posOrigin.z, c.posLookAt.x, c.posLookAt.y, c.posLookAt.z, c.up.x, c.up.y, c.up.z);
		setAspectRatio(c.aspectRatio);
	}

	/** Get the position of the camera origin (the actual point of the eye irl) */
	public Vector3 getPosition() {
		// Returns the live internal vector; changing it bypasses the dirty flags, so cached
		// matrices are not refreshed.
		return posOrigin;
	}
	
	/** Get a vector pointing at where the camera is looking at. This does not have to point precisely at a point in the world, it can sail off into the horizon. */
	public Vector3 getLook() {
		return posLookAt;
	}
	
	/** Get the vector that is pointing towards the top of the screen. */
	public Vector3 getUp() {
		return up;
	}
	
	/** Gets the direction the camera is facing */
	public Vector3 getDirection() {
		// The direction is normalized lazily and cached; if look equals origin, the difference is
		// a zero vector before normalizing.
		if (viewDirectionDirty) {
			viewDirection.set(posLookAt);
			viewDirection.subtract(posOrigin);
			viewDirection.normalize();
			viewDirectionDirty = false;
		}
		return viewDirection;
	}
	
	/** Retrieves the current camera matrix. The matrix is only updated when the camera is moved. */
	public Matrix4 getMatCamera() {
		if (matCameraDirty) refreshMatCamera();
		return matCamera;
	}
	
	/** Retrieves the current projection matrix. The matrix is only updated when the camera lens is changed. */
	public Matrix4 getMatProjection() {
		if (matProjectDirty) refreshMatProjection();
		return matProject;
	}
	
	public Matrix4 getMatProjCamera() {
		// Both refreshes must run before returning, since each one rewrites matProjCamera from the
		// current pair of matrices.
		if (matCameraDirty) refreshMatCamera();
		if (matProjectDirty) refreshMatProjection();
		return matProjCamera;
	}

	private void refreshMatProjection() {
		if (camMode == MODE_ORTHO) matProject.matrixOrtho(orthoLeft, orthoRight, orthoBottom, orthoTop, orthoNear, orthoFar);
		else matProject.matrixPerspective(perFovY, aspectRatio, perNearClip, perFarClip);
		// Caches the combined projection-times-camera product, so it stays correct whenever either
		// factor is rebuilt.
		Matrix4.matrixMultiply(matProjCamera, matProject, matCamera);
		matProjectDirty = false;
	}

	/** Calculates the cameras directional properties. Called when movement commands are sent. */
	private void refreshMatCamera() {
		// The camera matrix is rebuilt from the stored eye, look and up vectors, so a matrix set
		// through setMatCamera is lost on the next movement call that marks it dirty.
		matCamera.lookAt(posOrigin.x, posOrigin.y, posOrigin.z, posLookAt.x, posLookAt.y, posLookAt.z, up.x, up.y, up.z);
		Matrix4.matrixMultiply(matProjCamera, matProject, matCamera);
		matCameraDirty = false;
	}
}
