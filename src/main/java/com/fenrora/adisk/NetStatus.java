/*
 * Integer codes, one for each exception type, that identify which kind of network or parsing
 * failure occurred.
 */
package com.fenrora.adisk;

public interface NetStatus {

	public final static int C_UNSUPPORTEDENCODINGEXCEPTION = 1;

	public final static int C_CLIENTPROTOCOLEXCEPTION = 2;

	public final static int C_IOEXCEPTION = 3;

	public final static int C_JSONEXCEPTION = 4;

	public final static int C_FILENOTFOUNDEXCEPTION = 5;

	public final static int C_MALFORMEDURLEXCEPTION = 6;

}
