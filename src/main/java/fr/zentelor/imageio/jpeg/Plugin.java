/*
 * Loads the native library once, at class initialization. A link failure leaves loaded false
 * rather than failing, and checkLoaded turns that into an UnsatisfiedLinkError.
 */
package fr.zentelor.imageio.jpeg;

public abstract class Plugin
{
	private static boolean loaded = false;

	static
	{
		try
		{
			System.loadLibrary("decamino");
			initialize();
			loaded = true;
		}
		catch (UnsatisfiedLinkError e)
		{
		}
	}
	
	private native static void initialize();
	
	public static boolean hasNativeLibrary()
	{
		return loaded;
	}
	
	static void checkLoaded()
	{
		if (!loaded)
		{
			throw new UnsatisfiedLinkError("Native library could not be loaded");
		}
	}
}
