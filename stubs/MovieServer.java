/*
 * Stand-in for the movie server, which can't be had here: a small HTTP server
 * on this machine that serves the files of a folder by their URL path as
 * video/x-m4v, one connection a request, and answers 404 for a file that is
 * not there.
 * Start it from the project's root: java stubs/MovieServer.java <folder>
 * It listens on the port of the "host" string in src/main/res/values/strings.xml.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MovieServer {
	// Starts serving folder at host ("name:port")
	public static HttpServer start(final File folder, String host) throws IOException {
		int colon = host.lastIndexOf(':');
		HttpServer server = HttpServer.create(
			new InetSocketAddress(host.substring(0, colon), Integer.parseInt(host.substring(colon + 1))), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			exchange.getResponseHeaders().set("Connection", "close");
			if(!file.isFile()){
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.getResponseHeaders().set("Content-Type", "video/x-m4v");
				exchange.sendResponseHeaders(200, file.length());
				try(OutputStream out = exchange.getResponseBody()){
					Files.copy(file.toPath(), out);
				}
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		if(args.length != 1){
			System.err.println("usage, from the project's root: java stubs/MovieServer.java <folder>");
			System.exit(2);
		}
		String strings = Files.readString(new File("src/main/res/values/strings.xml").toPath());
		Matcher host = Pattern.compile("<string name=\"host\">([^<]+)</string>").matcher(strings);
		host.find();
		start(new File(args[0]), host.group(1));
		System.out.println("Serving " + args[0] + " at http://" + host.group(1) + "/");
	}
}
