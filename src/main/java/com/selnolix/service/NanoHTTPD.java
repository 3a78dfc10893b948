/*
 * Builds a SimpleWebServer for one folder and one port, and starts it at once.
 */
package com.selnolix.service;

import java.io.File;
import java.io.IOException;

import fi.iki.elonen.SimpleWebServer;

/**
 * HTTP file server: serves the files under rootPath on the given port from construction until
 * stop().
 */
public class NanoHTTPD extends SimpleWebServer {

	public NanoHTTPD(int port, File rootPath) throws IOException {
		super(null, port, rootPath, true);
		// Starting inside the constructor means a failed bind throws IOException out of `new`.
		start();
	}
}
