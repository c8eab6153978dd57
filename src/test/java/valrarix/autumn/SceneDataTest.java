package valrarix.autumn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.opengl.GLES20;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valrarix._engine30.AppContext;
import valrarix._engine30.MeshManager;
import valrarix._engine30.TextureLoaderKTX;

/**
 * Every value the settings offer names scene data that loads: the tree meshes, the leaf texture
 * for each colour, the bark and the backgrounds.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneDataTest
{
	@Test
	public void everySettingsValueHasItsMeshesAndTextures()
	{
		AppContext.setContext(RuntimeEnvironment.getApplication());
		Resources res = RuntimeEnvironment.getApplication().getResources();
		TextureLoaderKTX ktx = new TextureLoaderKTX();
		// The loaded sizes go unchecked; the clone gives the second out-array its own storage.
		int[] size = new int[2];
		for (String tree : res.getStringArray(R.array.array_tree_value))
		{
			assertNotNull(tree, MeshManager.readMeshData(tree));
			// Each tree also needs its "_low" mesh.
			assertNotNull(tree, MeshManager.readMeshData(tree + "_low"));
			assertTrue(tree, ktx.load("bark_" + tree, GLES20.GL_TEXTURE_2D, size, size.clone(), true));
			for (String colour : SceneSpawner.randLeafColors)
			{
				// A leaf texture "<tree>_<colour>" must exist for every colour the spawner can
				// pick.
				assertTrue(tree + colour, ktx.load(tree + "_" + colour, GLES20.GL_TEXTURE_2D, size, size.clone(), true));
			}
		}
		for (String background : res.getStringArray(R.array.array_bg_value))
		{
			assertTrue(background, ktx.load(background, GLES20.GL_TEXTURE_2D, size, size.clone(), true));
		}
		// The colour list is "random" plus the colours the spawner draws from.
		String[] colours = res.getStringArray(R.array.array_leaf_color_value);
		assertEquals("random", colours[0]);
		// One entry more than the spawner's colours, for "random".
		assertEquals(SceneSpawner.randLeafColors.length + 1, colours.length);
	}
}
