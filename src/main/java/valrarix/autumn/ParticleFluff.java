package valrarix.autumn;

import valrarix._engine30.GL20;
import valrarix._engine30.GlobalRand;
import valrarix._engine30.ParticleSystem;
import valrarix._engine30.RenderManager;

/**
 * A particle system used for the rendering of fluff plants which are blown around by
 * the wind.
 *
 */
public class ParticleFluff extends ParticleSystem
{
	/**
	 * Fixed lifetime in seconds given to every particle; set once in the constructor.
	 */
	float lifeTime = 0.0f;
	
	/**Creates a new particle system with default settings intended for fluff particles resembling round seed pods.
	 * @param _spawnRate The rate at which particles will be created.
	 * @param _lifeTime The amount of time which each particle will exist on-screen.
	 */
	public ParticleFluff(float _spawnRate, float _lifeTime)
	{
		spawnRate = _spawnRate;
		spawnRateVariance = 0.5f;
		
		meshName = "fluff";
		texName = "fluff_tex";
		
		startColor.set(1,1,1,1);
		// Fully transparent destination color, so particles fade out over their life instead of
		// vanishing abruptly.
		destColor.set(0,0,0,0);
		
		spawnRangeZ = 0.0f;
		spawnRangeX = 30.0f;
		spawnRangeY = 20.0f;
		
		lifeTime = _lifeTime;
	}
	
	@Override
	public void update(float timeDelta)
	{
		super.update(timeDelta);
		// Colors are re-read from the preference every frame so a color change applies without
		// rebuilding the system; the end color keeps the RGB and drops alpha to zero.
		startColor.set(IsolatedRenderer.pref_fluffColor);
		destColor.set(IsolatedRenderer.pref_fluffColor.x, IsolatedRenderer.pref_fluffColor.y, IsolatedRenderer.pref_fluffColor.z, 0.0f);
	}
	
	@Override
	public void particleSetup(valrarix._engine30.ParticleSystem.Particle p)
	{
		super.particleSetup(p);
		
		// Overrides whatever lifetime the base setup assigned, so every fluff particle lives
		// exactly lifeTime.
		p.lifetime = lifeTime;
		
		float particleRadius = IsolatedRenderer.pref_fluff_size;
		// Start and end scale are equal, so particles do not grow or shrink while alive.
		p.startScale.set(particleRadius, particleRadius, particleRadius);
		p.destScale.set(particleRadius, particleRadius, particleRadius);

		p.startAngle = GlobalRand.floatRange(0.0f, 360.0f);
		p.destAngle = GlobalRand.floatRange(0.0f, 720.0f);
		
		float leafLiftMin = 3.0f;
		float leafLiftMax = 5.0f;
		float leafLift1 = GlobalRand.floatRange(leafLiftMin, leafLiftMax);
		// The end lift range is the start range shifted up by 2 (3..5 becomes 5..7), so every
		// particle speeds up upward as it ages.
		float leafLift2 = GlobalRand.floatRange(leafLiftMin + 2.0f, leafLiftMax + 2.0f);
		float leafLim = 7.25f;
		// One sideways drift, drawn from -7.25 to 7.25, is used for both start and end velocity so
		// the horizontal speed stays constant.
		float leafLeft = GlobalRand.floatRange(-leafLim,leafLim);
		p.startVelocity.set(leafLeft, 0,leafLift1);	
		p.destVelocity.set(leafLeft, 0,leafLift2);
				
		setUsageFlags();
	}
	
    @Override
    public void renderStart(RenderManager rm)
    {
        // Depth writes are turned off while drawing blended fluff so translucent particles do not
        // hide each other; renderEnd must restore it.
        GL20.gl.glDepthMask(false);
    	GL20.gl.glEnable(GL20.GL_BLEND);
    	GL20.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
    }
    
    @Override
    public void renderEnd(RenderManager rm)
    {
		GL20.gl.glDepthMask(true);
		GL20.gl.glDisable(GL20.GL_BLEND);
    }
    
}
