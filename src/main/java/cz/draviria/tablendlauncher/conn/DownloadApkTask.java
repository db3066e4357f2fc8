/*
 * Downloads an APK from the URL passed to execute into a caller-named file under external storage,
 * holding a partial wake lock throughout. Any old file at that path is deleted, and the 200
 * response body is streamed to disk in 1 KB chunks. Progress is throttled to roughly one update
 * per five seconds through _upTime, which onProgressUpdate resets on the main thread. On
 * completion the caller receives a DownloadApkResult with "OK" or "ERROR", the file path and the
 * package name. On cancellation it receives "CANCELLED" with a null path and package.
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

/**
 * Asynchronous task that downloads an APK file and reports to the caller.
 */
public class DownloadApkTask extends AsyncTask<String, Integer, String> {
	
	private final Context context;
    /**
     * Content length from the headers, passed with every progress update. It is 0 until a 200
     * response arrives and -1 when the server sends none.
     */
    private int fileLength;
    private DownloadApkProgressCallback caller;
    private String absFilePath;
    /**
     * Uptime of the last delivered progress update, or of construction. It is read by the worker
     * loop and written on the main thread.
     */
    private long _upTime;
    /**
     * Not used for the download itself; it is only echoed back in the result so the caller can
     * pair the file with its package.
     */
    private String packageName;
    
    public DownloadApkTask(Context context, String fileName,  String packageName, DownloadApkProgressCallback caller) {
        this.context = context;
        this.fileLength = 0;
        this.caller = caller;
        this._upTime = SystemClock.uptimeMillis();
        // E.g. fileName "app.apk" resolves to "<external storage>/app.apk". A name with
        // subdirectories needs them to exist already, otherwise FileOutputStream throws and the
        // result is ERROR.
        this.absFilePath = Environment.getExternalStorageDirectory().getPath()
				+ "/"+fileName;
        this.packageName = packageName;
    }
    
    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // The next five-second window starts when the UI receives this update.
        _upTime = SystemClock.uptimeMillis();
        if(caller != null) {
        	caller.updateDownloadProgress(fileLength, progress[0]);
        }
    }

    @Override
    protected String doInBackground(String... file) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        String result = "OK";
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        wl.acquire();
        try {
        	
        	File docFile = new File(absFilePath);
            // Removes any earlier file so a failed run cannot leave an older APK at this path.
            if (docFile.exists()) {
                docFile.delete();
            }

            try {
            	
            	URL url = new URL(file[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(LauncherConstant.DOWNLOAD_CONN_TIMEOUT);
                connection.setReadTimeout(LauncherConstant.DOWNLOAD_CONN_TIMEOUT);
                connection.connect();

                // A status other than 200, e.g. 404, yields ERROR and the body is never read.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                	
                    result = "ERROR";
                    
                } else {
                	
                    fileLength = connection.getContentLength();
                    
                    Log.w("SILENT APK INSTALLER>" , "DOWNLOAD FILE URL> " + url); 
                    Log.w("SILENT APK INSTALLER>" , "DOWNLOAD FILE SIZE> " + String.valueOf(fileLength)); 
                    
                    input = connection.getInputStream();

                    File outputFile = new File(absFilePath);
                    outputFile.setReadable(true, false);
                    output = new FileOutputStream(outputFile);

                    byte data[] = new byte[1024];
                    long total = 0;
                    int count;
                    
                    while ((count = input.read(data)) != -1) {
                        // stop when the task was cancelled
                        if (isCancelled()) {
                        	
                            // Both finally blocks still run, closing streams and releasing the
                            // wake lock; AsyncTask then calls onCancelled rather than
                            // onPostExecute.
                            return null;
                            
                        } else {
                        	
	                        total += count;
	                        
	                        // publishing the progress....
	                        if (fileLength > 0 && SystemClock.uptimeMillis() - _upTime > 5000) {
	                        	publishProgress((int) total);
	                        }
	                        
	                        output.write(data, 0, count);
                        
                        }
                        
                    }
                        
                    // An empty 200 body counts as a failed download.
                    if(total == 0) {
                        result = "ERROR";
                    }
                    
                }
                
            } catch (Exception e) {
            	
                // Any failure from URL parsing through streaming becomes ERROR, so the caller is
                // still notified through onPostExecute.
                result = "ERROR";
                
            } finally {
            	
                // Close errors are ignored; output closes before input, and the connection is
                // disconnected either way.
                try {
                	if (output != null) {
                            output.close();
                    }
                    if (input != null) {
                            input.close();
                    }
                } catch (IOException ignored) {
                	// nothing else to do...
                }

                if (connection != null) {
                    connection.disconnect();
                }
                
            }
            
        }
        finally {
            wl.release();
            // The closing update sends fileLength as progress, even after an error. That value is
            // 0 if no 200 response arrived and -1 with no content length.
            publishProgress(fileLength);
        }
        
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
		super.onPostExecute(result);
        // The path is included even on ERROR, where the file may be partial or absent, so callers
        // must check the status first.
        caller.callAfterDownloadFinished(new DownloadApkResult(result, absFilePath, packageName));
    }

    @Override
    protected void onCancelled() {
		super.onCancelled();
		// Cancellation carries no path or package, only the "CANCELLED" status.
		caller.callAfterDownloadFinished(new DownloadApkResult("CANCELLED", null, null));
    }
    
}
