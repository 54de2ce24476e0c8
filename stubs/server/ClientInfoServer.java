/*
 * Stand-in for the app's server, which can't be had here: the check-in and update check
 * (/PocketKitchenServer/clientInfo/checkin.act), the feedback (/PocketKitchenServer/clientInfo/feedback.act)
 * and the usage counts (path /), served by the JDK's HTTP server and answered from each POST's JSON body.
 * The app reaches it through Java's HTTP proxy setting (http.proxyHost=127.0.0.1, http.proxyPort=its
 * port): in front of the HTTP server sits that proxy, which passes each request on by its path alone.
 * Start: java stubs/server/ClientInfoServer.java <port> <newest version> <lowest version>
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClientInfoServer implements HttpHandler {
	public static final String CHECKIN = "/PocketKitchenServer/clientInfo/checkin.act";
	public static final String FEEDBACK = "/PocketKitchenServer/clientInfo/feedback.act";

	/** app_version of the last check-in, by identifier. */
	public final Map<String, String> checkins = new ConcurrentHashMap<String, String>();
	/** Each feedback as { text, contact }. */
	public final List<String[]> feedback = new CopyOnWriteArrayList<String[]>();
	/** Usage counts reported, summed by name. */
	public final Map<String, Integer> totals = new ConcurrentHashMap<String, Integer>();

	private final HttpServer http;
	private final ServerSocket proxy;
	private final String newest;
	private final String lowest;

	/** Serves as the HTTP proxy on 127.0.0.1:port (0 for a free one) until stop(). */
	public ClientInfoServer(int port, String newest, String lowest) throws IOException {
		this.newest = newest;
		this.lowest = lowest;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", this);
		http.start();
		proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				while (true) {
					Socket app = proxy.accept();
					new Thread(() -> forward(app)).start();
				}
			} catch (IOException e) {
				// stopped
			}
		}).start();
	}

	public int port() {
		return proxy.getLocalPort();
	}

	public void stop() {
		try {
			proxy.close();
		} catch (IOException e) {
			// already closed
		}
		http.stop(0);
	}

	/** Passes a request for http://host/path on as one for /path ("/" for none), and the answer back. */
	private void forward(Socket app) {
		try (Socket server = new Socket(InetAddress.getLoopbackAddress(), http.getAddress().getPort()); Socket in = app) {
			InputStream request = in.getInputStream();
			StringBuilder line = new StringBuilder();
			for (int c; (c = request.read()) >= 0 && c != '\n';) {
				line.append((char) c);
			}
			String[] parts = line.toString().trim().split(" ");
			String path = URI.create(parts[1]).getRawPath();
			OutputStream out = server.getOutputStream();
			out.write((parts[0] + " " + (path.isEmpty() ? "/" : path) + " " + parts[2] + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			new Thread(() -> {
				try {
					request.transferTo(out);
					server.shutdownOutput();
				} catch (IOException e) {
					// the app hung up
				}
			}).start();
			server.getInputStream().transferTo(in.getOutputStream());
		} catch (IOException | RuntimeException e) {
			// a request it can't pass on is dropped
		}
	}

	public static void main(String[] args) throws IOException {
		ClientInfoServer server = new ClientInfoServer(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("serving on 127.0.0.1:" + server.port() + ", newest " + args[1] + ", lowest " + args[2]);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String answer;
		try {
			answer = answer(exchange.getRequestURI().getPath(), (Map<?, ?>) new Json(body).value());
		} catch (RuntimeException e) {
			answer = "{\"ret\":400}";
		}
		System.out.println(exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI() + " " + body + " -> " + answer);
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private String answer(String path, Map<?, ?> request) {
		Object name = request.get("request_name");
		Map<?, ?> info = (Map<?, ?>) request.get("request_info");
		if ("checkin".equals(name) && CHECKIN.equals(path)) {
			String version = (String) request.get("app_version");
			checkins.put((String) request.get("identifier"), version);
			int type = compare(version, lowest) < 0 ? 2 : compare(version, newest) < 0 ? 1 : 3;
			String msg = type == 3 ? "已是最新版本" : "新版本 " + newest + (type == 2 ? "，当前版本已停用，请更新" : "");
			return "{\"ret\":100,\"response_info\":{\"update_type\":" + type + ",\"msg\":\"" + msg
					+ "\",\"url\":\"http://update-server.example/FileManager_" + newest + ".apk\"}}";
		}
		if ("user_feedback".equals(name) && FEEDBACK.equals(path)) {
			String text = (String) info.get("feedback");
			if (text.trim().length() == 0) {
				return "{\"ret\":400}";
			}
			feedback.add(new String[] { text, (String) info.get("email") });
			return "{\"ret\":100}";
		}
		if ("accumulation_behavior_statistic".equals(name) && "/".equals(path)) {
			for (Map.Entry<?, ?> e : info.entrySet()) {
				totals.merge((String) e.getKey(), ((Number) e.getValue()).intValue(), Integer::sum);
			}
			return "{\"ret\":100}";
		}
		return "{\"ret\":400}";
	}

	/** Compares dotted versions part by part as numbers: "1.10" is newer than "1.9". */
	static int compare(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	/** Reads JSON into maps, lists, strings, numbers, booleans and null; throws on anything else. */
	private static class Json {
		private final String s;
		private int i;

		Json(String s) {
			this.s = s;
		}

		Object value() {
			skip();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				i++;
				while (!next('}')) {
					skip();
					String key = string();
					skip();
					expect(':');
					map.put(key, value());
					skip();
					next(',');
				}
				return map;
			} else if (c == '[') {
				List<Object> list = new ArrayList<Object>();
				i++;
				while (!next(']')) {
					list.add(value());
					skip();
					next(',');
				}
				return list;
			} else if (c == '"') {
				return string();
			} else if (s.startsWith("true", i) || s.startsWith("false", i) || s.startsWith("null", i)) {
				i += c == 'f' ? 5 : 4;
				return c == 'n' ? null : c == 't';
			}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
				i++;
			}
			return Double.valueOf(s.substring(start, i));
		}

		private String string() {
			expect('"');
			StringBuilder out = new StringBuilder();
			for (char c; (c = s.charAt(i++)) != '"';) {
				if (c == '\\') {
					c = s.charAt(i++);
					if (c == 'u') {
						c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
						i += 4;
					} else {
						c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
					}
				}
				out.append(c);
			}
			return out.toString();
		}

		private void skip() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}

		private boolean next(char c) {
			skip();
			if (s.charAt(i) == c) {
				i++;
				return true;
			}
			return false;
		}

		private void expect(char c) {
			if (!next(c)) {
				throw new IllegalArgumentException("expected " + c + " at " + i);
			}
		}
	}
}
