/*
 * Notified with the package name and pm transcript once an install finishes.
 */
package cz.draviria.tablendlauncher;

public interface InstallAppCallback {

	void callAfterAppInstallFinished(String package_name, String result);

}
