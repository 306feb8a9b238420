package tr.gov.norverix.bilgem.esya.smartcardservice;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tr.gov.norverix.bilgem.esya.smartcardservice.smartcard.SmartCardSessionManager;

/** The start: a WebSocket server on the loopback address that gives each connection a ServerSideSocketHandler. */
public class SmartCardWebSocketServer extends WebSocketServer {

    private static Logger logger = LoggerFactory.getLogger(SmartCardWebSocketServer.class);

    /**
     * The WebSocket callbacks and the housekeeping timer thread both use this map, hence a
     * concurrent map.
     */
    private final Map<WebSocket, ServerSideSocketHandler> handlers = new ConcurrentHashMap<>();
    /**
     * A daemon timer, so it never keeps the JVM running on its own.
     */
    private final Timer housekeeping = new Timer("housekeeping", true);

    public SmartCardWebSocketServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
    }

    public static void main(String[] args) {
        new SmartCardWebSocketServer(Settings.getInstance().getPort()).start();
    }

    @Override
    public void onStart() {
        logger.info("listening on {}", getAddress());
        // First run after one minute, then every minute (60 000 ms).
        housekeeping.schedule(new TimerTask() {
            @Override
            public void run() {
                SmartCardSessionManager.getInstance().invalidateOldSessions();
                handlers.forEach((conn, handler) -> {
                    if (handler.isTimeout()) {
                        conn.close();
                    }
                });
            }
        }, 60 * 1000, 60 * 1000);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        // The connection's hashCode becomes the handler's id.
        handlers.put(conn, new ServerSideSocketHandler(conn.hashCode()));
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        conn.send(handlers.get(conn).handleMessage(message));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        ServerSideSocketHandler handler = handlers.remove(conn);
        if (handler != null) {
            handler.clear();
        }
        SmartCardSessionManager.getInstance().removeWebSocketSessionObjects(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        logger.error(ex.getMessage(), ex);
    }
}
