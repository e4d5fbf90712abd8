/*
 * Stand-in for the GPS platform's web service (ASMX-style HTTP POST): POST <any path>/<Method>
 * with form fields; the reply body is the method's result text. Methods are the public
 * String X(Map<String,String>) methods of CoreMethods and DeviceMethods. Plain files (photos,
 * voice clips) are served under /files/<name> from the class-path folder /files/.
 */
package standin.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StandInServer {
	public Store store = new Store();
	private HttpServer server;
	private final List<Object> handlers = new ArrayList<Object>();

	public static StandInServer start(int port) throws IOException {
		final StandInServer s = new StandInServer();
		s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.store.base = "http://127.0.0.1:" + s.getPort();
		s.handlers.add(new CoreMethods(s.store));
		s.handlers.add(new DeviceMethods(s.store));
		s.server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				s.handle(ex);
			}
		});
		s.server.start();
		return s;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getUrl() {
		return store.base + "/Service.asmx";
	}

	public void stop() {
		server.stop(0);
	}

	public void reset() {
		store.load();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/files/")) {
				byte[] b = store.files.get(path.substring(7));
				if (b == null) {
					InputStream in = StandInServer.class.getResourceAsStream(path);
					if (in == null) {
						reply(ex, 404, "text/plain; charset=utf-8", "not found".getBytes("UTF-8"));
						return;
					}
					b = in.readAllBytes();
					in.close();
				}
				String type = URLConnection.guessContentTypeFromName(path);
				reply(ex, 200, type == null ? "application/octet-stream" : type, b);
				return;
			}
			String name = path.substring(path.lastIndexOf('/') + 1);
			Map<String, String> p = new HashMap<String, String>();
			parse(ex.getRequestURI().getRawQuery(), p);
			parse(new String(ex.getRequestBody().readAllBytes(), "UTF-8"), p);
			for (Object h : handlers) {
				Method m;
				try {
					m = h.getClass().getMethod(name, Map.class);
				} catch (NoSuchMethodException e) {
					continue;
				}
				String r;
				synchronized (store) {
					r = (String) m.invoke(h, p);
				}
				reply(ex, 200, "text/plain; charset=utf-8", (r == null ? "" : r).getBytes("UTF-8"));
				return;
			}
			reply(ex, 404, "text/plain; charset=utf-8", ("no method " + name).getBytes("UTF-8"));
		} catch (Exception e) {
			Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
			reply(ex, 500, "text/plain; charset=utf-8", String.valueOf(t).getBytes("UTF-8"));
		}
	}

	private static void parse(String s, Map<String, String> p) throws IOException {
		if (s == null || s.isEmpty())
			return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i);
			String v = i < 0 ? "" : kv.substring(i + 1);
			p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		OutputStream o = ex.getResponseBody();
		o.write(b);
		o.close();
	}
}
