/*
 * Receives APK download progress in bytes, then a DownloadApkResult when done.
 */
package cz.draviria.tablendlauncher.conn;

public interface DownloadApkProgressCallback {

	public void updateDownloadProgress(int length, int progress);
	
	public void callAfterDownloadFinished(DownloadApkResult result);
	
}
