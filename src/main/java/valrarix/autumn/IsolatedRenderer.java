/*
 * Draws an autumn tree scene each frame: static and falling leaves, trunk and branch meshes, a
 * curved background, additive light shafts and drifting fluff particles, with part of the scene
 * passed through a blur pass. Every preference is re-read whenever any one changes, and that
 * listener and onDrawFrame are synchronized on this object, so a frame never sees leaves
 * half-respawned. Light and fog colours come either from a fixed preference colour or from four
 * time-of-day colours blended by the clock and last known GPS position. onContextChanged must run
 * before the first onDrawFrame, because it creates the blur pass, shaders, camera path and leaf
 * tags that drawing relies on. Many fields are static, so their values are shared by every
 * instance.
 */
package valrarix.autumn;

import android.content.Context;
import android.content.SharedPreferences;

import valrarix._engine30.AppContext;
import valrarix._engine30.BaseRenderer;
import valrarix._engine30.BlurPass;
import valrarix._engine30.Camera;
import valrarix._engine30.CurvedPath;
import valrarix._engine30.GL20;
import valrarix._engine30.GlobalRand;
import valrarix._engine30.GlobalTime;
import valrarix._engine30.Mesh;
import valrarix._engine30.MeshManager;
import valrarix._engine30.ShaderProgram;
import valrarix._engine30.ThingManager;
import valrarix._engine30.Utility;
import valrarix._engine30.Vector3;
import valrarix._engine30.Vector4;
import valrarix.skymanager.TimeOfDay;

import java.util.Calendar;

/**
 * One instance both renders and listens for preference changes; it registers itself in the
 * constructor and unregisters in onDestroy.
 */
