/*
 * Read-only outcome of an APK download. DownloadApkTask fills it with "OK" or "ERROR" plus the
 * file path and package name, or with "CANCELLED" and both of those null.
 */
package cz.draviria.tablendlauncher.conn;

/**
 * 
 * Download APK file result data
 *
 */
public class DownloadApkResult {

	private String status;
	private String apkPath;
	private String packageName;
	
	public DownloadApkResult(String status, String apkPath, String packageName) {
		this.status = status;
		this.apkPath = apkPath;
		this.packageName = packageName;
	}
	
	public String getStatus() {
		return status;
	}
	
	public String getApkPath() {
		return apkPath;
	}
	
	public String getPackageName() {
		return packageName;
	}
	
}
