/*
 * Stand-in for the outside HTTP servers: one small HTTP/1.1 server on loopback that hands each
 * request to a Handler. Java's HttpURLConnection reaches it for every http address once the
 * http.proxyHost and http.proxyPort settings point at it (useAsProxy); the request line then
 * carries the whole address, so the handler can answer by host. Header names are sent in lower
 * case. Every request is recorded in order.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInServer implements Closeable {

	public interface Handler {
		Response answer(Request request) throws IOException;
	}

	public static class Request {
		public String method, host, path, query = "", body = "";
		public final Map<String, String> headers = new LinkedHashMap<String, String>();

		public String header(String name) {
			return headers.get(name.toLowerCase());
		}

		public String param(String name) {
			for (String source : new String[] { query, body }) {
				for (String pair : source.split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0 && pair.substring(0, eq).equals(name)) {
						return java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
					}
				}
			}
			return null;
		}
	}

	public static class Response {
		public final int status;
		public final Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
		public final InputStream body;
		public final long length;

		public Response(int status, InputStream body, long length) {
			this.status = status;
			this.body = body;
			this.length = length;
		}

		public Response(int status, byte[] body) {
			this(status, new ByteArrayInputStream(body), body.length);
		}

		public Response(int status, String text) {
			this(status, text.getBytes(StandardCharsets.UTF_8));
		}

		public Response header(String name, String value) {
			headers.computeIfAbsent(name.toLowerCase(), k -> new ArrayList<String>()).add(value);
			return this;
		}
	}

	public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
	/** Pause after each 4 KB of a body, so a transfer can be caught while it runs. */
	public volatile int chunkDelayMillis = 0;
	private final ServerSocket socket;
	private final Handler handler;

	public StandInServer(Handler handler) throws IOException {
		this.handler = handler;
		socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(this::acceptLoop, "stand-in server");
		accept.setDaemon(true);
		accept.start();
	}

	public int port() {
		return socket.getLocalPort();
	}

	public String address() {
		return "http://127.0.0.1:" + port();
	}

	/** Sends every http request of this JVM to this server. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
	}

	/** The recorded requests to one host whose path ends as given. */
	public List<Request> requestsTo(String host, String path) {
		List<Request> found = new ArrayList<Request>();
		synchronized (requests) {
			for (Request r : requests) {
				if (r.host.equals(host) && r.path.endsWith(path)) found.add(r);
			}
		}
		return found;
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}

	private void acceptLoop() {
		while (!socket.isClosed()) {
			try {
				Socket client = socket.accept();
				Thread t = new Thread(() -> serve(client), "stand-in connection");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket client) {
		try (Socket c = client) {
			InputStream in = c.getInputStream();
			Request request = new Request();
			String[] line = readLine(in).split(" ");
			request.method = line[0];
			String line2;
			while ((line2 = readLine(in)).length() > 0) {
				int colon = line2.indexOf(':');
				request.headers.put(line2.substring(0, colon).trim().toLowerCase(), line2.substring(colon + 1).trim());
			}
			URI uri = URI.create(line[1]);
			request.host = uri.getHost() != null ? uri.getHost() : request.header("host").replaceFirst(":.*", "");
			request.path = uri.getRawPath();
			if (uri.getRawQuery() != null) request.query = uri.getRawQuery();
			// Only a body with a content-length is read; a chunked request body is left unread,
			// unlike a real HTTP/1.1 server, so param finds nothing in it.
			String length = request.header("content-length");
			if (length != null) {
				request.body = new String(in.readNBytes(Integer.parseInt(length)), StandardCharsets.UTF_8);
			}
			requests.add(request);
			Response response = handler.answer(request);
			write(c.getOutputStream(), response);
		} catch (IOException | RuntimeException e) {
			// the client went away or sent nothing readable
		}
	}

	private void write(OutputStream out, Response response) throws IOException {
		StringBuilder head = new StringBuilder("HTTP/1.1 " + response.status + " " + reason(response.status) + "\r\n");
		for (Map.Entry<String, List<String>> h : response.headers.entrySet()) {
			for (String v : h.getValue()) head.append(h.getKey()).append(": ").append(v).append("\r\n");
		}
		// Every response closes the connection after one request, unlike a real HTTP/1.1 server
		// with keep-alive, so each request needs a new connection.
		head.append("content-length: ").append(response.length).append("\r\nconnection: close\r\n\r\n");
		out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
		byte[] buf = new byte[4096];
		int n;
		try (InputStream body = response.body) {
			while ((n = body.read(buf)) != -1) {
				out.write(buf, 0, n);
				if (chunkDelayMillis > 0) {
					out.flush();
					try {
						Thread.sleep(chunkDelayMillis);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}
		out.flush();
	}

	private static String reason(int status) {
		switch (status) {
		case 200: return "OK";
		case 206: return "Partial Content";
		case 404: return "Not Found";
		case 416: return "Requested Range Not Satisfiable";
		// Statuses not listed here get the reason phrase "Status" instead of their standard one.
		default: return "Status";
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n') {
			if (b != '\r') line.write(b);
		}
		if (b == -1 && line.size() == 0) throw new IOException("closed");
		return line.toString(StandardCharsets.ISO_8859_1);
	}
}
