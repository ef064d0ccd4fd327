package com.fenrora.core.util;

import java.io.File;
import java.io.IOException;

/**
 * The HTTP server of the Wi-Fi transfer: serves the files of wwwroot on the port.
 */
public class HttpServer extends NanoHTTPD {

	public HttpServer(int port, File wwwroot) throws IOException {
		super(port, wwwroot);
	}
}
