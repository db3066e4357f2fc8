/*
 * Declares the single hook through which a finished download hands back its WSSAccessInfo.
 */
package cz.draviria.tablendlauncher.conn;

public interface DownloadWSSAccessCallback {
	public void callAfterDownloadFinished(WSSAccessInfo accessInfo);
}
