/*
 * hide() sends a service call naming com.android.systemui, and show() starts its SystemUIService.
 * Neither waits for its process, and exceptions are only printed.
 */
package cz.draviria.tablendinstaller;

public class SystemBar {
	
	
	protected static void hide()
	{
		try
		{
			Runtime.getRuntime().exec("service call activity 42 s16 com.android.systemui");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	protected static void show()
	{
		try
		{		
			Runtime.getRuntime().exec("am startservice -n com.android.systemui/.SystemUIService");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
