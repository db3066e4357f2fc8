/*
 * Carries the status string of a finished icon download, fixed at construction.
 */
package cz.draviria.tablendlauncher.conn;

public class DownloadAppIconResult {
	private String status;

	public DownloadAppIconResult(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}

}
