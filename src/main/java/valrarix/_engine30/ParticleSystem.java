package valrarix._engine30;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Spawns particles around an origin and moves each one from its start to its destination values
 * (colour, scale, angle, velocity) over its lifetime. Subclasses set the fields and may override
 * particleSetup and the renderStart/renderEnd state hooks.
 */
public class ParticleSystem
{
	public static class Particle
	{
		public final Vector3 position = new Vector3();
		public float lifetime = 1f;
		public float age = 0f;
		public final Vector3 startScale = new Vector3(1, 1, 1);
		public final Vector3 destScale = new Vector3(1, 1, 1);
		public float startAngle = 0f;
		public float destAngle = 0f;
		public final Vector3 startVelocity = new Vector3();
		public final Vector3 destVelocity = new Vector3();
		
		/** Fraction of the life that has passed, 0 to 1. */
		public float progress()
		{
			// Clamped so a particle read after its age passes its lifetime still gives 1, not
			// more.
			return Utility.clamp(age / lifetime, 0, 1);
		}
	}
	
	/** Average seconds between two spawns. */
	public float spawnRate = 1f;
	/** Fraction by which each spawn interval may differ from spawnRate, e.g. 0.5 for +-50%. */
	public float spawnRateVariance = 0f;
	/** Particles start at the origin plus up to this much either way on each axis. */
	public float spawnRangeX = 0f;
	public float spawnRangeY = 0f;
	public float spawnRangeZ = 0f;
	
	public String meshName;
	public String texName;
	public String shaderName = "p_basic";
	
	public final Vector4 startColor = new Vector4(1, 1, 1, 1);
	public final Vector4 destColor = new Vector4(1, 1, 1, 1);
	
	/**
	 * Which values change over a life; setUsageFlags sets them so unchanged ones are not blended.
	 */
	protected boolean usesColor = true;
	protected boolean usesScale = true;
	protected boolean usesAngle = true;
	
	protected final ArrayList<Particle> particles = new ArrayList<Particle>();
	/**
	 * Starts at 0, so the first update spawns a particle at once.
	 */
	private float timeToSpawn = 0f;
	private final Vector4 color = new Vector4();
	private final Vector3 scratch = new Vector3();
	private Particle lastSetup = null;
	
	/**
	 * Ages and moves every particle, drops those past their lifetime, and spawns new ones as the
	 * spawn interval runs out.
	 */
	public void update(float timeDelta)
	{
		final Iterator<Particle> iterator = particles.iterator();
		while (iterator.hasNext())
		{
			final Particle p = iterator.next();
			p.age += timeDelta;
			// A particle is dropped before it moves, so it never moves in the frame it dies.
			if (p.age >= p.lifetime)
			{
				iterator.remove();
				continue;
			}
			// Velocity is blended for the current progress, then scaled by timeDelta to the
			// distance covered this frame.
			lerp(scratch, p.startVelocity, p.destVelocity, p.progress());
			scratch.multiply(timeDelta);
			p.position.add(scratch);
		}
		
		timeToSpawn -= timeDelta;
		// Spawns as many particles as the elapsed time calls for, and keeps the leftover negative
		// time, so the average rate holds. For example, spawnRate 0.1 and a first timeDelta of
		// 0.35 spawn four particles and leave 0.05.
		while (timeToSpawn <= 0)
		{
			final Particle p = new Particle();
			particleSetup(p);
			particles.add(p);
			// The 0.01 floor makes the loop end even when spawnRate or the variance gives a zero
			// or negative interval. With spawnRate 1 and variance 0.5, intervals range from 0.5 to
			// 1.5 seconds.
			timeToSpawn += Math.max(0.01f, spawnRate * (1f + GlobalRand.floatRange(-spawnRateVariance, spawnRateVariance)));
		}
	}
	
	/**
	 * Places a new particle at a random spot within the spawn ranges; subclasses add their own
	 * values after calling this.
	 */
	public void particleSetup(Particle p)
	{
		p.position.set(GlobalRand.floatRange(-spawnRangeX, spawnRangeX),
				GlobalRand.floatRange(-spawnRangeY, spawnRangeY),
				GlobalRand.floatRange(-spawnRangeZ, spawnRangeZ));
		// Only the newest particle is kept for setUsageFlags, so the flags assume every particle
		// shares its scale and angle pairs.
		lastSetup = p;
	}
	
	/**
	 * Compares the start and destination values of the system's colours and of the particle set up
	 * last, and blends only those that differ.
	 */
	public void setUsageFlags()
	{
		// Exact float comparison: any difference at all turns blending on.
		usesColor = startColor.x != destColor.x || startColor.y != destColor.y
				|| startColor.z != destColor.z || startColor.a != destColor.a;
		// Until a particle has been set up, usesScale and usesAngle keep their current values.
		if (lastSetup != null)
		{
			usesScale = lastSetup.startScale.x != lastSetup.destScale.x || lastSetup.startScale.y != lastSetup.destScale.y
					|| lastSetup.startScale.z != lastSetup.destScale.z;
			usesAngle = lastSetup.startAngle != lastSetup.destAngle;
		}
	}
	
	/** Sets GL state before the particles are drawn. */
	public void renderStart(RenderManager rm)
	{
	}
	
	/** Restores what renderStart changed. */
	public void renderEnd(RenderManager rm)
	{
	}
	
	/**
	 * Draws every particle at origin plus its position, facing along y, tinted by u_color_0.
	 */
	public void render(RenderManager rm, Vector3 origin)
	{
		// Runs before the program is bound, so a subclass's state is in place for every particle.
		renderStart(rm);
		final ShaderProgram sp = rm.shaderManager.getProgram(shaderName);
		rm.bind(sp);
		sp.setSample(ShaderProgram.ARG_SAMPLE_DIFFUSE, 0);
		rm.texManager.bindTextureID(texName);
		final Mesh mesh = rm.meshManager.getMeshByName(meshName);
		for (Particle p : particles)
		{
			final float t = p.progress();
			if (usesColor)
				Vector4.mix(color, startColor, destColor, t);
			else
				color.set(startColor);
			sp.setUniform(ShaderProgram.ARG_UNIFORM_COLOR0, color);
			
			rm.matModelIdentity();
			rm.matModelTranslate(origin.x + p.position.x, origin.y + p.position.y, origin.z + p.position.z);
			// Turns about the y axis only.
			rm.matModelRotate(usesAngle ? p.startAngle + (p.destAngle - p.startAngle) * t : p.startAngle, 0, 1, 0);
			if (usesScale)
			{
				lerp(scratch, p.startScale, p.destScale, t);
				rm.matModelScale(scratch.x, scratch.y, scratch.z);
			}
			else
			{
				// Scale is still applied when it is not blended, since startScale need not be 1.
				rm.matModelScale(p.startScale.x, p.startScale.y, p.startScale.z);
			}
			rm.render(mesh);
		}
		renderEnd(rm);
	}
	
	/**
	 * All arguments are computed before dest.set runs, so dest may be start or end.
	 */
	private static void lerp(Vector3 dest, Vector3 start, Vector3 end, float t)
	{
		dest.set(start.x + (end.x - start.x) * t, start.y + (end.y - start.y) * t, start.z + (end.z - start.z) * t);
	}
}
