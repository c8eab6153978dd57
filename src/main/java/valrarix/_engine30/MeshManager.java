package valrarix._engine30;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Loads meshes from raw resources by name, on first use, and keeps them until unload.
 */
public class MeshManager
{
	private final HashMap<String, Mesh> meshes = new HashMap<String, Mesh>();
	
	/**
	 * The loaded mesh, loading it first if needed; null when the resource can't be read.
	 */
	public synchronized Mesh getMeshByName(String name)
	{
		final Mesh mesh = meshes.get(name);
		// A failed load is not cached, so each call for a missing resource tries again and logs
		// again.
		return (mesh != null) ? mesh : createMeshFromFile(name);
	}
	
	/**
	 * Reads the raw resource and uploads it to GL, replacing any mesh loaded under the name.
	 */
	public synchronized Mesh createMeshFromFile(String name)
	{
		final Mesh.Data data = readMeshData(name);
		if (data == null)
		{
			return null;
		}
		final Mesh mesh = new Mesh();
		mesh.createFromData(data, false);
		// Any mesh already under the name is replaced in the map.
		meshes.put(name, mesh);
		return mesh;
	}
	
	/**
	 * Parses a raw resource without uploading it, e.g. to read its tags; null when it can't be
	 * read.
	 */
	public static Mesh.Data readMeshData(String name)
	{
		// Static and unlocked; it touches no map.
		Mesh.Data data = null;
		try
		{
			final InputStream in = new BufferedInputStream(AppContext.openResourceRaw(name));
			try
			{
				// Mesh.load reads the 4-byte format tag, then resets to this mark.
				in.mark(8);
				data = Mesh.load(name, in);
			}
			finally
			{
				// Closing the buffered stream closes the raw resource too, even when parsing
				// throws.
				in.close();
			}
		}
		catch (Exception e)
		{
			// Any failure, parse errors included, is logged as not found and gives null.
			SysLog.writeD("MeshManager: couldn't find mesh " + name);
		}
		return data;
	}
	
	/**
	 * Frees every mesh's GL buffers and forgets them; they load again on next use.
	 */
	public synchronized void unload()
	{
		for (Mesh mesh : meshes.values())
		{
			mesh.unload();
		}
		// Emptied, so each name loads again on its next use.
		meshes.clear();
	}
}
