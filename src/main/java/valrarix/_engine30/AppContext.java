/*
 * Keeps the application Context, its Resources and its AssetManager in static fields so any code
 * can look up resources by name or ID, open assets and raw resources, or memory-map a raw
 * resource. setContext must run first, because every other method reads the fields it fills.
 * Lookups by name resolve through getResourceID against the app's own package.
 */
package valrarix._engine30;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class AppContext
{
	private static Context context = null;
	private static Resources resources = null;
	private static AssetManager assets = null;
	
	public static void setContext(Context aContext)
	{
		// The application context lives as long as the process, so storing it statically does not
		// hold on to a shorter-lived caller such as an Activity.
		context = aContext.getApplicationContext();
		resources = context.getResources();
		assets = context.getAssets();
	}
	
	public static Context getContext()
	{
		return context;
	}
	
	public static Resources getResources()
	{
		return resources;
	}
	
	public static int getResourceID(String name, String type)
	{
		// getIdentifier returns 0 when nothing matches, and Resources rejects ID 0 with
		// NotFoundException in the getters below.
		return resources.getIdentifier(name, type, context.getPackageName());
	}
	
	public static String getResourceString(int id)
	{
		String result = null;
		// A missing ID is logged and yields null instead of an exception.
		try
		{
			result = resources.getString(id);
		} 
		catch (Exception e) 
		{ 
			SysLog.writeD("ERROR: Couldn't find string with ID: " + id);
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static String getResourceString(String name)
	{
		String result = null;
		try
		{
			result = resources.getString(getResourceID(name, "string"));
		} 
		catch (Exception e) 
		{ 
			SysLog.writeD("ERROR: Couldn't find string: " + name);
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static String[] getResourceStringArray(String name)
	{
		return resources.getStringArray(getResourceID(name, "array"));
	}
	
	public static int getResourceInteger(String name)
	{
		return resources.getInteger(getResourceID(name, "integer"));
	}
	
	public static boolean getResourceBoolean(int id)
	{
		return resources.getBoolean(id);		
	}
	
	public static boolean getResourceBoolean(String name)
	{
		return resources.getBoolean(getResourceID(name, "bool"));
	}
	
	public static InputStream openAsset(String name) throws IOException
	{
		return assets.open(name);
	}
	
	public static InputStream openResourceRaw(String name)
	{
		int resourceID = getResourceID(name, "raw");
		return openResourceRaw(resourceID);
	}
	
	public static InputStream openResourceRaw(int id)
	{
		return resources.openRawResource(id);		
	}
	
	public static ByteBuffer mapResourceRaw(String name)
	{
		int resourceID = getResourceID(name, "raw");
		return mapResourceRaw(resourceID);
	}
	
	public static ByteBuffer mapResourceRaw(int resId)
	{
		MappedByteBuffer buffer = null;

		try 
		{
			AssetFileDescriptor resFileDescriptor = resources.openRawResourceFd(resId);
			FileInputStream apkFileStream = resFileDescriptor.createInputStream();
			FileChannel apkFileChannel = apkFileStream.getChannel();
			
			// The raw resource is a span inside the package file, and the stream starts at that
			// span's offset, so mapping from position() for getLength() bytes covers only this
			// resource.
			buffer = apkFileChannel.map(FileChannel.MapMode.READ_ONLY, apkFileChannel.position(), resFileDescriptor.getLength());
			
			// A mapping stays valid after its channel is closed.
			apkFileStream.close();
		} 
		catch (Exception e) 
		{
			// Any failure, such as a compressed resource that cannot be opened as a descriptor,
			// returns null.
			buffer = null;
		}
		
		return buffer;
	}
}
