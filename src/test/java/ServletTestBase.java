/*
 * Test helpers that run the engine as a child JVM, serve the webapp from src/main/webapp in
 * embedded Jetty, and drive it over HTTP. startEngine returns once the child reports it is
 * listening. startJetty layers test-chosen servlet init-params over the webapp through a generated
 * override descriptor. Browser sends each request with the cookies earlier responses set.
 * endSession reaches the session through the WebAppContext that startJetty installed as the
 * server's handler.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

// Starts the engine stand-in as the README does, and us_pyra in an embedded Jetty as web.xml joins it;
// init-params that a test changes go in an override descriptor.
abstract class ServletTestBase {

	static Process startEngine(int port, String mode) throws Exception {
		// The JVM launches the .java file from source, with target/classes on the classpath so it
		// can use the project's compiled classes.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=ISO-8859-1",
				"-cp", "target/classes", "stubs/wtse/WtseStub.java", String.valueOf(port), mode);
		pb.redirectErrorStream(true);
		Process p = pb.start();
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		while ((line = r.readLine()) != null && !line.contains("listening")) ;
		// Keeps reading the merged output so the child never stalls on a full pipe.
		new Thread(() -> { try { while (r.readLine() != null) ; } catch (Exception e) { } }).start();
		return p;
	}

	static void endSession(Server server, String id) {
		((WebAppContext) server.getHandler()).getSessionHandler().getSession(id).invalidate();
	}

	static Server startJetty(int httpPort, String... params) throws Exception {
		StringBuilder sb = new StringBuilder("<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\"><servlet><servlet-name>us_pyra</servlet-name>");
		// params are name/value pairs, so ("a", "1") yields one init-param a=1; an odd count
		// throws.
		for (int i = 0; i < params.length; i += 2)
			sb.append("<init-param><param-name>").append(params[i]).append("</param-name><param-value>").append(params[i + 1]).append("</param-value></init-param>");
		sb.append("</servlet></web-app>");
		// The target folder must already exist.
		File f = File.createTempFile("override-web", ".xml", new File("target"));
		f.deleteOnExit();
		try (FileWriter w = new FileWriter(f)) { w.write(sb.toString()); }
		WebAppContext context = new WebAppContext("src/main/webapp", "/");
		context.setOverrideDescriptor(f.getPath());
		context.setParentLoaderPriority(true);
		Server server = new Server(httpPort);
		server.setHandler(context);
		server.start();
		return server;
	}

	// A browser: keeps its cookies between requests.
	static class Browser {
		final int port;
		final Map<String, String> cookies = new LinkedHashMap<>();
		String contentType;
		Browser(int port) { this.port = port; }

		String get(String query) throws Exception { return request("GET", query); }

		String request(String method, String query) throws Exception {
			// POST sends the query as the body, so the URL has no query string.
			String path = "/us_pyra" + (method.equals("GET") ? "?" + query : "");
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
			c.setRequestMethod(method);
			StringBuilder cookie = new StringBuilder();
			for (Map.Entry<String, String> e : cookies.entrySet()) cookie.append(cookie.length() > 0 ? "; " : "").append(e.getKey()).append('=').append(e.getValue());
			if (cookie.length() > 0) c.setRequestProperty("Cookie", cookie.toString());
			if (method.equals("POST")) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// Headers must be set before the output stream opens the connection.
				try (OutputStream o = c.getOutputStream()) { o.write(query.getBytes("ISO-8859-1")); }
			}
			List<String> set = c.getHeaderFields().get("Set-Cookie");
			if (set != null) for (String s : set) {
				String nv = s.split(";")[0];
				// Only name=value before the first ';' is kept; a later cookie with the same name
				// replaces the earlier one.
				cookies.put(nv.substring(0, nv.indexOf('=')), nv.substring(nv.indexOf('=') + 1));
			}
			contentType = c.getContentType();
			// Status 400 and above reads the error stream, so error pages come back as text
			// instead of exceptions.
			InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
			// "text/html; charset=UTF-8" decodes as UTF-8; with no charset given, ISO-8859-1 is
			// used.
			String charset = contentType != null && contentType.contains("charset=") ? contentType.substring(contentType.indexOf("charset=") + 8) : "ISO-8859-1";
			return in == null ? "" : new String(in.readAllBytes(), charset);
		}
	}
}
