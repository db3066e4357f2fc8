/*
 * Receives each console line an operation emits, flagged as verbose or not.
 */
package cz.draviria.tablendinstaller;

public interface ConsoleMessageReceiver 
{
	public void receiveConsoleMessage(final String message, final boolean verbose);
}
