package com.fennorex.chilatalilbriki;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * A test's own HTTP server on 127.0.0.1. Port 8765 answers for the app's shipped host names, which
 * the test JVM's hosts file (stubs/hosts) points at this machine; 0 takes a free port.
 */
final class LocalServer implements AutoCloseable {
	final HttpServer server;

	LocalServer(int port) throws IOException {
		// Listens on loopback only; a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		// Four threads, so a slow response does not hold up the feed or other routes.
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
	}

	/** Serves a fixed body at the path. */
	LocalServer route(String path, final String contentType, final byte[] body) {
		return route(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", contentType);
			// An empty body gives length 0, which the server sends chunked instead of as a fixed
			// length.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	LocalServer route(String path, HttpHandler handler) {
		// Contexts match by path prefix. Registering the same path twice throws.
		server.createContext(path, handler);
		return this;
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close() {
		// Stops at once, without waiting for responses still being sent.
		server.stop(0);
	}
}
