/*
 * Fetches a wallpaper image from a URL into a fixed wallpaper.jpg in a hidden folder on external
 * storage, on a background thread. doInBackground records the URL, holds a partial wake lock,
 * removes the previous file and copies the HTTP body in 1 KB chunks, returning "OK" or "ERROR".
 * Progress goes to the callback at most every 500 ms, timed by _upTime, which the background loop
 * reads and onProgressUpdate resets. At the end the callback gets a success flag plus the URL, or
 * false on cancellation.
 */
package cz.draviria.tablendlauncher.conn;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import cz.draviria.tablendlauncher.LauncherConstant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// AsyncTask that downloads data from url
public class DownloadWallpaperTask extends AsyncTask<String, Integer, String> {
	private final Context context;
	private int fileLength;
	private long _upTime;
	private DownloadWallpaperProgressCallback caller;
	private String absFilePath;
	/**
	 * Kept so both completion paths can report the URL back; it stays empty until doInBackground
	 * stores its first argument.
	 */
	private String uri;

	public DownloadWallpaperTask(Context context,
			DownloadWallpaperProgressCallback caller) {
		this.context = context;
		this.fileLength = 0;
		this.uri = "";
		this.caller = caller;
		this._upTime = SystemClock.uptimeMillis();
		this.absFilePath = Environment.getExternalStorageDirectory().getPath() + "/.tablend/wallpaper.jpg";
	}
	

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        
        // The loop compares against this delivery time, so reports never queue up faster than one
        // per 500 ms.
        _upTime = SystemClock.uptimeMillis();
        
        if (caller != null) {
        	caller.updateDownloadProgress(fileLength, values[0]);
        }
        
    }

	/**
	 * @param sUrl
	 *            the url to download; only the first one is used
	 */
	@Override
	protected String doInBackground(String... sUrl) {
		uri = sUrl[0];
		String status = "OK";
		InputStream input = null;
		OutputStream output = null;
		HttpURLConnection connection = null;

		// The partial wake lock keeps the download running if the device sleeps and is released in
		// finally.
		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());

		wl.acquire();

		// Delete current file
		File ifile = new File(absFilePath);
		// Removing the old wallpaper first means any failing run leaves no file at this path.
		if (ifile.exists()) {
			ifile.delete();
		}

		try {
			URL url = new URL(uri);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(LauncherConstant.DOWNLOAD_CONN_TIMEOUT);
			connection.setReadTimeout(LauncherConstant.DOWNLOAD_CONN_TIMEOUT);
			connection.connect();

			// Expect HTTP 200 OK, so we don't mistakenly save error report
			// instead of the file
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				status = "ERROR";
			}
			// this will be useful to display download percentage might be -1:
			// server did not report the length
			else {

			// This may be -1 when the server omits the length, which disables intermediate
			// progress below.
			fileLength = connection.getContentLength();

			Log.w("DOWNLOAD WALLPAPER>", "DOWNLOAD FILE URL> " + url);
			Log.w("DOWNLOAD WALLPAPER>",
					"DOWNLOAD FILE SIZE> " + String.valueOf(fileLength));

			// download the file
			input = connection.getInputStream();
			File ofile = new File(absFilePath);
			ofile.setReadable(true, false);
			output = new FileOutputStream(ofile);

			byte data[] = new byte[1024];
			long total = 0;
			int count;
			while ((count = input.read(data)) != -1) {
				// stop when the task is cancelled
				if (isCancelled()) {
					return null;
				}

				total += count;

				// With a known length, the first chunk read more than 500 ms after the last
				// delivered update publishes the running total.
				if (fileLength > 0
						&& SystemClock.uptimeMillis() - _upTime > 500) {
					publishProgress((int) total);
				}
				output.write(data, 0, count);
			}

			// An empty body is treated as a failed download.
			if (total == 0) {
				status = "ERROR";
			}

			}

		} catch (Exception e) {
			status = "ERROR";
		} finally {
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (IOException ignored) {
			}

			if (connection != null)
				connection.disconnect();

			// The lock is freed on every exit, including the early return on cancel.
			wl.release();
			// The last report uses fileLength as the current size, so a progress display ends
			// full.
			publishProgress(fileLength);
		}
		
		return status;

	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		// Only an "OK" status becomes true; the requested URL is passed along in either case.
		caller.callAfterWallpaperDownloadFinished(result == "OK", uri);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		
		caller.callAfterWallpaperDownloadFinished(false, uri);
		}	
}
