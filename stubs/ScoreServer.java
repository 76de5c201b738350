/*
 * Stand-in for the game's score server (a game's server is not rebuilt here): a small HTTP
 * server that answers the game's upload, GET /hs/add.php?u=USER&p=PASSWORD&s=SCORE..., in the
 * reply format MainCanvas.handleReply reads, lines separated by \n:
 *   "0", the new record id, a message   the score is taken
 *   "2"                                 wrong format, or the username is held with another password
 * Users and scores are kept in memory only. The game reaches it as its HTTP proxy.
 *
 * Start: java stubs/ScoreServer.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
	private final Map<String, String> passwords = new HashMap<>();
	private final List<String> records = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		ScoreServer scores = new ScoreServer();
		server.createContext("/hs/add.php", scores::add);
		server.start();
		System.out.println("score server listening on 127.0.0.1:" + port);
	}

	private synchronized void add(HttpExchange exchange) throws IOException {
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		String user = query.get("u");
		String password = query.get("p");
		String score = query.get("s");
		String reply;
		if (user == null || user.isEmpty() || password == null || password.isEmpty()
				|| score == null || !score.matches("-?\\d+")
				|| !password.equals(passwords.getOrDefault(user, password))) {
			reply = "2\n";
			System.out.println("refused score " + score + " from " + user);
		} else {
			passwords.put(user, password);
			records.add(user + " " + score);
			int id = records.size();
			reply = "0\n" + id + "\nScore " + score + " of " + user + " is record " + id;
			System.out.println("took score " + score + " from " + user + " as record " + id);
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> values = new HashMap<>();
		if (query != null)
			for (String pair : query.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0)
					values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		return values;
	}
}
