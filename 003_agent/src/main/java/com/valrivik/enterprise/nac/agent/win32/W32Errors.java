/*
 * Named Windows error codes; command runs count any exit code other than NO_ERROR as failure,
 * raising IOException.
 */
package com.valrivik.enterprise.nac.agent.win32;

public interface W32Errors {
	public final static int NO_ERROR = 0;
	public final static int ERROR_INVALID_FUNCTION = 1;
	public final static int ERROR_FILE_NOT_FOUND = 2;
	public final static int ERROR_PATH_NOT_FOUND = 3;	
}
