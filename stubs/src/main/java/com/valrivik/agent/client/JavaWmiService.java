// Stand-in for Windows' WMI and COM, which is not part of this project (see README).
package com.valrivik.agent.client;

/**
 * Stand-in for the agent host's access to Windows' WMI and COM, as its callers use it.
 */
public interface JavaWmiService {

    Object[] executeQuery(String namespace, String query) throws Exception;

    Object getValueFromObject(Object object, String property) throws Exception;

    Object createDispatch(String progId) throws Exception;

    Object call(Object object, String name) throws Exception;

    boolean callGetBoolean(Object object, String name) throws Exception;
}
