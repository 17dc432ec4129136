package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Stand-in for the audio file and stream-status hosts: serves the files of one folder of the data
 * folder by name (the request path after the handler's context), with the content type of their
 * extension (audio/wav for .wav, text/html for .html). A missing file answers 404.
 */
public class AudioFilesHandler implements HttpHandler {
	private final File folder;

	public AudioFilesHandler(File folder) {
		this.folder = folder;
	}

	static String contentType(String name) {
		String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		switch (extension) {
			case "wav": return "audio/wav";
			case "html": return "text/html";
			default: return "application/octet-stream";
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
		File file = new File(folder, name);
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		exchange.getResponseHeaders().set("Content-Type", contentType(name));
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
