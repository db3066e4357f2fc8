/*
 * Holds connection timeouts and mutable settings (auth URL, security key, two PINs) as static
 * fields. The static initial values apply until loadConstant runs, and the same values stand in
 * for any key missing from storage. saveConstant writes the current fields back, so edits must be
 * made to the fields before calling it.
 */
package cz.draviria.tablendlauncher;

import android.content.Context;
import android.content.SharedPreferences;

public class LauncherConstant {
	
	public static final int CONN_TIMEOUT = 10000;
	public static final int DOWNLOAD_CONN_TIMEOUT = 15000;
	
	private static final String SETTINGS_STORE_NAME = "1827b710cd692116d9b5741d8ec842b0";
	
	/**
	 * AUTHENTIFICATION
	 */
	public static String AUTH_URL 		= "https://203.0.113.10:9011/v1.0/auth";
	public static String SECURITY_KEY 	= null;
	
	/**
	 * PIN
	 */
	public static String PIN_CODE_ADMIN       = "<admin-pin>";
	public static String PIN_CODE_FAST_UNLOCK = "<fast-unlock-pin>";
	
	public static void loadConstant(Context context) {
		// Mode 0 is MODE_PRIVATE, so only this app can read the stored settings.
		SharedPreferences prefs = context.getSharedPreferences(SETTINGS_STORE_NAME, 0);
		AUTH_URL 			= prefs.getString("auth_url", "https://203.0.113.10:9011/v1.0/auth");
		// With no stored key the security key stays null.
		SECURITY_KEY 		= prefs.getString("security_key", null);
		PIN_CODE_ADMIN 		= prefs.getString("pin_code_admin", "<admin-pin>");
		PIN_CODE_FAST_UNLOCK = prefs.getString("pin_code_fast_unlock", "<fast-unlock-pin>");
	}
	
	public static void saveConstant(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SETTINGS_STORE_NAME, 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("auth_url", AUTH_URL);
		editor.putString("security_key", SECURITY_KEY);
		editor.putString("pin_code_admin", PIN_CODE_ADMIN);
		editor.putString("pin_code_fast_unlock", PIN_CODE_FAST_UNLOCK);
		// commit writes synchronously; its boolean success result is ignored.
		editor.commit();
	}
	
}
