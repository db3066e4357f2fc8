/*
 * Downloads one icon from a URL into a hidden icons folder on external storage, on a background
 * thread, and reports to a callback. The constructor fixes the target path from the given name.
 * doInBackground holds a partial wake lock, deletes any old file and streams the HTTP body in 1 KB
 * chunks, returning "OK" or "ERROR". onProgressUpdate and onPostExecute forward to the callback on
 * the UI thread. _upTime is shared between both threads to space progress reports at least 500 ms
 * apart, and cancellation ends with a "CANCELLED" result.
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
public class DownloadAppIconTask extends AsyncTask<String, Integer, String> {
	
	private final Context context;
	/**
	 * Server-reported content length: 0 until a 200 response arrives and -1 when the server sends
	 * none; it is the maximum in every progress report.
	 */
	private int fileLength;
	/**
	 * Uptime in ms of construction or of the last delivered progress update; the download loop
	 * publishes only when more than 500 ms have passed since it.
	 */
	private long _upTime;
	private DownloadAppIconProgressCallback caller;
	private String iconFilePath;

	public DownloadAppIconTask(Context context, String appPackageIconName,
			DownloadAppIconProgressCallback caller) {
		this.context = context;
		this.fileLength = 0;
		this.caller = caller;
		this._upTime = SystemClock.uptimeMillis();
		this.iconFilePath = Environment.getExternalStorageDirectory().getPath() + "/.tablend/.icons/"
				+ appPackageIconName;
	}
	

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        
        // Resetting the timestamp only when an update is delivered throttles the loop: the next
        // report waits for this one plus 500 ms.
        this._upTime = SystemClock.uptimeMillis();
        
        if (this.caller != null) {
        	this.caller.updateDownloadProgress(fileLength, values[0]);	
        }
        
    }

	/**
	 * @param sUrl
	 *            the url to download; only the first one is used
	 */
	@Override
	protected String doInBackground(String... sUrl) {

		String status = "OK";
		InputStream input = null;
		OutputStream output = null;
		HttpURLConnection connection = null;

		// A partial wake lock keeps the CPU running with the screen off; the finally block
		// releases it.
		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());

		wl.acquire();

		// Delete current file
		File ifile = new File(iconFilePath);
		// Deleting before connecting means a failed or non-200 run leaves no stale icon at the
		// path.
		if (ifile.exists()) {
			ifile.delete();
		}

		try {
			URL url = new URL(sUrl[0]);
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

			fileLength = connection.getContentLength();

			Log.w("APP ICON DOWNLOADER>", "DOWNLOAD FILE URL> " + url);
			Log.w("APP ICON DOWNLOADER>",
					"DOWNLOAD FILE SIZE> " + String.valueOf(fileLength));

			// download the file
			input = connection.getInputStream();
			File ofile = new File(iconFilePath);
			ofile.setReadable(true, false);
			output = new FileOutputStream(ofile);

			byte data[] = new byte[1024];
			long total = 0;
			int count;
			// Each read returns up to 1024 bytes; a 3000-byte icon arrives as 1024, 1024 and 952,
			// leaving total at 3000.
			while ((count = input.read(data)) != -1) {
				// stop when the task is cancelled
				if (isCancelled()) {
					return null;
				}

				total += count;

				// Intermediate progress needs a positive maximum, so an unknown length (-1) skips
				// it.
				if (fileLength > 0
						&& SystemClock.uptimeMillis() - _upTime > 500) {
					publishProgress((int) total);
				}
				output.write(data, 0, count);
			}

			// A 200 response with an empty body still counts as failure.
			if (total == 0) {
				status = "ERROR";
			}

			}

		} catch (Exception e) {
			// Malformed URLs, timeouts and I/O errors all end up here as "ERROR".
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

			// Released in finally so every exit path, including the early cancel return, frees the
			// lock.
			wl.release();

			// A final report sets the current size to fileLength, so the callback sees completion;
			// it is 0 after a non-200 reply.
			publishProgress(fileLength);
		}
		
		return status;

	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		caller.callAfterDownloadFinished(new DownloadAppIconResult(result));
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		
		// Cancellation is reported as a distinct "CANCELLED" status, since a cancelled run returns
		// null and skips onPostExecute.
		caller.callAfterDownloadFinished(new DownloadAppIconResult("CANCELLED"));
		}	
}
