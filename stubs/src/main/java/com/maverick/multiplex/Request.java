// Stand-in for the agent host's API, which is not part of this project (see README).
package com.maverick.multiplex;

/**
 * Stand-in for the agent host's request: a name and its data. The answering side replaces the
 * data with its reply.
 */
public class Request {

    private final String requestName;
    private byte[] requestData;

    public Request(String requestName) {
        this(requestName, new byte[0]);
    }

    public Request(String requestName, byte[] requestData) {
        this.requestName = requestName;
        this.requestData = requestData;
    }

    public String getRequestName() {
        return requestName;
    }

    public byte[] getRequestData() {
        return requestData;
    }

    public void setRequestData(byte[] requestData) {
        this.requestData = requestData;
    }
}
