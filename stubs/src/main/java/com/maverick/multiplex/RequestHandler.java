// Stand-in for the agent host's API, which is not part of this project (see README).
package com.maverick.multiplex;

/**
 * Stand-in for the agent host's request handler: answers requests of the names it is registered
 * under, by setting the reply as the request's data.
 */
public interface RequestHandler {

    boolean processRequest(Request request, MultiplexedConnection connection);

    void postReply(MultiplexedConnection connection);
}
