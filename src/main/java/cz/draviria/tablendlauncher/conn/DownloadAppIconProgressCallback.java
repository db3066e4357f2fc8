/*
 * Defines how an icon download reports its byte progress and final result.
 */
package cz.draviria.tablendlauncher.conn;

public interface DownloadAppIconProgressCallback {
	public void callAfterDownloadFinished(DownloadAppIconResult result);
	public void updateDownloadProgress(int maxSize, int currSize);
}
