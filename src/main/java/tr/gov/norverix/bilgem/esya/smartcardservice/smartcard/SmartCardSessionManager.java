package tr.gov.norverix.bilgem.esya.smartcardservice.smartcard;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.java_websocket.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tr.gov.norverix.bilgem.esya.smartcardservice.ServerSideSocketHandler;
import tr.gov.norverix.bilgem.esya.smartcardservice.SmartCardSessionHandler;
import tr.gov.norverix.uekae.esya.api.common.util.MultiMap;

public class SmartCardSessionManager {

    private static Logger logger = LoggerFactory.getLogger(SmartCardSessionManager.class);
    static SmartCardSessionManager instance = null;
    //long is id of SmartCardHandler session
    Map<Long, SmartCardSessionHandler> handlersBySessionId = new HashMap<Long, SmartCardSessionHandler>();
    //int is hashCode of webSocket session
    MultiMap<Integer, SmartCardSessionHandler> handlersByWebSocketId = new MultiMap();
    
    public static  synchronized SmartCardSessionManager getInstance() {
        if (instance == null)
            instance = new SmartCardSessionManager();
        return instance;
    }

    public void add(Long sessionId, SmartCardSessionHandler smartCardSessionHandler) {
        handlersBySessionId.put(sessionId, smartCardSessionHandler);
        handlersByWebSocketId.insert(smartCardSessionHandler.getWebSocketId(), smartCardSessionHandler);
    }

    public SmartCardSessionHandler get(Long sessionId) {
        return handlersBySessionId.get(sessionId);
    }

    public void removeWebSocketSessionObjects(WebSocket webSocketSession){
    	List<SmartCardSessionHandler> lst =handlersByWebSocketId.remove(webSocketSession.hashCode());
    	if(lst!=null){
    	for (SmartCardSessionHandler smartCardSessionHandler : lst) {
			smartCardSessionHandler.closeSession();
			handlersBySessionId.values().remove(smartCardSessionHandler);
		}
    	}
    }

    private static final String logSeparator = "".intern();
    
    public void invalidateOldSessions() {
        List<Long> removableKeys = new ArrayList<Long>();
        Calendar now = Calendar.getInstance();
        //<editor-fold defaultstate="collapsed" desc="check old sessions">
        for (Entry<Long, SmartCardSessionHandler> entry : handlersBySessionId.entrySet()) {
            SmartCardSessionHandler handler = entry.getValue();
            if (now.getTimeInMillis() - handler.getLastAccessTime().getTimeInMillis() > ServerSideSocketHandler.timeoutMillis) {
                logger.info(handler.getWebSocketId() + logSeparator);
                handler.closeSession();
                removableKeys.add(entry.getKey());
                handlersByWebSocketId.getOrDefault(handler.getWebSocketId(), new ArrayList<SmartCardSessionHandler>()).remove(handler);
            }
        }
        //</editor-fold>
        for (Long key : removableKeys) {
            handlersBySessionId.remove(key);
        }
    }
    
    public void removeAll(){
    	for (Entry<Integer, List<SmartCardSessionHandler>> entry : handlersByWebSocketId.entrySet()) {
		   List<SmartCardSessionHandler> webSessionHandlers = entry.getValue();
		   for (SmartCardSessionHandler smartCardSessionHandler : webSessionHandlers) 
			   smartCardSessionHandler.closeSession();
		}
    	handlersBySessionId.clear();
    	handlersByWebSocketId.clear();
    }
    
    public void remove(Long sessionId) {
        if (handlersBySessionId.containsKey(sessionId)) {
            SmartCardSessionHandler handler = handlersBySessionId.get(sessionId);
            handler.closeSession();
            handlersBySessionId.remove(sessionId);
            handlersByWebSocketId.getOrDefault(handler.getWebSocketId(), new ArrayList<SmartCardSessionHandler>()).remove(handler);
        }
    }
    
}
