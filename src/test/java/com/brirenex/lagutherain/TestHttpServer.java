package com.brirenex.lagutherain;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An HTTP server on 127.0.0.1 that serves what a test puts into it; everything else is 404. */
final class TestHttpServer implements AutoCloseable {

	private static final class Page {
		final int status;
		final String contentType;
		final byte[] body;

		Page(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}
	}

	/**
	 * A concurrent map, because the handler reads it on server threads while the test thread
	 * writes it.
	 */
	private final Map<String, Page> pages = new ConcurrentHashMap<>();
	private final HttpServer server;

	TestHttpServer() throws IOException {
		// Port 0 lets the system choose a free port, and backlog 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// Keyed by path only, so query strings are ignored; "/;stream.mp3" and "/7.html"
				// are different keys.
				Page page = pages.get(exchange.getRequestURI().getPath());
				if (page == null) {
					page = new Page(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				}
				exchange.getResponseHeaders().set("Content-Type", page.contentType);
				// A length of -1 tells HttpServer there is no body; a positive length sends a
				// fixed Content-Length.
				exchange.sendResponseHeaders(page.status, page.body.length == 0 ? -1 : page.body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(page.body);
				}
			}
		});
		server.start();
	}

	/** Serves body at path and returns the full URL. */
	String serve(String path, String contentType, byte[] body) {
		pages.put(path, new Page(200, contentType, body));
		return url(path);
	}

	String serve(String path, String contentType, String body) {
		return serve(path, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close() {
		// A delay of 0 stops at once without waiting for open exchanges.
		server.stop(0);
	}
}
