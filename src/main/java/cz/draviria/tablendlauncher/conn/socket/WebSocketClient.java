/*
 * Wraps a Java-WebSocket client behind a small Listener interface. The constructor copies the
 * extra headers into a map that goes with the handshake. connect lazily builds an anonymous client
 * subclass that forwards each callback to the listener, copying binary frames into byte arrays.
 * Later connect calls reuse that client and reconnect it only once it is closed. send needs
 * connect to have been called first.
 */
package cz.draviria.tablendlauncher.conn.socket;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.handshake.ServerHandshake;

/**
 * One socket connection, handed on to Java-WebSocket; the extra headers go with the handshake.
 * The listener is called on the connection's own thread.
 */
public class WebSocketClient
{
    public interface Listener
    {
        void onConnect();
        void onMessage(String message);
        void onMessage(byte[] data);
        void onDisconnect(int code, String reason);
        void onError(Exception error);
    }

    private final URI uri;
    private final Listener listener;
    /**
     * Filled only in the constructor; a repeated header name keeps its last value.
     */
    private final Map<String, String> headers = new HashMap<String, String>();
    /**
     * Null until the first connect, then kept for the life of this object and reused by reconnect.
     */
    private org.java_websocket.client.WebSocketClient client = null;

    public WebSocketClient(URI uri, Listener listener, List<BasicNameValuePair> extraHeaders)
    {
        this.uri = uri;
        this.listener = listener;
        if(extraHeaders != null) {
            for(BasicNameValuePair header : extraHeaders)
                headers.put(header.getName(), header.getValue());
        }
    }

    /**
     * Opens the connection in the background; does nothing while one is open or opening, and
     * opens anew after a close.
     */
    public synchronized void connect()
    {
        if(client == null) {
            client = new org.java_websocket.client.WebSocketClient(uri, headers)
            {
                @Override
                public void onOpen(ServerHandshake handshake) {
                    listener.onConnect();
                }

                @Override
                public void onMessage(String message) {
                    listener.onMessage(message);
                }

                @Override
                public void onMessage(ByteBuffer bytes) {
                    // Copies only the bytes from position to limit; a buffer with 5 remaining
                    // gives a 5-byte array and advances the buffer's position to its limit.
                    byte[] data = new byte[bytes.remaining()];
                    bytes.get(data);
                    listener.onMessage(data);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    listener.onDisconnect(code, reason);
                }

                @Override
                public void onError(Exception ex) {
                    listener.onError(ex);
                }
            };
            client.connect();
        } else if(client.isClosed()) {
            // Reuses the same client, so the same URI and headers apply again.
            client.reconnect();
        }
    }

    /**
     * Not synchronized; before the first connect it does nothing.
     */
    public void disconnect()
    {
        if(client != null)
            client.close();
    }

    /**
     * Precondition: connect must have run, since client stays null until then.
     */
    public void send(String message)
    {
        client.send(message);
    }

    public boolean isConnected()
    {
        // False before the first connect and after a close.
        return client != null && client.isOpen();
    }
}
