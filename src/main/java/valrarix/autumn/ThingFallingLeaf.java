package valrarix.autumn;

import valrarix._engine30.CurvedPath;
import valrarix._engine30.GlobalRand;
import valrarix._engine30.GlobalTime;
import valrarix._engine30.Matrix4;
import valrarix._engine30.Mesh;
import valrarix._engine30.RenderManager;
import valrarix._engine30.ShaderProgram;
import valrarix._engine30.Thing;
import valrarix._engine30.Vector3;

/**
 * Represents one dropping falling leaf from the tree's canopy.
 *
 */

public class ThingFallingLeaf extends Thing
{
	/**
	 * Curved path from the spawn point to a tag on the tree mesh; it is re-solved every frame to
	 * move the origin.
	 */
	private CurvedPath path;
	float angularVel = 0.0f;
	
	/**Creates a new  single dropped leaf.
	 * @param spawnPos A Vector3 which holds the origin or spawning point for the leaf.
	 * @param tagArray An array of Tag points contained within the tree mesh geometry which will serve as falling ends for the leaf.
	 */
    public ThingFallingLeaf(Vector3 spawnPos, Mesh.Tag[] tagArray)
    {
                
        shaderName = "leaf";
        targetName = "fallingleaf";
        origin.set(spawnPos);

        Vector3 dest = new Vector3();
        // The tag array must not be empty, or there is no end point to pick.
        int tagNum = GlobalRand.intRange(0, tagArray.length);
        tagArray[tagNum].getPosition(dest, 0);     
        Vector3 bezier = new Vector3(origin);
        bezier.add(dest);
        // The control point is the midpoint of start and end, e.g. (0,10,0) and (4,0,0) give
        // (2,5,0).
        bezier.multiply(0.5f);

        path = new CurvedPath(origin,dest,bezier);
        
        // Lifetime in seconds equals the fall duration that update uses.
        sLifetime = GlobalRand.floatRange(6.5f,8.5f);      
    	        
        angularVel = GlobalRand.floatRange(20.0f,25.0f);
        
        renderAdditions = new RenderAdditions()
	    {
	    	Matrix4 matEnd = new Matrix4();
	    	Vector3 scratchLight = new Vector3();
	        
	        @Override
	        public void renderAdditions(RenderManager rm, ShaderProgram sp)
	        {
	            sp.setUniform(ShaderProgram.ARG_UNIFORM_MATRIX_MISC, matEnd);
	            
	            //Lighting
	            sp.setUniform(ShaderProgram.ARG_UNIFORM_COLOR0, IsolatedRenderer.finalLightColor);
	            sp.setUniform(ShaderProgram.ARG_UNIFORM_COLOR1, IsolatedRenderer.finalAmbientColor);
	            // Falling leaves always use the heavy fog density rather than a per-leaf value.
	            IsolatedRenderer.setFogValues(sp, IsolatedRenderer.FOG_DENSITY_MG);

	            //Compute the light direction for this object.
	            Matrix4 invModel = rm.getModelInverse();	   
	            
	            scratchLight.set(IsolatedRenderer.lightPos);
	            // Light direction is taken relative to the leaf origin and moved into model space,
	            // so shading stays right as the leaf moves.
	            scratchLight.subtract(origin);
	            invModel.vectorMultiply(scratchLight,scratchLight);
	            
	            scratchLight.normalize();
	            sp.setUniform(ShaderProgram.ARG_UNIFORM_VEC3_DIRECTION, scratchLight);           
	        } 
	    };
	    
    }
    
    @Override
    public void update(float timeDelta)
    {
    	super.update(timeDelta);
    	     
        float moveTime = sLifetime;
        float elapsed = 0;
        // After the lifetime runs out the origin is no longer updated, so the leaf rests at the
        // path end.
        if (sTimeElapsed <= moveTime)
        {
           	// Fraction of the path covered, e.g. 4 seconds into an 8-second life gives 0.5.
           	elapsed = (sTimeElapsed) / moveTime; //This is a fraction that ranges from 0 to 1

           	path.solveForOffset(elapsed, origin);
        }
        
        angles.y += GlobalTime.waveSin(0.1f, 0.25f, 0.0f, 3.0f);
        angles.x += GlobalTime.waveSin(0.1f, 0.25f, 0.0f, 3.0f);
        // The small wobble is added to the axis, which is then normalized again so the rotation
        // axis stays a unit vector.
        angles.normalizeXYZ();
        
        // Spin is scaled by timeDelta, so the turn rate in degrees per second does not depend on
        // frame rate.
        angles.a += angularVel * timeDelta;     
    }
    
    /**
     * This does nothing so the base orientation is never applied to falling leaves.
     */
    @Override
    public void setOrientation(Vector3 axisY, Vector3 axisZ)
    {
    	//Intentionally empty: these leaves aren't attached permanently to the tree.
    }
}
