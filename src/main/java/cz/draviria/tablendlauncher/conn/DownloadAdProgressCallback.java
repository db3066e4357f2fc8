/*
 * Receives ad download progress in bytes, then success and the requested URL.
 */
package cz.draviria.tablendlauncher.conn;

public interface DownloadAdProgressCallback {

	public void updateDownloadProgress(int length, int progress);
	
	public void callAfterAdDownloadFinished(boolean success, String mediaURI);
	
}
