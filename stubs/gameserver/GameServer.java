package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the game's server (the four PHP scripts under files/ that GameState posts to):
 * read_config_parm.php, player_move_log.php, most_recent_games.php and get_game_moves.php.
 * It listens on 127.0.0.1 only, keeps its settings and the games it is sent in memory, and
 * answers in the forms GameState's parsers read.
 *
 * Start: java stubs/gameserver/GameServer.java [port] [name=value ...] [games file]
 * e.g. "java stubs/gameserver/GameServer.java 8080 send_moves_to_database=yes"; the app is then
 * pointed at it with -Dtridchess.server=http://127.0.0.1:8080/files/. A games file holds one
 * game a line: the game id (its start time in ms) then its moves, separated by spaces.
 */
public class GameServer
{
	/** Key of the HMAC-SHA256 that signs each logged move (validation_str), as the client sends it */
	public static final String VALIDATION_KEY = "VALIDATION_KEY_PLACEHOLDER";

	private HttpServer server;
	private Map<String, String> settings = new HashMap<String, String>();
	private Map<String, Integer> requests = new HashMap<String, Integer>();
	// game id -> (move number -> move string)
	private TreeMap<Long, TreeMap<Integer, String>> games = new TreeMap<Long, TreeMap<Integer, String>>();

	public GameServer(int port) throws IOException
	{
		settings.put("send_moves_to_database", "no");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/files/", this::handle);
	}

	public void start()
	{
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	/** The base address the client's four URLs are built on */
	public String baseUrl()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
	}

	public synchronized void setParameter(String name, String value)
	{
		settings.put(name, value);
	}

	/** Stores one move of a game; a move number replaces that move and drops any after it (an undo) */
	public synchronized void putMove(long game, int moveNum, String moveStr)
	{
		TreeMap<Integer, String> moves = games.get(game);
		if (moves == null)
			games.put(game, moves = new TreeMap<Integer, String>());
		moves.tailMap(moveNum).clear();
		moves.put(moveNum, moveStr);
	}

	/** How many requests a script has answered */
	public synchronized int requests(String script)
	{
		return requests.getOrDefault(script, 0);
	}

	/** The moves held for a game, in order (empty if none) */
	public synchronized List<String> moves(long game)
	{
		TreeMap<Integer, String> moves = games.get(game);
		return moves == null ? new ArrayList<String>() : new ArrayList<String>(moves.values());
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
		String reply;
		String script = path.substring(path.lastIndexOf('/') + 1);
		synchronized (this)
		{
			switch (script)
			{
			case "read_config_parm.php":
				reply = readConfigParm(form.get("parameter_name"));
				break;
			case "player_move_log.php":
				reply = playerMoveLog(form);
				break;
			case "most_recent_games.php":
				reply = mostRecentGames();
				break;
			case "get_game_moves.php":
				reply = gameMoves(form.get("game_id"));
				break;
			default:
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			requests.merge(script, 1, Integer::sum);
		}
		System.out.println("GameServer: " + path + " " + form + " -> " + reply);
		byte[] body = reply.getBytes(StandardCharsets.US_ASCII);
		exchange.getResponseHeaders().set("Content-Type", "text/html");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private String readConfigParm(String name)
	{
		String value = settings.get(name);
		if (value == null)
			return "NoSuchParameter";
		return "{\"parameter_name\":" + quote(name) + ",\"parameter_value\":" + quote(value) + "}";
	}

	private String playerMoveLog(Map<String, String> form)
	{
		String moveStr = form.get("move_str");
		if (moveStr == null || !sign(VALIDATION_KEY, moveStr).equals(form.get("validation_str")))
			return "ValidationFailed";
		try
		{
			putMove(Long.parseLong(form.get("game")), Integer.parseInt(form.get("move_num")), moveStr);
		}
		catch (NumberFormatException e)
		{
			return "InvalidRecord";
		}
		return "SuccessInsert";
	}

	private String mostRecentGames()
	{
		StringBuilder reply = new StringBuilder("{");
		int n = 0;
		// Game ids are start times, so the most recent game is the highest id
		for (Map.Entry<Long, TreeMap<Integer, String>> game : games.descendingMap().entrySet())
		{
			reply.append(n == 0 ? "" : ",").append(quote(String.valueOf(++n)));
			reply.append(":{\"game\":").append(quote(String.valueOf(game.getKey())));
			reply.append(",\"move_cnt\":").append(quote(String.valueOf(game.getValue().size()))).append("}");
		}
		return reply.append("}").toString();
	}

	private String gameMoves(String gameId)
	{
		TreeMap<Integer, String> moves = null;
		try
		{
			moves = games.get(Long.parseLong(gameId));
		}
		catch (NumberFormatException e)
		{
		}
		if (moves == null)
			return "NoSuchGame";
		StringBuilder reply = new StringBuilder("{\"count\":").append(quote(String.valueOf(moves.isEmpty() ? 0 : moves.lastKey())));
		for (Map.Entry<Integer, String> move : moves.entrySet())
			reply.append(",").append(quote(String.valueOf(move.getKey()))).append(":").append(quote(move.getValue()));
		return reply.append("}").toString();
	}

	/** Hex HMAC-SHA256 of data keyed by key */
	static String sign(String key, String data)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> parseForm(String body)
	{
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.ISO_8859_1),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
		}
		return form;
	}

	private static String quote(String s)
	{
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	public static void main(String[] args) throws IOException
	{
		int port = 8080;
		List<String> gameLines = new ArrayList<String>();
		Map<String, String> params = new HashMap<String, String>();
		for (String arg : args)
		{
			if (arg.matches("\\d+"))
				port = Integer.parseInt(arg);
			else if (arg.contains("="))
				params.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
			else
				gameLines.addAll(Files.readAllLines(Paths.get(arg)));
		}
		GameServer gameServer = new GameServer(port);
		gameServer.settings.putAll(params);
		for (String line : gameLines)
		{
			if (line.isBlank())
				continue;
			String[] fields = line.trim().split("\\s+");
			for (int i = 1; i < fields.length; i++)
				gameServer.putMove(Long.parseLong(fields[0]), i, fields[i]);
		}
		gameServer.start();
		System.out.println("GameServer: " + gameServer.baseUrl() + " " + gameServer.settings + ", " + gameServer.games.size() + " games");
	}
}
