/*
 * Receives wallpaper download progress as maximum and current sizes, then a success flag with the
 * URL.
 */
package cz.draviria.tablendlauncher.conn;

public interface DownloadWallpaperProgressCallback {
	public void callAfterWallpaperDownloadFinished(boolean result, String URI);
	public void updateDownloadProgress(int maxSize, int currSize);
}
