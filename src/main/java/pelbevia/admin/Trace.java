/*
 * Prints trace lines to standard output, tagging each with the object's string form and an entry,
 * exit or plain marker.
 */
package pelbevia.admin;

public class Trace
{
	/**
	 * Shared switch that ConfigEnvironment.start sets to true.
	 */
	public static boolean isOn = false;

	public static void entry(Object obj, String info) 
	{
		System.out.println(obj+"(entry): "+info);
	}

	public static void exit(Object obj, String info) 
	{
		System.out.println(obj+"(exit): "+info);
	}

	public static void trace(Object obj, String info) 
	{
		System.out.println(obj+":"+info);
	}

	public static void exception(Object obj, String info, Exception ex) 
	{
	}
}
