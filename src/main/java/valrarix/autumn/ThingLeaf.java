package valrarix.autumn;

import valrarix._engine30.GlobalTime;
import valrarix._engine30.Matrix4;
import valrarix._engine30.RenderManager;
import valrarix._engine30.ShaderProgram;
import valrarix._engine30.Thing;
import valrarix._engine30.Vector3;
import valrarix._engine30.Vector4;

/**
 * Represents an animating leaf on the tree which bends in the wind.
 *
 */
public class ThingLeaf extends Thing
{
	//Bending Temp Vars
	private Vector3 orientForward = new Vector3();
	private Vector3 orientUp = new Vector3();
	//Bending Vars
	private Vector4 bendAngle = new Vector4(0,0,1,0);
	/**
	 * Bend rotations as axis plus angle in a; the angles are rewritten every update from the wind.
	 */
	private Vector4 bendIncline = new Vector4(1,0,0,0);

	//Fog
	public float fogDensity = 0.0f;
	
	public ThingLeaf()
	{
		shaderName = "leaf";
		targetName = "leaf";
		
		// Wide visibility extent so leaves near the screen edges are not culled while they bend.
		vis_width = 165.0f;
		              
	    renderAdditions = new RenderAdditions()
	    {
	    	Matrix4 matEnd = new Matrix4();
	    	Vector3 scratchLight = new Vector3();
	        
	        @Override
	        public void renderAdditions(RenderManager rm, ShaderProgram sp)
	        {
	        	//Object Movement
	        	matEnd.createRotation(bendIncline);
	        	// The incline rotation is applied first and the bend second; changing the order
	        	// changes the resulting pose.
	        	matEnd.rotate(bendAngle);
	            sp.setUniform(ShaderProgram.ARG_UNIFORM_MATRIX_MISC, matEnd);
	            
	            //Lighting
	            sp.setUniform(ShaderProgram.ARG_UNIFORM_COLOR0, IsolatedRenderer.finalLightColor);
	            sp.setUniform(ShaderProgram.ARG_UNIFORM_COLOR1, IsolatedRenderer.finalAmbientColor);
	            IsolatedRenderer.setFogValues(sp, fogDensity);

	            //Compute the light direction for this object.
	            Matrix4 invModel = rm.getModelInverse();	   
	            
	            scratchLight.set(IsolatedRenderer.lightPos);
	            //Subtract Origin to position the light correctly relative to the origin of the model
	            scratchLight.subtract(origin);
	            // The light is taken into model space and then through the bend matrix, so the
	            // shading follows the bent shape.
	            invModel.vectorMultiply(scratchLight,scratchLight);
	            //Rotate the light by the bend so the bending leaf is lit correctly.
	            matEnd.vectorMultiply(scratchLight, scratchLight);
	            scratchLight.normalize();
	            sp.setUniform(ShaderProgram.ARG_UNIFORM_VEC3_DIRECTION, scratchLight);           
	        } 
	    };
	    
	}
	
	@Override
	public void update(float timeDelta)
	{
		super.update(timeDelta);
		
		final float WINDSCALE = IsolatedRenderer.pref_wind_speed;
		
	    //Origin Based Wind Offset
        float posWave = GlobalTime.waveSin( (GlobalTime.getInstance().sTimeElapsed + (origin.x * (1.0f/150.0f))), 0.0f, 0.15f, 0.0f, 0.230f );
	    // The per-leaf wave is offset by origin.x / 150, so leaves at different x move out of
	    // step, like a gust passing through.
	    float intensity = IsolatedRenderer.windIntensity + posWave;
	    
		float diffAngle = Vector3.dotProduct(orientForward, IsolatedRenderer.windDirection);
		// The bend grows with how closely the leaf's forward axis lines up with the wind; a leaf
		// at right angles to the wind does not bend.
		bendAngle.a = diffAngle * intensity * WINDSCALE;
		
		float diffIncline = Vector3.dotProduct(orientUp, IsolatedRenderer.windDirection);
		bendIncline.a = diffIncline * intensity * WINDSCALE;
	}
	
	@Override
    public void setOrientation(Vector3 axisY, Vector3 axisZ)
    {
		// The axes are copied because update reads them each frame and the caller's vectors are
		// shared scratch space.
		orientForward.set(axisY);
		orientUp.set(axisZ);
    	super.setOrientation(orientForward, orientUp);
    }
}
