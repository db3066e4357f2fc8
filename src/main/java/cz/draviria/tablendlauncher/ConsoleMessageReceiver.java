/*
 * Receives one console line tagged with a type such as PROCESS or ADB.
 */
package cz.draviria.tablendlauncher;

public interface ConsoleMessageReceiver {
	public void receiveConsoleMessage(String type, String message);
}