public class IsolatedRenderer extends BaseRenderer 
implements SharedPreferences.OnSharedPreferenceChangeListener {

	// ----------------------------------------------------------------
	// Constants / Public Static Members
	// ----------------------------------------------------------------

	static String pref_tree, pref_bg, pref_bark, pref_leaf_color;
	/**
	 * Wind speed as read from preferences; nothing in this class range-checks it.
	 */
	static float pref_wind_speed;
	static float pref_fluff_size;
	static Vector4 pref_fluffColor = new Vector4(1, 1, 1, 1);
	static Vector4 pref_bgFogColor = new Vector4();
	
	/**
	 * Fog densities for the foreground branch, mid-ground branch and background image;
	 * setFogValues writes the chosen one into the fourth component of COLOR2 beside the fog
	 * colour.
	 */
	static final float FOG_DENSITY_FG = 0.025f;
	static final float FOG_DENSITY_MG = 0.15f;
	static final float FOG_DENSITY_BG = 0.20f;
	
	/**
	 * True when the leaf colour preference is "random"; falling leaves then pick a texture from
	 * SceneSpawner.randLeafColors instead of the chosen colour.
	 */
	static boolean useRandomColors = true;
	
	/**
	 * Blended time-of-day light colour, recomputed by updateTodColors only when
	 * todColorsNeedUpdate is set; setFogValues uses it as the fog colour even when time of day is
	 * off.
	 */
	public static final Vector4 todColorFinal = new Vector4();
	public static final Vector4 todAmbientFinal = new Vector4(0.25f,0.25f,0.25f,1);
	/**
	 * Light and ambient colours actually used for shading this frame, copied in updateLightValues
	 * from either the time-of-day results or the preference colours.
	 */
	public static Vector4 finalLightColor = new Vector4();
	public static Vector4 finalAmbientColor = new Vector4();
	
	/**
	 * Filled by readSceneTags; each array's length must be at least the matching num* count below,
	 * or the fill loops index past the end.
	 */
	public static Mesh.Tag[] leafTags = new Mesh.Tag[32];
	public static Mesh.Tag[] leafMgTags = new Mesh.Tag[49];
	public static Mesh.Tag[] leafDestTags = new Mesh.Tag[11];
	public static Mesh.Tag[] leafDestTagsBG = new Mesh.Tag[5];

	/** How fast we are currently moving the camera. Useful for effects.*/
	public static float camMotion = 0f;
	/**
	 * camVector is the camera position on the path and camNormal the unit vector from the look-at
	 * point towards the camera; both are rewritten every frame by updateCameraPosition.
	 */
	public static Vector3 camVector = new Vector3();
	public static Vector3 camNormal = new Vector3();
	/**
	 * Rebuilt and normalized each frame with z fixed at 0, so the wind only swings within the x-y
	 * plane.
	 */
	public static final Vector3 windDirection = new Vector3(1,0,0);
	public static float windIntensity = 1f;
	
	/**
	 * Only its direction matters: renderBranch normalizes a copy before passing it to the shader.
	 */
	public static final Vector3 lightPos = new Vector3(-500, -750, 1000);
	
	/**
	 * Calendar and GPS refresh periods in seconds, compared against accumulated frame time in
	 * updateCalendar.
	 */
	private final static float CALENDAR_UPDATE_INTERVAL = 600; //In seconds.
	private final static float POSITION_UPDATE_INTERVAL = 300;
	
	/**
	 * Number of numbered tags read per group from the camera tag mesh, e.g. 32 means tag_leaf.0 to
	 * tag_leaf.31.
	 */
	private final static int numLeafTags = 32;
	private final static int numMgTags = 49;
	
	private final static int numLeafDestTags = 11;
	private final static int numLeafDestTagsBG = 5;
	
	// ----------------------------------------------------------------
	// Private members
	// ----------------------------------------------------------------
	private BlurPass _blurPass;
	/**
	 * Reused for the light direction so renderBranch allocates no Vector3 per call.
	 */
	private final Vector3 scratchBranch = new Vector3();

	ParticleFluff particleFluff_1;
	ParticleFluff particleFluff_2;
	ParticleFluff particleFluff_3;
	ParticleFluff particleFluff_4;
	
	ParticleFluff particleBGFluff_1;
	ParticleFluff particleBGFluff_2;
	ParticleFluff particleBGFluff_3;

	Vector3 particleFluff1Origin = new Vector3(10, 20, -70);
	Vector3 particleFluff2Origin = new Vector3(-50, 30, -50);
	Vector3 particleFluff3Origin = new Vector3(-145, 120, -20);
	Vector3 particleFluff4Origin = new Vector3(-200, 130, 10);
	Vector3 particleBGFluff1Origin = new Vector3(-70, 200, -110);
	Vector3 particleBGFluff2Origin = new Vector3(-150, 300, -140);
	Vector3 particleBGFluff3Origin = new Vector3(-150, 400, -140);

	/**
	 * Seconds until the next falling leaf; one counter is shared by the foreground and background
	 * spawners.
	 */
	private float leafFallingDelay = 5f;
	/**
	 * Candidate spawn points for foreground falling leaves, one picked at random per spawn;
	 * leafStartPosBG serves the background the same way.
	 */
	private Vector3[] leafStartPos = {
			new Vector3(-100, 100, 90), 
			new Vector3(-50, 110, 70),
			new Vector3(-30, 90, 70),
			new Vector3(-10, 50, 40),
			new Vector3(-5, 0, 80),
			new Vector3(0, 50, 40),
			new Vector3(10, 100, 40)
	};
	
	private Vector3[] leafStartPosBG = {
			new Vector3(-200, 550, 300), 
			new Vector3(-100, 400, 250),
			new Vector3(-80, 600, 225),
			new Vector3(-60, 400, 200),
			new Vector3(-30, 400, 160),
			new Vector3(0, 500, 160)
	};
	
	private float timeDeltaS;
	
	private float windTimeElapsed = 0f;
	/**
	 * Starting both timers at their intervals makes the first updateCalendar call fetch GPS and
	 * read the clock at once.
	 */
	private float lastPositionUpdate = POSITION_UPDATE_INTERVAL;
	private float lastCalendarUpdate = CALENDAR_UPDATE_INTERVAL;
	
	private final GlobalTime time = new GlobalTime();

	boolean reloadAssets = false;
	
	private TimeOfDay _tod = new TimeOfDay();
	/**
	 * Set whenever time-of-day inputs change; updateTodColors clears it after recomputing, so
	 * colours are only re-mixed when needed.
	 */
	private boolean todColorsNeedUpdate = true;
	
	private final Camera cameraPersp = new Camera(Camera.MODE_PERSPECTIVE);
	/**
	 * Current position along the camera path, eased each frame towards _cameraOffsetDesired;
	 * starts at 0.5.
	 */
	private float _cameraOffset = 0.5f;
	private float _cameraOffsetDesired = _cameraOffset;
	private CurvedPath _camPath;
	private Vector3 _camLookAt;
	
	private final ThingManager _leaves = new ThingManager();
	private final ThingManager _leavesMidGround = new ThingManager();
	
	private final ThingManager _leavesFalling = new ThingManager();
	private final ThingManager _leavesFallingBG = new ThingManager();
	
	/**
	 * Lets treeFromPrefs skip re-reading the tag mesh once readSceneTags has finished.
	 */
	boolean tagsRead = false;

	// ----------------------------------------------------------------
	// Preferences
	// ----------------------------------------------------------------

	/** Does the user allow us to enable Time of Day? */
	public boolean pref_useTimeOfDay = false;
	boolean pref_superFastDay = false;
	public Vector4 pref_lightColor = new Vector4(1,1,1,1);
	public Vector4 pref_ambientColor = new Vector4(1,1,1,1);
	/** Colors for Main, 2nd, 3rd, 4th ToD Colors */
	private Vector4[] pref_todColors = {
		new Vector4(0.5f, 0.5f, 0.65f, 1.0f),
		new Vector4(1.0f, 0.92f, 0.86f, 1.0f),
		new Vector4(0.60f, 0.60f, 0.60f, 1.0f),
		new Vector4(1.0f, 0.95f, 0.88f, 1.0f)
	};
	
	// ----------------------------------------------------------------
	// Initialization / Destruction / Constructors.
	// ----------------------------------------------------------------
	
	
	public IsolatedRenderer() {
		// Field initializers have already run here, so the leaf managers exist before the first
		// preference load below touches them.
		SharedPreferences prefs = context.getSharedPreferences(VersionDefinition.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(this);
		// An empty key forces a full initial load, since the callback ignores the key and re-reads
		// every preference.
		onSharedPreferenceChanged(prefs, "");
	}
	
	// ----------------------------------------------------------------
	// Shared Preference Callback
	// ----------------------------------------------------------------
	/** Whenever ANY shared preference is changed, re-read all the preferences. */
	@Override
	public synchronized void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// treeFromPrefs clears and respawns the static leaves, so a change to any preference at
		// all also rebuilds them.
		lightColorFromPrefs(prefs);
		leafColorFromPrefs(prefs);
		treeFromPrefs(prefs);
		windSpeedFromPrefs(prefs);
		bgFromPrefs(prefs);
		todFromPrefs(prefs);
		fluffSizeFromPrefs(prefs);
		fluffColorFromPrefs(prefs);
	}

	private void windSpeedFromPrefs(SharedPreferences prefs) {
		String svalue = prefs.getString("pref_wind_speed", 
				AppContext.getResourceString("pref_wind_speed_default"));
		// Float.parseFloat throws NumberFormatException for a malformed string, which propagates
		// out of the preference callback.
		pref_wind_speed = Float.parseFloat(svalue);
	}
	
	private void fluffColorFromPrefs(SharedPreferences prefs) {
		String svalue = prefs.getString("pref_fluff_color", 
				AppContext.getResourceString("pref_fluff_color_default"));
		pref_fluffColor.set(svalue, 0, 1);
		
	}
	
	private void fluffSizeFromPrefs(SharedPreferences prefs) {
		String svalue = prefs.getString("pref_fluff_size", 
				AppContext.getResourceString("pref_fluff_size_default"));
		// Example: a stored "5" becomes 0.5.
		pref_fluff_size = Float.parseFloat(svalue) / 10f;
	}
	
	private void todFromPrefs(SharedPreferences prefs) {
		pref_useTimeOfDay = prefs.getBoolean("pref_usetimeofday", false);
		pref_superFastDay = prefs.getBoolean("pref_superfastday", false);
		String svalue = prefs.getString("pref_lightcolor1", 
				AppContext.getResourceString("pref_lightcolor1_default"));
		pref_todColors[0].set(svalue, 0, 1);
		svalue = prefs.getString("pref_lightcolor2", 
				AppContext.getResourceString("pref_lightcolor2_default"));
		pref_todColors[1].set(svalue, 0, 1);
		svalue = prefs.getString("pref_lightcolor3", 
				AppContext.getResourceString("pref_lightcolor3_default"));
		pref_todColors[2].set(svalue, 0, 1);
		svalue = prefs.getString("pref_lightcolor4", 
				AppContext.getResourceString("pref_lightcolor4_default"));
		pref_todColors[3].set(svalue, 0, 1);
		// Any of the four colours may have changed, so the blended time-of-day colours are rebuilt
		// on the next frame.
		todColorsNeedUpdate = true;
	}
	
	/** Light Color Shared Preference Changed! */
	private void lightColorFromPrefs(SharedPreferences prefs) {
		String svalue = prefs.getString("pref_lightcolor", 
				AppContext.getResourceString("pref_lightcolor_default"));
		pref_lightColor.set(svalue, 0, 1);

		// (sun_col / 4) + 0.25
		Vector4 ambient = new Vector4(pref_lightColor);
		// Example: a channel of 1.0 gives 0.5 and a channel of 0.0 gives 0.25.
		ambient.divide(4f);
		ambient.add(0.25f);
		pref_ambientColor.set(ambient);
	}

	/** Leaf Color Shared Preference Changed. */
	private void leafColorFromPrefs(SharedPreferences prefs) {
		String svalue = prefs.getString("pref_leaf_color", 
				AppContext.getResourceString("pref_leaf_color_default"));
		pref_leaf_color = svalue;
		
		// Drop the falling leaves so new ones use the new color.
		_leavesFalling.clear();
		_leavesFallingBG.clear();
		
		// Only the exact string "random" enables random colours; any other value is used as the
		// texture suffix in spawnFallingLeaf.
		if(pref_leaf_color.contentEquals("random")) {
			useRandomColors = true;
		} else {
			useRandomColors = false;
		}
	}

	private void treeFromPrefs(SharedPreferences prefs) {
		String svalue = prefs.getString("pref_tree", 
				AppContext.getResourceString("pref_tree_default"));
		pref_tree = svalue;
		// Bark texture name follows the tree name, e.g. tree "maple" gives "bark_maple", which
		// precacheAssets loads.
		pref_bark = "bark_" + pref_tree;

		// The leaf tags are needed before spawning.
		if(!tagsRead) {
			readSceneTags();
		}
		
		//New tree? Delete all previous leaves and re-spawn.
		_leaves.clear();
		_leavesMidGround.clear();
		
		SceneSpawner.spawnLeaves(_leaves);
		SceneSpawner.spawnMidLeaves(_leavesMidGround);
	}

	private void bgFromPrefs(SharedPreferences prefs) {
		String svalue = prefs.getString("pref_bg", 
				context.getResources().getString(R.string.pref_bg_default));
		pref_bg = svalue;

		// Fog colour is fixed here whatever background is chosen.
		pref_bgFogColor = Vector4.fromRGB255(115, 130, 173, 255);
	}

	// ----------------------------------------------------------------
	// Android Lifecycle
	// ----------------------------------------------------------------
	@Override
	public void onDestroy() { 
		super.onDestroy();
		// A destroyed renderer no longer follows the settings.
		context.getSharedPreferences(VersionDefinition.SHARED_PREFS_NAME, Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Forces a GPS and clock refresh on the first frame after resuming, since the pause may
		// have outlasted either interval.
		lastCalendarUpdate = CALENDAR_UPDATE_INTERVAL;
		lastPositionUpdate = POSITION_UPDATE_INTERVAL;
	}

	@Override
	public float getRenderFrequencyMax() {
		return 30f;
	}

	@Override
	public void onTouch(float touchPosX, float touchPosY, int touchType) {
		// We don't use touches in this wallpaper.
	}
	
	@Override
	public void onOffsetsChanged(float xOffset, float yOffset) {
		// Only the target is stored; updateCameraPosition eases the actual offset towards it.
		_cameraOffsetDesired = xOffset;
	}
	
	// ----------------------------------------------------------------
	// onSurfaceChanged (Override)
	// ----------------------------------------------------------------
	@Override
	protected void onSizeChanged() {
		super.onSizeChanged();
		// The blur pass exists only after onContextChanged, and a size change can arrive before
		// that.
		if (_blurPass != null) {
			_blurPass.resizeBuffers(surfaceWidth(), surfaceHeight());
		}
	}

	// ----------------------------------------------------------------
	// onDrawFrame (Override)
	// ----------------------------------------------------------------
	
	private void checkReloadAssets() {
		if (reloadAssets) {
			// Runs on the drawing thread at the start of the frame after onContextChanged set the
			// flag; textures and meshes are unloaded, then precacheAssets loads the bark and
			// background textures.
			rm.texManager.unload();
			rm.meshManager.unload();
			precacheAssets();
			reloadAssets = false;
		}
	}
	
	// Synchronized with onSharedPreferenceChanged, which clears and respawns the leaves.
	@Override
	public synchronized void onDrawFrame() {
		// timeDeltaS is taken right after updateTime so every update this frame uses the same
		// step.
		time.updateTime();
		timeDeltaS = time.sTimeDelta;
		Utility.fpsTrack("autumn", time.sTimeDeltaRaw);
		
		// Assets are reloaded before anything is drawn so this frame binds the fresh textures.
		checkReloadAssets();
		
		updateCalendar(timeDeltaS);
		// Runs before updateTodColors, so a newly mixed time-of-day colour reaches finalLightColor
		// on the following frame.
		updateLightValues(timeDeltaS);
		updateTodColors();
		updateWindDirection(timeDeltaS);
		updateCameraPosition(timeDeltaS);
		// The camera is positioned before the visibility tests below read its matrices.
		rm.setCamera(cameraPersp);
		
		// Each manager updates before its visibility pass so culling uses this frame's positions.
		_leaves.update(timeDeltaS);
		_leaves.updateVisibility(cameraPersp.getMatCamera(),
				cameraPersp.getMatProjection());

		_leavesMidGround.update(timeDeltaS);
		_leavesMidGround.updateVisibility(cameraPersp.getMatCamera(),
				cameraPersp.getMatProjection());
		
		// Spawn falling leaves in the foreground and background.
		spawnFallingLeaf(_leavesFalling, timeDeltaS, leafStartPos, leafDestTags);
		spawnFallingLeaf(_leavesFallingBG, timeDeltaS, leafStartPosBG, leafDestTagsBG);
		
		// LEQUAL lets later draws at equal depth still pass; depth writes are switched on before
		// any drawing.
		GL20.gl.glEnable(GL20.GL_DEPTH_TEST);
		GL20.gl.glDepthFunc(GL20.GL_LEQUAL);
		GL20.gl.glDepthMask(true);
		GL20.gl.glClearColor(0,0,1,1);
		
		// Everything up to finish() goes through the blur pass.
		_blurPass.start(rm, GL20.GL_DEPTH_BUFFER_BIT, true);
		
		// Mid-ground scene leaves.
		GL20.gl.glDisable(GL20.GL_CULL_FACE);
		// Back-face culling is off so both sides of the leaf geometry are drawn.
		_leavesMidGround.render(rm);
	
		renderBackground(timeDeltaS);

		// Foreground falling leaves update here; the background ones update inside
		// renderBackground.
		_leavesFalling.update(timeDeltaS);
		_leavesFalling.render(rm);
			
		renderGodRays();
	
		renderBGFluff(timeDeltaS);
		
		_blurPass.finish(rm, surfaceAspectRatio(), null, GL20.GL_DEPTH_BUFFER_BIT, true);
		// Culling returns for the foreground branch, which is drawn after the blur pass has
		// finished.
		GL20.gl.glEnable(GL20.GL_CULL_FACE);
	
		//In front of scene.
		renderBranch(pref_bark, "branch", FOG_DENSITY_FG);
		
		GL20.gl.glDisable(GL20.GL_CULL_FACE);
		_leaves.render(rm);
		
		// renderToScreen comes before the foreground fluff, so the fluff is drawn over its output.
		_blurPass.renderToScreen(rm, 0.99f);
		
		renderFGFluff(timeDeltaS);
	}
	
	/** Renders the background leaves, mid-ground branch and background image. 
	 * @param timeDelta */
	private void renderBackground(float timeDelta) {

		// Uses the timeDeltaS field rather than the timeDelta parameter; both hold the same value
		// when called from onDrawFrame.
		_leavesFallingBG.update(timeDeltaS);
		_leavesFallingBG.render(rm);

		// Mid-ground branch with denser fog than the foreground one.
		renderBranch(pref_bark, "branch_mg", FOG_DENSITY_MG);
		
		ShaderProgram sp = rm.shaderManager.getProgram("bg");
		rm.bind(sp);
		rm.matModelIdentity();
		sp.setUniform(ShaderProgram.ARG_UNIFORM_COLOR0, finalLightColor);
		setFogValues(sp, FOG_DENSITY_BG);
		sp.setSample(ShaderProgram.ARG_SAMPLE_DIFFUSE, 0);
		// The background texture name is the pref_bg preference string itself.
		rm.texManager.bindTextureID(pref_bg);
		rm.render(rm.meshManager.getMeshByName("bgcurve"));
	}

	/**
	 * Shades a tree mesh with the directional shader using this frame's light, ambient and fog;
	 * fogDensity selects foreground or mid-ground fog.
	 */
	private void renderBranch(String texName, String meshName, float fogDensity) {
		
		//Render the trunk and branches of the tree.
		ShaderProgram sp = rm.shaderManager.getProgram("dirshade");
		rm.bind(sp);
		rm.matModelIdentity();
		sp.setUniform(ShaderProgram.ARG_UNIFORM_COLOR0, finalLightColor);
		sp.setUniform(ShaderProgram.ARG_UNIFORM_COLOR1, finalAmbientColor);
		
		// Normalized light direction.
		scratchBranch.set(lightPos);
		scratchBranch.normalize();
		sp.setUniform(ShaderProgram.ARG_UNIFORM_VEC3_DIRECTION, scratchBranch);
		// Fog
		setFogValues(sp, fogDensity);
		sp.setSample(ShaderProgram.ARG_SAMPLE_DIFFUSE, 0);
		
		rm.texManager.bindTextureID(texName);
		rm.render(rm.meshManager.getMeshByName(meshName));
	}
	
	private void renderGodRays() {
		// Without time of day the shafts always draw at full intensity.
		float intensity = 1.0f;
		if(pref_useTimeOfDay) {
			// Example: a sun position of -0.1 gives 0.05 and faint shafts; -0.2 gives -0.05 and
			// nothing is drawn.
			intensity = _tod.getSunPosition() + .15f;
			if(intensity <= 0.0f) {
				return;
			}
		} 
		
		ShaderProgram prog = rm.shaderManager.getProgram("tint");	
		rm.bind(prog);	
		
		prog.setSample(ShaderProgram.ARG_SAMPLE_DIFFUSE, 0);
		rm.texManager.bindTextureID("godray");
		//Godrays are transparent. pass color and multiply constant for alpha channel.
		Vector4 color = finalLightColor;
		// The intensity rides in the alpha channel of the tint colour, so SRC_ALPHA blending
		// scales the shaft by it.
		prog.setUniform(ShaderProgram.ARG_UNIFORM_COLOR0, color.x, color.y, color.z, intensity);
		
		// Additive blending.
		GL20.gl.glEnable(GL20.GL_BLEND);
		// SRC_ALPHA with ONE adds alpha-weighted colour to what is already drawn, so the shafts
		// only brighten the scene.
		GL20.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
		
		// The sway term is multiplied by wind intensity, so calmer wind narrows the oscillation;
		// only the x scale changes.
		float mod = GlobalTime.waveSin(time.sTimeElapsed, 0.00f, 0.15f, 0f, 0.37f);
		mod *= windIntensity;
		rm.matModelIdentity();
		rm.matModelTranslate(-100, 450, 250);
		rm.matModelScale(10f + mod, 10, 10);
		rm.render(rm.meshManager.getMeshByName("godray"));
		
		// The second shaft differs in its last waveSin argument, so the two do not sway in step.
		mod = GlobalTime.waveSin(time.sTimeElapsed, 0, 0.15f, 0f, 0.21f);
		mod *= windIntensity;
		rm.matModelIdentity();
		rm.matModelTranslate(20, 450, 250);
		rm.matModelScale(8f + mod, 8, 8);
		rm.render(rm.meshManager.getMeshByName("godray"));
	}

	/**
	 * Packs the time-of-day colour and the fog density into one COLOR2 uniform, density in the
	 * fourth component; the caller must have bound sp already.
	 */
	public static void setFogValues(ShaderProgram sp, float fogDensity) {
		float r = todColorFinal.x;
		float g = todColorFinal.y;
		float b = todColorFinal.z;
		sp.setUniform(ShaderProgram.ARG_UNIFORM_COLOR2, r, g, b, fogDensity);
	}

	/**
	 * Particle systems are created lazily on the first frame that draws them, then updated and
	 * drawn each frame at fixed origins.
	 */
	private void renderFGFluff(float timeDelta) {
		//Foreground fluff.
		if( particleFluff_1 == null ) {
			particleFluff_1 = new ParticleFluff(8, 20);
		}
		if( particleFluff_2 == null ) {
			particleFluff_2 = new ParticleFluff(8, 20);
		}
		if( particleFluff_3 == null ) {
			particleFluff_3 = new ParticleFluff(8, 25);
		}
		if(particleFluff_4 == null ) {
			particleFluff_4 = new ParticleFluff(8, 25);
		}
		particleFluff_1.update(timeDelta);
		particleFluff_1.render(rm, particleFluff1Origin);
		
		particleFluff_2.update(timeDelta);
		particleFluff_2.render(rm, particleFluff2Origin);
		
		particleFluff_3.update(timeDelta);
		particleFluff_3.render(rm, particleFluff3Origin);
		
		particleFluff_4.update(timeDelta);
		particleFluff_4.render(rm, particleFluff4Origin);
	}
	
	private void renderBGFluff(float timeDelta) {
		//Mid-ground fluff.
		if( particleBGFluff_1 == null ) {
			particleBGFluff_1 = new ParticleFluff(6, 55);
		}
		if( particleBGFluff_2 == null ) {
			particleBGFluff_2 = new ParticleFluff(6, 65);
		}
		if( particleBGFluff_3 == null ) {
			particleBGFluff_3 = new ParticleFluff(8, 60);
		}
		
		particleBGFluff_1.update(timeDelta);
		particleBGFluff_1.render(rm, particleBGFluff1Origin);
		
		particleBGFluff_2.update(timeDelta);
		particleBGFluff_2.render(rm, particleBGFluff2Origin);
		
		particleBGFluff_3.update(timeDelta);
		particleBGFluff_3.render(rm, particleBGFluff3Origin);
	}
	
	/**
	 * Counts leafFallingDelay down and spawns one leaf at a random start point once it reaches
	 * zero, then waits 8 seconds. Example at 30 fps: both callers drain 0.033 s each, 0.067 per
	 * frame, so from 8 the next spawn comes after about 120 frames, roughly 4 seconds.
	 */
	private void spawnFallingLeaf(ThingManager tm, float timeDelta, Vector3[] spawnPos, Mesh.Tag[] tagArray) {
		leafFallingDelay -= timeDelta;
		if(leafFallingDelay > 0) {
			return;
		}
		// Random index into the supplied start positions; tagArray is passed to the new leaf
		// unchanged.
		int index = GlobalRand.intRange(0, spawnPos.length);
		ThingFallingLeaf fl = new ThingFallingLeaf(spawnPos[index], tagArray);
		// Example: tree "maple" gives mesh "maple_low" and, with colour "red", texture
		// "maple_red".
		fl.meshName = pref_tree + "_low";
		
		if(useRandomColors) {
			index = GlobalRand.intRange(0, SceneSpawner.randLeafColors.length);
			fl.texName = pref_tree + "_" + SceneSpawner.randLeafColors[index];
		} else {
			fl.texName = pref_tree + "_" + pref_leaf_color;
		}
		
		fl.scale.set(1);
		tm.add(fl);
		// Reset after a spawn, so the other caller sharing this counter waits too.
		leafFallingDelay = 8f;
	}

	private void updateWindDirection(float timeDelta) {		
		// Wind time only grows; every wave below is sampled from it.
		windTimeElapsed += timeDelta;
		float driftA = GlobalTime.waveSin(windTimeElapsed, 0.0f, 0.04f, 0, 0.37f);
		float driftB = GlobalTime.waveSin(windTimeElapsed, 0.0f, 0.04f, 0, 0.25f);	
		// Two waves that differ only in their last argument perturb y before normalizing, so the
		// wind leans off the x axis and back.
		windDirection.set(1, driftA + driftB, 0);
		windDirection.normalize();
		float intensityA = GlobalTime.waveSin(windTimeElapsed, 0.75f, 0.25f, 0, 0.16f);
		float intensityB = GlobalTime.waveSin(windTimeElapsed, 0.50f, 0.50f, 0, 0.09f);
		// Averaging the two waves gives windIntensity, which scales the light-shaft sway.
		windIntensity = (intensityA + intensityB) * 0.5f;
	}
	
	private void updateCalendar(float timeDelta) {
		// Both timers advance every frame; each resets to zero only when its interval is reached.
		lastPositionUpdate += timeDelta;
		lastCalendarUpdate += timeDelta;
		if(lastPositionUpdate >= POSITION_UPDATE_INTERVAL) {
			lastPositionUpdate = 0;
			double[] latlong = Utility.getLastGPS(context);
			_tod.calculateTimeTable((float) latlong[0], (float) latlong[1]); //lat, lon
			todColorsNeedUpdate = true;
		}
		if(pref_superFastDay) {
			// One simulated minute per 50 ms, so a day takes 72 seconds; e.g. 100000 ms gives 2000
			// % 1440 = 560, which is 9:20.
			int currentMinutes = (int) (time.msTimeElapsed / 50) % 1440;
			_tod.update(currentMinutes, true);
			todColorsNeedUpdate = true;
		} else 
		if(lastCalendarUpdate >= CALENDAR_UPDATE_INTERVAL) {
			// In normal mode the wall clock is read at most once per interval.
			lastCalendarUpdate = 0;
			Calendar calendarInstance = Calendar.getInstance();
			// Minutes since midnight, e.g. 14:30 gives 870.
			int currentMinutes = 
					calendarInstance.get(Calendar.HOUR_OF_DAY) * 60 + 
					calendarInstance.get(Calendar.MINUTE);
			_tod.update(currentMinutes, true);
			todColorsNeedUpdate = true;
		}
	}
	
	private void updateLightValues(float timeDelta) {
		// Time-of-day colours override the fixed preference colours whenever that option is on.
		if(pref_useTimeOfDay) {
			finalLightColor.set(todColorFinal);
			finalAmbientColor.set(todAmbientFinal);
		} else {
			finalLightColor.set(pref_lightColor);
			finalAmbientColor.set(pref_ambientColor);
		}
	}

	private void updateTodColors() {
		if(todColorsNeedUpdate) {
			// todColorFinal is a mix of the main and blend colours by blendAmount, both chosen
			// from the time-of-day table.
			int iMain = _tod.getMainIndex();
			int iBlend = _tod.getBlendIndex();
			float blendAmount = _tod.getBlendAmount();
			Vector4.mix(todColorFinal, pref_todColors[iMain], pref_todColors[iBlend], blendAmount);
			// Ambient is (color / 4) + 0.25
			Vector4 sample1 = new Vector4(pref_todColors[iMain]);
			Vector4 sample2 = new Vector4(pref_todColors[iBlend]);
			sample1.divide(4f);
			sample2.divide(4f);
			sample1.add(0.25f);
			sample2.add(0.25f);
			Vector4.mix(todAmbientFinal, sample1, sample2, blendAmount);
			todColorsNeedUpdate = false;
		}
	}
	
	// ----------------------------------------------------------------
	// onContextChanged (Override)
	// ----------------------------------------------------------------
	@Override
	public synchronized void onContextChanged() {
		super.onContextChanged();
	
		// Depth test and culling start on; onDrawFrame toggles culling per pass.
		GL20.gl.glEnable(GL20.GL_DEPTH_TEST);
		GL20.gl.glEnable(GL20.GL_CULL_FACE);
		
		//Shaders
		rm.shaderManager.createProgram("simple", "simple_vs", "simple_ps");
		rm.shaderManager.createProgram("leaf", "leaf_vs", "leaf_ps");
		rm.shaderManager.createProgram("dirshade", "dirshade_vs", "dirshade_ps");
		
		rm.shaderManager.createProgram("tint", "simple_vs", "tint_ps");
		
		rm.shaderManager.createProgram("bg", "bg_vs", "bg_ps");
		
		rm.shaderManager.createProgram("p_basic", "particle_basic_vs", "particle_basic_ps");
		
		//Set-up other members.
		readSceneTags();
		SceneSpawner.spawnLeaves(_leaves);
		SceneSpawner.spawnMidLeaves(_leavesMidGround);
		
		// Created with the current surface size; onSizeChanged resizes its buffers later.
		_blurPass = new BlurPass(rm, surfaceWidth(), surfaceHeight(), 2, 3, 4);
		_blurPass.setSampleCounts(5,5);
		_blurPass.setSampleSpacing(0.36f, 0.3f);
		// Defers texture and mesh reloading to the next onDrawFrame via checkReloadAssets.
		reloadAssets = true;
	}
	

	// ----------------------------------------------------------------
	// precacheAssets
	// ----------------------------------------------------------------
	public void precacheAssets() {
		// Loads the textures named by the tree and background preferences.
		rm.texManager.loadTextureFromPath(pref_bark);
		rm.texManager.loadTextureFromPath(pref_bg);
	}



	private void readSceneTags() {
		Mesh.Data meshData = null;
		// Any failure reading the tag mesh becomes a RuntimeException before any tag field is
		// assigned.
		try {
			meshData = MeshManager.readMeshData("cameratags");
		  } catch (Exception e) {
			//If the camera tags fail to read, the app should crash.
			throw new RuntimeException("Fatal Error: Couldn't read camera tags!");
		}
		  
		// Camera setup.
		Vector3 camStart = meshData.tags.get("tag_cam_start")
					.getPosition();
		Vector3 camEnd = meshData.tags.get("tag_cam_end").getPosition();
		Vector3 camControl = meshData.tags.get("tag_cam_control")
					.getPosition();
		// The camera path is built from the start, end and control tags; updateCameraPosition
		// samples it at _cameraOffset.
		_camPath = new CurvedPath(camStart, camEnd, camControl);
		_camLookAt = meshData.tags.get("tag_lookat").getPosition();

		// Leaf spawning locations.
		for (int i = 0; i < numLeafTags; i++) {
			// Tag names are numbered from zero, e.g. i = 3 reads "tag_leaf.3".
			leafTags[i] = meshData.tags.get("tag_leaf." + i);
		}

		for (int i = 0; i < numMgTags; i++) {
			leafMgTags[i] = meshData.tags.get("tag_leaf_mg." + i);
		}
		
		for (int i = 0; i < numLeafDestTags; i++) {
			leafDestTags[i] = meshData.tags.get("tag_leaf_dest." + i);
		}
		
		for (int i = 0; i < numLeafDestTagsBG; i++) {
			leafDestTagsBG[i] = meshData.tags.get("tag_bg_dest." + i);
		}
		
		// Set only after every tag lookup has run.
		tagsRead = true;
	}
	
	private void updateCameraPosition(float timeDelta) {
		// Exponential easing: each frame closes the gap by timeDelta * 3. Example: offset 0.5,
		// target 1.0, 33 ms frame: gap 0.5, camMotion 37.5, step 0.05, new offset 0.55. If a frame
		// takes longer than about 0.33 s the factor passes 1 and the offset moves past the target.
		float lerpSpeed = timeDelta * 3.0f;
		float delta = _cameraOffsetDesired - _cameraOffset;
		
		//Camera motion preserved to calculate how fast to MOVE leaves over curves.
		camMotion = delta * 75f;
		
		//Re-use delta to lerp toward the desired offset.
		delta *= lerpSpeed;
		_cameraOffset += delta;
		// Writes the point on the path for this offset into camVector.
		_camPath.solveForOffset(_cameraOffset, camVector);
		// Z is the up axis in this scene.
		cameraPersp.setPositionAndLook(
				camVector.x, camVector.y, camVector.z, 
				_camLookAt.x, _camLookAt.y, _camLookAt.z,
				0.0f, 0.0f, 1.0f);
		// Computed after positioning so it points from the look-at target back to the camera.
		camNormal.set(camVector);
		camNormal.subtract(_camLookAt);
		camNormal.normalize();

		float fov = 38f;
		// Landscape narrows the lens from 38 to 28 degrees; the aspect ratio is reapplied every
		// frame, so a rotation needs no other step.
		if (isLandscape()) {
			// Landscape mode uses a narrower FOV.
			fov = 28f;
		}
		cameraPersp.setLensPerspective(fov, 2f, 1500f);
		cameraPersp.setAspectRatio(surfaceAspectRatio());
	}

}
