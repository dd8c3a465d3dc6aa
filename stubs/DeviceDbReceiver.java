/*
 * Stand-in for the device database's servlet, which can't be had here: it receives the reports that
 * SysInfo's Send command posts. It listens on localhost at the port and path of the descriptor's
 * Servlet-URL and stores each POST's body as one file in a folder.
 *
 * Run from the project's root with the JDK alone:
 *     java stubs/DeviceDbReceiver.java [reports folder, default "reports"]
 */

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.Manifest;

import com.sun.net.httpserver.HttpServer;

public class DeviceDbReceiver {

	public static void main(String[] args) throws Exception {
		Path folder = Files.createDirectories(Paths.get(args.length > 0 ? args[0] : "reports"));

		URI url;
		try (InputStream in = new FileInputStream("src/main/manifest/MANIFEST.MF")) {
			url = URI.create(new Manifest(in).getMainAttributes().getValue("Servlet-URL"));
		}
		String path = url.getPath();

		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", url.getPort()), 0);
		server.createContext(path, exchange -> {
			if (!exchange.getRequestURI().getPath().equals(path)) {
				exchange.sendResponseHeaders(404, -1);
			} else if (!exchange.getRequestMethod().equals("POST")) {
				exchange.sendResponseHeaders(405, -1);
			} else {
				byte[] report = exchange.getRequestBody().readAllBytes();
				Path file = Files.write(Files.createTempFile(folder, "report-", ".txt"), report);
				System.out.println("Stored " + file);
				exchange.sendResponseHeaders(200, -1);
			}
			exchange.close();
		});
		server.start();
		System.out.println("Receiving reports at " + url + " into " + folder.toAbsolutePath());
	}
}
