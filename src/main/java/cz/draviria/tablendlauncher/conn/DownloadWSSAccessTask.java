/*
 * Fetches access data in the background by a GET to the auth URL plus the tablet hash, and parses
 * JSON of the form access_token plus a wss array into a WSSAccessInfo. The result, or null on a
 * non-200 status or any error, goes to the callback on the main thread; a cancelled task also
 * reports null. A static flag marks a fetch as running from onPreExecute until completion or
 * cancellation and is shared by all instances.
 */
package cz.draviria.tablendlauncher.conn;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import cz.draviria.tablendlauncher.LauncherConstant;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asynchronous task that gets the access token and the socket addresses for the tablet hash
 * and hands them to the caller, or null on any failure.
 */
public class DownloadWSSAccessTask extends AsyncTask<String, Void, WSSAccessInfo> {

	/**
	 * Static, so one running task makes isConnecting() true for every caller.
	 */
	private static boolean isConnecting = false;
	private DownloadWSSAccessCallback caller;

	/**
	 * The context is not stored.
	 */
	public DownloadWSSAccessTask(Context context, DownloadWSSAccessCallback caller) {
		this.caller = caller;
	}

	public static boolean isConnecting() {
		return isConnecting;
	}

	/**
	 * For a hash "abc" this gives AUTH_URL + "/abc".
	 */
	public static String getAuthUrl(String hash) {
		return LauncherConstant.AUTH_URL + "/" + hash;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		isConnecting = true;
	}

	@Override
	protected WSSAccessInfo doInBackground(String... hash) {
		WSSAccessInfo result = null;
		HttpURLConnection connection = null;
		try {

			// Only the first argument is used; executing with none throws, and the catch below
			// turns that into null.
			URL url = new URL(getAuthUrl(hash[0]));
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(LauncherConstant.CONN_TIMEOUT);
			connection.setReadTimeout(LauncherConstant.CONN_TIMEOUT);
			connection.connect();

			// Any other status leaves the result null without logging.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				StringBuilder body = new StringBuilder();
				String line;
				// readLine drops line breaks, so the lines are joined with no separator before
				// parsing.
				while ((line = reader.readLine()) != null) {
					body.append(line);
				}
				reader.close();

				JSONObject j_access = new JSONObject(body.toString());
				WSSAccessInfo accessInfo = new WSSAccessInfo();
				// A missing access_token or wss key throws JSONException, and result is set only
				// after the whole loop, so a partly filled object is never returned.
				accessInfo.setAccessToken(j_access.getString("access_token"));
				JSONArray j_wss = j_access.getJSONArray("wss");
				for (int i = 0; i < j_wss.length(); i++) {
					accessInfo.addWssAddr(j_wss.getString(i));
				}
				result = accessInfo;

			}

		} catch (Exception e) {

			Log.w("WSS ACCESS>", "AUTH ERROR> " + e.toString());
			result = null;

		} finally {

			// Runs on success and on failure, so the connection is always released.
			if (connection != null) {
				connection.disconnect();
			}

		}
		return result;
	}

	@Override
	protected void onPostExecute(WSSAccessInfo result) {
		super.onPostExecute(result);
		isConnecting = false;
		caller.callAfterDownloadFinished(result);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		isConnecting = false;
		// AsyncTask does not call onPostExecute for a cancelled task, so the caller hears once,
		// with null.
		caller.callAfterDownloadFinished(null);
	}

}
