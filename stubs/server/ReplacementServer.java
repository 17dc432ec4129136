package server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the outside hosts the app reaches over HTTP, which are not reachable here. It
 * listens on loopback only and computes its answers from the data folder it is given.
 * Start: java -cp target/classes server.ReplacementServer PORT DATA_FOLDER (port 0: a free one).
 */
public class ReplacementServer {

	public static HttpServer start(int port, File data) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/audio/", new AudioFilesHandler(new File(data, "audio")));
		server.createContext("/youtube/v3/", new YouTubeApiHandler(data));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}
}
