/*
 * Category labels passed first to receiveConsoleMessage, marking the source of each console line.
 */
package cz.draviria.tablendlauncher;

public class Tags {

    public static final String ADMIN_TAG = "ADMIN";
    public static final String ADB_TAG = "ADB";
    public static final String HTTPS_TAG = "HTTP(S)";
    public static final String WSS_TAG = "WSS";
    public static final String PROCESS_TAG = "PROCESS";
}
