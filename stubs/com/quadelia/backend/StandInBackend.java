package com.quadelia.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app's HTTP API server (mode "IP": one php per call under the base URL that
 * databank.getApiURL() gives, default http://127.0.0.1:8642/). It listens on loopback only,
 * keeps everything in memory (State) and computes each reply from the request and that state.
 *
 * Endpoints come in groups, one class per area (AccountEndpoints, ...), each registering its
 * paths with on(path, endpoint). To add an area, write a class implementing EndpointGroup and
 * add one line for it in groups() below.
 */
public class StandInBackend {

	public static final int DEFAULT_PORT = 8642;

	/** One area of endpoints. register() calls backend.on(path, endpoint) for each path. */
	public interface EndpointGroup {
		void register(StandInBackend backend);
	}

	/** Computes the reply to one request from the request and the shared state. */
	public interface Endpoint {
		Reply handle(Request request, State state) throws Exception;
	}

	private static EndpointGroup[] groups() {
		return new EndpointGroup[] {
				new AccountEndpoints(),
				new ResourceEndpoints(),
				new PushEndpoints(),
				new ReportEndpoints(),
				new UpdateEndpoints(),
				new CreditEndpoints(),
				new ContactEndpoints(),
				new ProfileEndpoints(),
				new GroupEndpoints(),
				new ChatEndpoints(),
				// one line per area, e.g. new ContactEndpoints(),
		};
	}

	private final State state = new State();
	private final Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();
	private HttpServer server;

	public StandInBackend() {
		for (EndpointGroup group : groups()) {
			group.register(this);
		}
	}

	/**
	 * Registers an endpoint. A path ending in "/" (REST style, e.g. "/users/reset_password/and/"
	 * or "/contacts/send_user_contact_message/") also answers longer paths below it; the part
	 * after it is in Request.rest.
	 */
	public void on(String path, Endpoint endpoint) {
		endpoints.put(path, endpoint);
	}

	/** Starts listening on 127.0.0.1:port (0 = any free port); returns the port taken. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		server.start();
		return port();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The base URL to hand the app (system property quadelia.api.url), ending in "/". */
	public String baseUrl() {
		return "http://127.0.0.1:" + port() + "/";
	}

	public State state() {
		return state;
	}

	/** The registered path that answers this request path: itself, or the longest "/"-ended prefix. */
	private String match(String path) {
		if (endpoints.containsKey(path)) {
			return path;
		}
		String best = null;
		for (String p : endpoints.keySet()) {
			if (p.endsWith("/") && path.startsWith(p) && (best == null || p.length() > best.length())) {
				best = p;
			}
		}
		return best;
	}

	private void serve(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			String path = exchange.getRequestURI().getPath();
			String registered = match(path);
			if (registered == null) {
				reply = Reply.text(404, "No endpoint " + path);
			} else {
				Request request = Request.read(exchange, registered, baseUrl());
				synchronized (state) {
					reply = endpoints.get(registered).handle(request, state);
				}
			}
		} catch (Exception e) {
			reply = Reply.text(500, e.toString());
		}
		try {
			reply.send(exchange);
		} finally {
			exchange.close();
		}
	}

	/** Runs the backend on 127.0.0.1:8642 until the process is stopped. */
	public static void main(String[] args) throws IOException {
		StandInBackend backend = new StandInBackend();
		backend.start(DEFAULT_PORT);
		System.out.println("Stand-in backend at " + backend.baseUrl());
	}
}
