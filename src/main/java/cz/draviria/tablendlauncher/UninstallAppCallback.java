/*
 * Notified with the package name once an app uninstall has finished.
 */
package cz.draviria.tablendlauncher;

public interface UninstallAppCallback {

    void callAfterAppUninstallFinished(String uninstalledPackageName);
}
