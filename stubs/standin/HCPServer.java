/*
 * Stand-in for the HCP object store's REST interface, which can't be had here: an HTTP server
 * (the JDK's com.sun.net.httpserver) that keeps objects in memory under /rest/<directory>/<name>
 * with their retention, and checks the HCP Authorization header of each request (403 when wrong).
 * PUT stores an object (parameter retention), POST changes its retention, GET gives an object
 * (its retention in X-HCP-Retention), the listing of a directory (/rest/<directory>/) or of the
 * directories (/rest), DELETE removes an object; what it doesn't hold gives 404.
 *
 * Start: java -cp target/classes standin.HCPServer <port> <user name> <password>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

public class HCPServer {

	private static class StoredObject {
		final byte[] content;
		String retention;

		StoredObject(byte[] content, String retention) {
			this.content = content;
			this.retention = retention;
		}
	}

	private final HttpServer server;
	private final String authorization;
	/** directory -> name -> object */
	private final Map<String, Map<String, StoredObject>> directories = new TreeMap<>();

	public HCPServer(int port, String userName, String password) throws IOException, NoSuchAlgorithmException {
		StringBuilder md5 = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8))) {
			md5.append(String.format("%02x", b));
		}
		authorization = "HCP " + Base64.getEncoder().encodeToString(userName.getBytes(StandardCharsets.UTF_8)) + ":" + md5;
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/rest", this::handle);
	}

	public static void main(String[] args) throws Exception {
		new HCPServer(Integer.parseInt(args[0]), args[1], args[2]).start();
		System.out.println("HCP listening on port " + args[0]);
	}

	public void start() {
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				send(exchange, 403, "Authentication failed", null);
				return;
			}
			String[] parts = exchange.getRequestURI().getPath().substring("/rest".length()).split("/", 3);
			String directory = (parts.length > 1) ? parts[1] : "";
			String name = (parts.length > 2) ? parts[2] : "";
			String retention = parameter(exchange, "retention");
			Map<String, StoredObject> objects = directories.get(directory);
			StoredObject object = (objects != null) ? objects.get(name) : null;
			String method = exchange.getRequestMethod();
			if (method.equals("PUT") && !name.isEmpty()) {
				// A PUT onto an existing name replaces the object in this stub, unlike HCP without
				// versioning, which answers 409.
				directories.computeIfAbsent(directory, d -> new TreeMap<>()).put(name, new StoredObject(exchange.getRequestBody().readAllBytes(), retention));
				send(exchange, 201, null, null);
			} else if (method.equals("GET") && directory.isEmpty()) {
				send(exchange, 200, null, listing(directories.keySet(), "directory"));
			} else if (method.equals("GET") && name.isEmpty() && objects != null) {
				send(exchange, 200, null, listing(objects.keySet(), "object"));
			} else if (object == null) {
				send(exchange, 404, "Not found", null);
			} else if (method.equals("GET")) {
				exchange.getResponseHeaders().set("X-HCP-Retention", object.retention);
				send(exchange, 200, null, object.content);
			} else if (method.equals("POST")) {
				object.retention = retention;
				send(exchange, 200, null, null);
			} else if (method.equals("DELETE")) {
				// Deletion ignores the stored retention here, unlike HCP, which refuses to delete
				// an object that is still under retention.
				objects.remove(name);
				send(exchange, 200, null, null);
			} else {
				send(exchange, 400, "Unsupported request", null);
			}
		} finally {
			exchange.close();
		}
	}

	private static String parameter(HttpExchange exchange, String name) {
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) {
					return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
				}
			}
		}
		return null;
	}

	private static byte[] listing(Iterable<String> names, String type) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<directory>\n");
		for (String name : names) {
			String escaped = name.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
			xml.append("  <entry urlName=\"").append(escaped).append("\" type=\"").append(type).append("\"/>\n");
		}
		return xml.append("</directory>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange exchange, int status, String error, byte[] body) throws IOException {
		if (error != null) {
			exchange.getResponseHeaders().set("X-HCP-ErrorMessage", error);
		}
		exchange.sendResponseHeaders(status, (body == null) ? -1 : body.length);
		if (body != null) {
			exchange.getResponseBody().write(body);
		}
	}
}
