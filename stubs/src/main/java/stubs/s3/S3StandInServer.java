package stubs.s3;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for an S3 object store: serves the files of a folder over HTTP, path style, so that
 * GET /bucket/key returns the file folder/bucket/key. Reading only; it listens on 127.0.0.1.
 *
 * <pre>java -cp spry-all.jar stubs.s3.S3StandInServer &lt;folder&gt; &lt;port&gt;</pre>
 */
public class S3StandInServer {

	public static HttpServer start(File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		File root = folder.getCanonicalFile();
		server.createContext("/", exchange -> {
			File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
			boolean found = file.isFile() && file.toPath().startsWith(root.toPath()) && exchange.getRequestMethod().equals("GET");
			exchange.sendResponseHeaders(found ? 200 : 404, found ? file.length() : -1);
			if (found) {
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(file.toPath(), out);
				}
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("Serving " + args[0] + " at http://127.0.0.1:" + server.getAddress().getPort());
	}
}
