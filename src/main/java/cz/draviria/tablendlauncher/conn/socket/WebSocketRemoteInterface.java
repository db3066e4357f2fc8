/*
 * Callback contract a socket connection uses to report connects, disconnects, text or binary
 * messages, and errors.
 */
package cz.draviria.tablendlauncher.conn.socket;

public interface WebSocketRemoteInterface
{
    void onConnect();
    void onDisconnect();
    void onMessage(String message);
    void onMessage(byte[] data);
    void onError(Exception e);
}
