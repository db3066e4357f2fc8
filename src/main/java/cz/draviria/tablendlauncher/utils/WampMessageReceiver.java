/*
 * Turns one WAMP-style JSON message (an array of type id, topic URI or call id, and payload
 * object) into a launcher event. An event-type message on this tablet's unblock topic yields an
 * UnblockEvent with the rent time. A call result answering "admin" or the last RPC call id yields
 * a MetadataEvent built from the payload's apps, first ad, wallpaper and browser settings.
 * Anything else returns null, and a parse failure is printed and returns null unless a result was
 * already set.
 */
package cz.draviria.tablendlauncher.utils;

import android.os.Environment;
import android.util.Log;

import cz.draviria.tablendlauncher.events.MetadataEvent;
import cz.draviria.tablendlauncher.events.UnblockEvent;
import cz.draviria.tablendlauncher.events.objects.AdObject;
import cz.draviria.tablendlauncher.events.objects.AppObject;
import cz.draviria.tablendlauncher.events.objects.WallpaperObject;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class WampMessageReceiver {
    
	/**
	 * tablet_hash is appended to the unblock topic, so with hash "ab12" the topic must equal
	 * "/v1.0/pubsub/tablet/unblock/ab12". When last_rpc_call_id is null, only "admin" call results
	 * are accepted.
	 */
	public static Object analyze(String p_message_json, String last_rpc_call_id, String tablet_hash) {
    	Object result = null;
		try {
			// A null or empty message skips parsing entirely and returns null.
			if(p_message_json!=null && p_message_json.length()!=0) {
		    	
				JSONArray j_arr = new JSONArray(p_message_json);
				int type_id = j_arr.getInt(0);
				String topic_uri_or_call_id = j_arr.getString(1).trim();
				// getJSONObject throws if element 2 is missing or not an object, which lands in
				// the outer catch and leaves result null.
				JSONObject j_payload = j_arr.getJSONObject(2);
				
				if(topic_uri_or_call_id.equals("/v1.0/pubsub/tablet/unblock/"+tablet_hash) && type_id==WampMessageProvider.TYPE_ID_EVENT) {
					// getInt throws when rent_time is absent, so such an unblock message returns
					// null rather than an event with a default time.
					int rentTime = j_payload.getInt("rent_time");
					UnblockEvent unblockEvent = new UnblockEvent(rentTime);
				 	
					result = unblockEvent;
				}
				
				if(type_id==WampMessageProvider.TYPE_ID_CALLRESULT && (topic_uri_or_call_id.equals("admin") || (last_rpc_call_id!=null && topic_uri_or_call_id.equals(last_rpc_call_id))) ) {
			    	MetadataEvent metadataEvent = new MetadataEvent();
			    	
			    	JSONArray j_arr_apps = null;
			    	if(j_payload.has("apps") && !j_payload.isNull("apps")) {
			    		j_arr_apps = j_payload.getJSONArray("apps");
					}
			    	// Each array entry becomes one AppObject, in order. A key that is missing or
			    	// JSON null leaves that field at its AppObject default.
			    	if(j_arr_apps!=null) {
				    	for(int i=0; i<j_arr_apps.length(); i++) {
				    		AppObject appObject = new AppObject();
				    		
				    		JSONObject j_arr_app = j_arr_apps.getJSONObject(i);
				    		if(j_arr_app.has("name") && !j_arr_app.isNull("name")) {
				    			appObject.name = j_arr_app.getString("name");
				    		}
				    		if(j_arr_app.has("version") && !j_arr_app.isNull("version")) {
				    			appObject.version = j_arr_app.getString("version");
				    		}
				    		if(j_arr_app.has("link") && !j_arr_app.isNull("link")) {
				    			appObject.link = j_arr_app.getString("link");
				    		}
				    		if(j_arr_app.has("sha256") && !j_arr_app.isNull("sha256")) {
				    			appObject.sha256 = j_arr_app.getString("sha256");
				    		}
				    		
				    		metadataEvent.addAppObject(appObject);
				    	}
			    	}
			    	
			    	JSONArray j_arr_ads = null;
			    	if(j_payload.has("ads") && !j_payload.isNull("ads")) {
			    		j_arr_ads = j_payload.getJSONArray("ads");
					}
			    	if(j_arr_ads!=null) {
			    		// Only element 0 is read, so extra ads are ignored, and an empty array
			    		// leaves the event without an ad object.
			    		if(j_arr_ads.length()>0) {
				    		AdObject adObject = new AdObject();
				    		
				    		JSONObject j_arr_ad = j_arr_ads.getJSONObject(0);
				    		if(j_arr_ad.has("content-type") && !j_arr_ad.isNull("content-type")) {
				    			adObject.content_type = j_arr_ad.getString("content-type");
				    		}
				    		if(j_arr_ad.has("link") && !j_arr_ad.isNull("link")) {
				    			adObject.link = j_arr_ad.getString("link");
				    		}
				    		else {
				    			adObject.link = null;
				    		}
				    		if(j_arr_ad.has("campaign_name") && !j_arr_ad.isNull("campaign_name")) {
				    			adObject.campaign_name = j_arr_ad.getString("campaign_name");
				    		}
				    		if(j_arr_ad.has("delay") && !j_arr_ad.isNull("delay")) {
				    			adObject.delay = j_arr_ad.getInt("delay");
				    		}
				    		if(j_arr_ad.has("skip_ad") && !j_arr_ad.isNull("skip_ad")) {
				    			adObject.skip_ad = j_arr_ad.getInt("skip_ad");
				    		}
				    		if(j_arr_ad.has("show_for") && !j_arr_ad.isNull("show_for")) {
				    			adObject.show_for = j_arr_ad.getInt("show_for");
				    		}
				    		
				    		metadataEvent.setAdObject(adObject);
				    	}
			    	}
			    	
			    	if(j_payload.has("wallpaper") && !j_payload.isNull("wallpaper")) {
			    		WallpaperObject wallpaperObject = new WallpaperObject();
			    		
			    		// A wallpaper with a missing or null link still produces a
			    		// WallpaperObject, with its link set to null.
			    		JSONObject j_wallpaper = j_payload.getJSONObject("wallpaper");
			    		if(j_wallpaper.has("link") && !j_wallpaper.isNull("link")) {
			    			wallpaperObject.link = j_wallpaper.getString("link");
			    		}
			    		else {
			    			wallpaperObject.link = null;
			    		}
			    		
			    		metadataEvent.setWallpaperObject(wallpaperObject);
					}
			    	
			    	//SAVE BROSER PROPERTIES TO FILE
			    	if(j_payload.has("browser") && !j_payload.isNull("browser")) {
			    		// The browser value is stored verbatim in external storage under
			    		// /.tablend/browser.dsc, and any older file is deleted first so the new
			    		// text replaces it.
			    		String j_browser = j_payload.getString("browser");
			    		Log.v("BROWSER_JSON> ",j_browser);
			    		String dir = Environment.getExternalStorageDirectory().getPath();
			    		String filePath = dir + "/.tablend/browser.dsc";
						File outputFile = new File(filePath);
				        if(outputFile.exists()) {
				        	outputFile.delete();
				        }
				        
				        // Write errors are printed and swallowed here, so a storage problem does
				        // not stop the MetadataEvent from being returned.
				        try {
							FileOutputStream fos = new FileOutputStream(outputFile);
					        fos.write(j_browser.getBytes());
					        fos.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
			    	}
			    	
			    	result = metadataEvent;
			    }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
    }
	
}
