/*
 * Stand-in for the log-download server that the stored paracloudUrl names, which can't be had
 * here: an HTTP server on 127.0.0.1 that answers
 * GET /support/versions/2.2/clouds/aa/logs/download/<id> with the file <folder>/<id>.zip, and 404
 * when there is none.
 * Start: java -cp target/security.jar stubs.LogDownloadStandIn <port> <folder>
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class LogDownloadStandIn {

	private static final String DOWNLOAD = "/support/versions/2.2/clouds/aa/logs/download/";

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("Log-download stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
	}

	/** Starts it on that port of 127.0.0.1 (0: a free one). */
	public static HttpServer start(int port, Path folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(DOWNLOAD, exchange -> {
			Path file = folder.resolve(exchange.getRequestURI().getPath().substring(DOWNLOAD.length()) + ".zip");
			if (Files.isRegularFile(file)) {
				byte[] bytes = Files.readAllBytes(file);
				exchange.sendResponseHeaders(200, bytes.length);
				exchange.getResponseBody().write(bytes);
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}
}
