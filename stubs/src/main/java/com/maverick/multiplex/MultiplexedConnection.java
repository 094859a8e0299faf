// Stand-in for the agent host's API, which is not part of this project (see README).
package com.maverick.multiplex;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the agent host's multiplexed connection: two connections joined in one JVM. A
 * request sent on one is handled by the handler registered under its name on the other.
 */
public class MultiplexedConnection {

    private final Map<String, RequestHandler> handlers = new ConcurrentHashMap<String, RequestHandler>();
    private MultiplexedConnection peer;

    public static void join(MultiplexedConnection one, MultiplexedConnection other) {
        one.peer = other;
        other.peer = one;
    }

    public void registerRequestHandler(String requestName, RequestHandler handler) {
        handlers.put(requestName, handler);
    }

    public void unregisterRequestHandler(String requestName) {
        handlers.remove(requestName);
    }

    /**
     * Returns false when the other side has no handler for the name or refuses the request. With
     * wantReply the reply replaces the request's data.
     */
    public boolean sendRequest(Request request, boolean wantReply) throws IOException {
        if (peer == null) {
            throw new IOException("The connection is not joined");
        }
        RequestHandler handler = peer.handlers.get(request.getRequestName());
        if (handler == null) {
            return false;
        }
        Request handled = wantReply ? request
                : new Request(request.getRequestName(), request.getRequestData());
        if (!handler.processRequest(handled, peer)) {
            return false;
        }
        handler.postReply(peer);
        return true;
    }
}
