package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Tablend server and the download server, on loopback only; not the real
 * server. Over HTTP: the tablet's auth (GET /v1.0/auth/HASH gives a new token and the socket
 * address), the files of a folder (GET /files/NAME, 404 for a missing one) and two operator calls
 * (GET /operator/unblock/HASH?rent_time=N sends the unblock event to the tablet subscribed to it;
 * GET /operator/push pushes the metapackage as [3,"admin",...] to every tablet). Over the WAMP v1
 * socket it takes only a known token, answers WELCOME, keeps SUBSCRIBE topics, answers the
 * metapackage CALL and prints each PUBLISH. The metapackage is read from the given JSON file,
 * with ${server} replaced by this server's HTTP address.
 */
public class TablendServer
{
    public static final String METAPACKAGE_CALL = "/v1.0/rpc/tablet/metapackage";
    public static final String UNBLOCK_TOPIC = "/v1.0/pubsub/tablet/unblock/";

    /** Every PUBLISH received, in order. */
    public final List<String> published = new CopyOnWriteArrayList<String>();

    private final File folder;
    private final File metapackage;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<WebSocket, Set<String>> topics = new ConcurrentHashMap<WebSocket, Set<String>>();
    private HttpServer http;
    private WebSocketServer wamp;

    public TablendServer(File folder, File metapackage)
    {
        this.folder = folder;
        this.metapackage = metapackage;
    }

    /** Starts both servers; port 0 takes any free HTTP port. */
    public void start(int port) throws Exception
    {
        List<Draft> drafts = Collections.<Draft>singletonList(new Draft_6455(Collections.emptyList(),
                Collections.singletonList(new Protocol("wampv1"))));
        wamp = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0), drafts)
        {
            @Override
            public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request) throws InvalidDataException
            {
                String query = URI.create(request.getResourceDescriptor()).getQuery();
                String token = query != null && query.startsWith("access_token=") ? query.substring(13) : "";
                if(!tokens.contains(token) || !request.getFieldValue("Cookie").equals("session=" + token))
                    throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "unknown token");
                return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
            }

            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake)
            {
                topics.put(conn, ConcurrentHashMap.newKeySet());
                conn.send(new JSONArray().put(0).put(UUID.randomUUID().toString()).put(1).put("tablend-stand-in").toString());
            }

            @Override
            public void onMessage(WebSocket conn, String message)
            {
                try {
                    JSONArray m = new JSONArray(message);
                    // Only SUBSCRIBE, CALL and PUBLISH are handled; UNSUBSCRIBE, PREFIX and other
                    // types get no reply. A PUBLISH is only recorded, not relayed as an EVENT to
                    // subscribers the way a WAMP v1 broker does.
                    switch(m.getInt(0)) {
                        case 5:
                            topics.get(conn).add(m.getString(1));
                            break;
                        case 2:
                            if(m.getString(2).equals(METAPACKAGE_CALL))
                                conn.send("[3," + JSONObject.quote(m.getString(1)) + "," + readMetapackage() + "]");
                            else
                                conn.send(new JSONArray().put(4).put(m.getString(1)).put("error:unknown").put("unknown procedure").toString());
                            break;
                        case 7:
                            published.add(message);
                            System.out.println("TABLEND SERVER PUBLISH> " + message);
                            break;
                    }
                } catch(Exception e) {
                    System.out.println("TABLEND SERVER> malformed message: " + message);
                }
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote)
            {
                topics.remove(conn);
            }

            @Override
            public void onError(WebSocket conn, Exception ex) { }

            @Override
            public void onStart() { }
        };
        wamp.setReuseAddr(true);
        wamp.start();

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/v1.0/auth/", exchange -> {
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.add(token);
            JSONObject access = new JSONObject();
            try {
                access.put("access_token", token);
                access.put("wss", new JSONArray().put("ws://127.0.0.1:" + wamp.getPort() + "/v1.0/wamp"));
            } catch(Exception e) {
                throw new IOException(e);
            }
            reply(exchange, 200, access.toString().getBytes(StandardCharsets.UTF_8));
        });
        http.createContext("/files/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath().substring(7));
            if(file.isFile() && file.getParentFile().equals(folder))
                reply(exchange, 200, Files.readAllBytes(file.toPath()));
            else
                reply(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
        });
        http.createContext("/operator/unblock/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            int rentTime = Integer.parseInt(query.substring(query.indexOf("rent_time=") + 10));
            int sent = unblock(exchange.getRequestURI().getPath().substring(18), rentTime);
            reply(exchange, 200, ("sent to " + sent + "\n").getBytes(StandardCharsets.UTF_8));
        });
        http.createContext("/operator/push", exchange -> reply(exchange, 200, ("sent to " + push() + "\n").getBytes(StandardCharsets.UTF_8)));
        http.start();
    }

    public void stop() throws Exception
    {
        http.stop(0);
        wamp.stop(1000);
    }

    public String getAddress()
    {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String getAuthUrl()
    {
        return getAddress() + "/v1.0/auth";
    }

    /** Sends the unblock event to each tablet subscribed to its topic; returns how many got it. */
    public int unblock(String hash, int rentTime)
    {
        String topic = UNBLOCK_TOPIC + hash;
        String event = "[8," + JSONObject.quote(topic) + ",{\"rent_time\":" + rentTime + "}]";
        int sent = 0;
        for(Map.Entry<WebSocket, Set<String>> tablet : topics.entrySet()) {
            if(tablet.getValue().contains(topic)) {
                tablet.getKey().send(event);
                sent++;
            }
        }
        return sent;
    }

    /** Pushes the metapackage to every connected tablet; returns how many got it. */
    public int push() throws IOException
    {
        String result = "[3,\"admin\"," + readMetapackage() + "]";
        for(WebSocket tablet : topics.keySet())
            tablet.send(result);
        return topics.size();
    }

    /** Closes every tablet's connection, as a server restart would. */
    public void dropConnections()
    {
        for(WebSocket tablet : topics.keySet())
            tablet.close(CloseFrame.GOING_AWAY, "server restart");
    }

    private String readMetapackage() throws IOException
    {
        String json = metapackage != null && metapackage.isFile() ? new String(Files.readAllBytes(metapackage.toPath()), StandardCharsets.UTF_8) : "{}";
        return json.replace("${server}", getAddress());
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
