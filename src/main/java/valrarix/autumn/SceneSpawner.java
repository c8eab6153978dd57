package valrarix.autumn;

import valrarix._engine30.GlobalRand;
import valrarix._engine30.Mesh;
import valrarix._engine30.ThingManager;
import valrarix._engine30.Vector3;
import valrarix._engine30.Vector4;

/**
 * Spawns the parts of the scene.
 *
 */

public class SceneSpawner
{
	/**
	 * Fixed scene light; the shading of leaves depends on this position.
	 */
	public static final Vector3 LIGHT_POSITION =  new Vector3(2200, -4000, 0);
	public static final Vector4 LIGHT_COLOR = Vector4.fromRGB255( 220, 160, 0, 255);
	public static final Vector4 LIGHT_COLOR_SPEC = Vector4.fromRGB255( 255, 240, 225, 255);

	//Leaf texture color suffixes used when random colors are enabled
	final static String[] randLeafColors = {"green", "mauve", "orange", "red", "yellow"};
	
	//Scratchpads
	private static final Vector3 scratchVector3a = new Vector3();
	/**
	 * Shared scratch vectors; they are static and not synchronized, so the spawn methods must run
	 * on one thread only.
	 */
	private static final Vector3 scratchVector3b = new Vector3();
	
	/**
	 * Adds leaves to the ThingManager, only if it is currently empty.
	 */
	public static void spawnLeaves(ThingManager tm)
	{
		// Spawning only into an empty manager stops a second call from doubling the leaves.
		if (tm.count() <= 0)
		{
			final String tree_type = IsolatedRenderer.pref_tree;

			// One leaf is made for each tag on the tree mesh, so the tag array sets the leaf
			// count.
			for (int i = 0; i < IsolatedRenderer.leafTags.length; i++)
			{
				ThingLeaf leaf = new ThingLeaf();
			
				leaf.meshName = tree_type;
				//Standard Depth Fog
				leaf.fogDensity = IsolatedRenderer.FOG_DENSITY_FG;
				
				if (IsolatedRenderer.useRandomColors)
				{
			        // The upper bound is passed as the array length, so the index must stay below
			        // it to index randLeafColors.
			        int index = GlobalRand.intRange(0, randLeafColors.length);
					leaf.texName = tree_type + "_" + randLeafColors[index];
				}
				else
				{
					// The texture name is tree type plus color suffix, e.g. the tree type followed
					// by "_red"; a matching texture must exist.
					leaf.texName = tree_type + "_" + IsolatedRenderer.pref_leaf_color;
				}
				
				leaf.scale.set(1);
				
				//Place the leaf on a Tag point within the mesh.
				Mesh.Tag tag = IsolatedRenderer.leafTags[i];
				tag.getPosition(scratchVector3a, 0);
				leaf.origin.set(scratchVector3a);
				
				tag.getForward(scratchVector3a, 0);
				// Forward and normal are read into two separate scratch vectors because
				// setOrientation needs both at once.
				tag.getNormal(scratchVector3b, 0);			
		    	leaf.setOrientation(scratchVector3a,scratchVector3b);

				tm.add(leaf);
			}
		}
	}
	
	/**
	 * Adds middle-distance leaves to the ThingManager, only if it is currently empty.
	 */
	public static void spawnMidLeaves(ThingManager tm)
	{
		if (tm.count() <= 0)
		{
			final String tree_type = IsolatedRenderer.pref_tree;
			
			// Same as spawnLeaves but for the middle-distance tags, with heavier fog so these
			// leaves blend into the distance.
			for (int i = 0; i < IsolatedRenderer.leafMgTags.length; i++)
			{
				ThingLeaf leaf = new ThingLeaf();
			
				leaf.meshName = tree_type;
				//Heavy Depth Fog
				leaf.fogDensity = IsolatedRenderer.FOG_DENSITY_MG;
				
				if (IsolatedRenderer.useRandomColors)
				{
			        int index = GlobalRand.intRange(0, randLeafColors.length);
					leaf.texName = tree_type + "_" + randLeafColors[index];
				}
				else
				{
					leaf.texName = tree_type + "_" + IsolatedRenderer.pref_leaf_color;
				}
				leaf.scale.set(1);
				
				//Place the leaf on a Tag point within the mesh.
				Mesh.Tag tag = IsolatedRenderer.leafMgTags[i];
				tag.getPosition(scratchVector3a, 0);
				leaf.origin.set(scratchVector3a);
				
				tag.getForward(scratchVector3a, 0);
				tag.getNormal(scratchVector3b, 0);			
		    	leaf.setOrientation(scratchVector3a,scratchVector3b);
		    	
				tm.add(leaf);
			}
		}
	}
	
}
