// Stand-in of the blog and of the ad service, on loopback: neither can be reached from here.
//
// The blog: Java's http.proxyHost/http.proxyPort send the app's requests to this server, which
// serves the file <folder>/<host><path>[?<query>] of the folder it is given, as it is.
// The ad service, at the URLs of the app's asset jallatix/jallatix.properties:
//   /config?pid=P  the config file <folder>/adservice/adSageAgg_P.config
//   /de            the DE: the lowest network of the request's offered mask less its failed mask
//   /track         records the query of each track (tracks)
//   /ad?pid=P      the creative page <folder>/adservice/creative.html, for a non-empty pid
package com.priteza.pic.news;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StandInServer {
	/** The port that the app's settings name. */
	public static final int PORT = 18765;
	public final List<String> tracks = Collections.synchronizedList(new ArrayList<String>());
	/** The offered and failed masks of each DE request. */
	public final List<long[]> deRequests = Collections.synchronizedList(new ArrayList<long[]>());
	private final File folder;
	private final HttpServer server;

	/** Starts serving the folder and sends the JVM's plain HTTP requests here. */
	public StandInServer(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.createContext("/", this::handle);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(PORT));
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String query = uri.getRawQuery();
		byte[] body = null;
		String type = "text/html; charset=UTF-8";
		if (uri.getHost() != null) {
			File file = new File(folder, uri.getHost() + uri.getRawPath() + (query == null ? "" : "?" + query));
			body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
			type = file.getName().endsWith(".png") ? "image/png" : "text/html; charset=gb2312";
		} else if (uri.getPath().equals("/config")) {
			File file = new File(folder, "adservice/adSageAgg_" + param(query, "pid") + ".config");
			body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
		} else if (uri.getPath().equals("/de")) {
			body = de(readAll(exchange.getRequestBody()));
			type = "application/octet-stream";
		} else if (uri.getPath().equals("/track")) {
			tracks.add(query);
			body = new byte[0];
		} else if (uri.getPath().equals("/ad") && !param(query, "pid").isEmpty()) {
			body = Files.readAllBytes(new File(folder, "adservice/creative.html").toPath());
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	/** Reads the fields of AdSageAggDeService's request up to the two masks; answers null when no network is left. */
	private byte[] de(byte[] request) {
		ByteBuffer in = ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN);
		in.get();
		in.getInt();
		in.getInt();
		skipText(in);
		skipText(in);
		in.get();
		skipText(in);
		skipText(in);
		in.get();
		skipText(in);
		in.get();
		skipText(in);
		in.get();
		long offered = in.getLong();
		skipText(in);
		long failed = in.getLong();
		deRequests.add(new long[] { offered, failed });
		long left = offered & ~failed;
		if (left == 0) {
			return null;
		}
		byte[] token = ("de" + deRequests.size()).getBytes();
		return ByteBuffer.allocate(13 + token.length).order(ByteOrder.LITTLE_ENDIAN)
				.put((byte) 1).putLong(Long.lowestOneBit(left)).putInt(token.length).put(token).array();
	}

	private static void skipText(ByteBuffer in) {
		int length = in.getInt();
		in.position(in.position() + length);
	}

	private static String param(String query, String name) {
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) {
					return pair.substring(name.length() + 1);
				}
			}
		}
		return "";
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}
}
