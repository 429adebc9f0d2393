/*
 * Stand-in for the game's server (a game server is not rebuilt here).
 * An in-memory HTTP server on loopback that answers every call the app makes, in the shape its
 * screens read, computed from what the app sent it: accounts, games, bluffs, answers, points, chat
 * and purchases. Nothing is canned but the questions in questions.json beside it.
 * Run it alone with: java standin.GameServer <port>   (see the README)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer implements HttpHandler {
	/** The message HomeActivity takes as a forced logout. */
	static final String AUTH_MISMATCH = "auth token does not match. You might have been logged out, please login.";
	static final int START_BUCKS = 1500;
	static final int START_PAINTBALLS = 3;
	static final int CATEGORY_PRICE = 1000;
	/** The categories that carry a lock in the app, locked until bought. */
	static final List<Integer> LOCKED = List.of(3, 6, 7, 8, 9);
	/** Paintball packs: product id, paintballs, price in Bluff Bucks, savings in percent. */
	static final Object[][] PAINTBALL_PACKS = { { "pack5", 5, 250, 0 }, { "pack10", 10, 450, 10 },
			{ "pack20", 20, 800, 20 }, { "pack40", 40, 1400, 30 }, { "pack100", 100, 3000, 40 },
			{ "pack250", 250, 6250, 50 } };
	/** Bluff Bucks packs sold through the store's billing: product id, Bluff Bucks, price. */
	static final Object[][] BUCKS_PACKS = { { "bucks1000", 1000, "$0.99" }, { "bucks2500", 2500, "$1.99" },
			{ "bucks6000", 6000, "$3.99" } };

	private static final Pattern ROUND = Pattern.compile("/engine/game/(\\d+)/question/(\\d+)/(fetch|bluff|answer|score)(/\\d+)?");
	private static final Pattern GAME = Pattern.compile("/engine/game/(\\d+)/(question|chat/msgs|chat/send|nudge|resign|remove)");

	private final HttpServer http;
	final Map<Integer, Player> players = new LinkedHashMap<Integer, Player>();
	final Map<Integer, Game> games = new LinkedHashMap<Integer, Game>();
	final JSONArray categories;
	private int lastPlayerId = 0;
	private int lastGameId = 0;

	public GameServer(int port) throws IOException, JSONException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this);
		categories = new JSONObject(new String(read(GameServer.class.getResourceAsStream("questions.json")),
				StandardCharsets.UTF_8)).getJSONArray("categories");
	}

	public static void main(String[] args) throws Exception {
		GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		server.start();
		System.out.println("Stand-in game server at " + server.address());
	}

	public void start() {
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	public String address() {
		return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort();
	}

	/** A refused call: its message goes back to the app with success false. */
	static class Refusal extends RuntimeException {
		Refusal(String message) {
			super(message);
		}
	}

	/** The form fields of one call, from the query string and the body. */
	static class Call {
		final Map<String, List<String>> fields = new HashMap<String, List<String>>();
		String host;

		String get(String name) {
			List<String> values = fields.get(name);
			return values == null ? "" : values.get(0);
		}

		List<String> all(String name) {
			List<String> values = fields.get(name);
			return values == null ? new ArrayList<String>() : values;
		}

		void parse(String encoded, String charset) throws IOException {
			if (encoded == null || encoded.isEmpty()) {
				return;
			}
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset);
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset);
				if (!fields.containsKey(name)) {
					fields.put(name, new ArrayList<String>());
				}
				fields.get(name).add(value);
			}
		}
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		if (path.startsWith("/media/")) {
			body = read(GameServer.class.getResourceAsStream("media.png"));
			exchange.getResponseHeaders().set("Content-Type", "image/png");
		} else {
			Call call = new Call();
			call.host = exchange.getRequestHeaders().getFirst("Host");
			call.parse(exchange.getRequestURI().getRawQuery(), "UTF-8");
			// The app's form bodies use HttpClient's default charset
			call.parse(new String(read(exchange.getRequestBody()), StandardCharsets.ISO_8859_1), "ISO-8859-1");
			JSONObject reply;
			try {
				reply = new JSONObject().put("success", true).put("message", "").put("data", route(path, call));
			} catch (Refusal refusal) {
				reply = refused(refusal.getMessage());
			} catch (Exception e) {
				reply = refused("The server could not handle " + path + ": " + e);
			}
			body = reply.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		}
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static JSONObject refused(String message) {
		try {
			return new JSONObject().put("success", false).put("message", message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private Object route(String path, Call call) throws JSONException {
		switch (path) {
		case "/accounts/register":
			return register(call);
		case "/accounts/authenticate":
			return authenticate(call);
		case "/accounts/recover":
			return recover(call);
		case "/accounts/update":
			return update(call);
		case "/accounts/logout":
			auth(call).token = null;
			return JSONObject.NULL;
		case "/player/search/bluffwars":
			return search(call);
		case "/player/games":
			return games(auth(call));
		case "/engine/categories":
			return categories(auth(call));
		case "/engine/game/":
			return createGame(auth(call), call);
		case "/shop":
			return shop(auth(call));
		case "/shop/categories/buy":
		case "/shop/paintballs/buy":
		case "/shop/bluffbucks/buy":
			return buy(auth(call), path, call.get("product_id"));
		}
		Matcher round = ROUND.matcher(path);
		if (round.matches()) {
			Player me = auth(call);
			Game game = game(me, round.group(1));
			int number = Integer.parseInt(round.group(2));
			switch (round.group(3)) {
			case "fetch":
				return game.question(me, number);
			case "bluff":
				return game.bluff(me, number, call.get("bluff"));
			case "answer":
				return round.group(4) == null ? game.options(me, number)
						: game.answer(me, number, Integer.parseInt(call.get("answer_number")),
								"1".equals(call.get("paintballs_used")));
			default:
				return game.score(me, number);
			}
		}
		Matcher action = GAME.matcher(path);
		if (action.matches()) {
			Player me = auth(call);
			Game game = game(me, action.group(1));
			switch (action.group(2)) {
			case "question":
				return game.createQuestion(me, Integer.parseInt(call.get("category_id")), call.host);
			case "chat/msgs":
				return game.chat(me, Integer.parseInt(call.get("from_idx")));
			case "chat/send":
				game.send(me, call.get("msg"));
				return JSONObject.NULL;
			case "resign":
				game.resign(me);
				return JSONObject.NULL;
			case "remove":
				game.remove(me);
				return JSONObject.NULL;
			default:
				return JSONObject.NULL; // a nudge is accepted
			}
		}
		throw new Refusal("Unknown call " + path);
	}

	// ----------------------------------------------------------------------------------------
	// Accounts
	// ----------------------------------------------------------------------------------------

	Player auth(Call call) {
		Player player = players.get(number(call.get("auth_id")));
		if (player == null || player.token == null || !player.token.equals(call.get("auth_token"))
				|| !player.authType.equals(call.get("auth_type"))) {
			throw new Refusal(AUTH_MISMATCH);
		}
		player.deviceToken = call.get("device_token");
		return player;
	}

	private static int number(String text) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	Player find(String queryType, String query) {
		for (Player player : players.values()) {
			String value = queryType.equals("email") ? player.email
					: queryType.equals("facebook_id") ? player.facebookId : player.username;
			if (query.length() > 0 && value.equalsIgnoreCase(query)) {
				return player;
			}
		}
		return null;
	}

	private static void checkUsername(String username) {
		if (!username.matches("[A-Za-z0-9]+")) {
			throw new Refusal("Usernames may only have letters and digits.");
		}
	}

	private JSONObject register(Call call) throws JSONException {
		String username = call.get("username");
		String email = call.get("email");
		if (username.isEmpty() || call.get("password").isEmpty()) {
			throw new Refusal("Please fill in all fields.");
		}
		checkUsername(username);
		if (!call.get("password").equals(call.get("password_again"))) {
			throw new Refusal("The passwords are different.");
		}
		if (find("username", username) != null) {
			throw new Refusal("The username " + username + " is taken.");
		}
		if (find("email", email) != null) {
			throw new Refusal("The email " + email + " is already registered.");
		}
		Player player = new Player(++lastPlayerId, username, email, call.get("password"), call.get("auth_type"),
				call.get("avatar_id"), call.get("facebook_id"), call.get("facebook_display_name"));
		players.put(player.id, player);
		return credentials(player, call);
	}

	private JSONObject authenticate(Call call) throws JSONException {
		Player player = find(call.get("auth_type").equals("facebook_id") ? "facebook_id" : "username", call.get("auth_id"));
		if (player == null) {
			player = find("email", call.get("auth_id"));
		}
		if (player == null || !player.password.equals(call.get("password"))
				|| !player.authType.equals(call.get("auth_type"))) {
			throw new Refusal("Wrong email, username or password.");
		}
		return credentials(player, call);
	}

	/** A login hands out a fresh token: the one any other device holds no longer matches. */
	private JSONObject credentials(Player player, Call call) throws JSONException {
		player.token = UUID.randomUUID().toString();
		player.deviceToken = call.get("device_token");
		return new JSONObject().put("auth_id", "" + player.id).put("auth_type", player.authType)
				.put("auth_token", player.token).put("player_id", player.id).put("username", player.username);
	}

	private JSONObject recover(Call call) throws JSONException {
		Player player = find(call.get("query_type"), call.get("query"));
		if (player == null) {
			throw new Refusal("No player has the " + call.get("query_type") + " " + call.get("query") + ".");
		}
		return new JSONObject().put("message", "A link to reset your password was sent to " + player.email + ".");
	}

	private JSONObject update(Call call) throws JSONException {
		Player me = auth(call);
		String username = call.get("new_username");
		checkUsername(username);
		Player other = find("username", username);
		Player otherEmail = find("email", call.get("email"));
		if ((other != null && other != me) || (otherEmail != null && otherEmail != me)) {
			throw new Refusal("That username or email is taken.");
		}
		if (call.get("new_password").length() > 0) {
			if (!me.password.equals(call.get("old_password"))) {
				throw new Refusal("Your old password is wrong.");
			}
			me.password = call.get("new_password");
		}
		if (call.get("avatar_id").length() > 0) {
			me.avatarId = call.get("avatar_id");
		}
		if (call.get("email").length() > 0) {
			me.email = call.get("email");
		}
		me.username = username;
		return credentials(me, call).put("player", new JSONObject().put("username", me.username));
	}

	private Object search(Call call) throws JSONException {
		// Only the login screen searches without being logged in
		if (call.fields.containsKey("auth_token")) {
			auth(call);
		}
		Player player = find(call.get("query_type"), call.get("query"));
		return player == null ? JSONObject.NULL : new JSONArray().put(player.profile(this));
	}

	// ----------------------------------------------------------------------------------------
	// Games
	// ----------------------------------------------------------------------------------------

	private Game game(Player me, String id) {
		Game game = games.get(Integer.parseInt(id));
		if (game == null || !game.players.contains(me)) {
			throw new Refusal("No such game.");
		}
		return game;
	}

	private JSONObject games(Player me) throws JSONException {
		JSONArray active = new JSONArray();
		JSONArray inactive = new JSONArray();
		for (Game game : games.values()) {
			if (game.players.contains(me) && !game.removed.contains(me)) {
				(game.finished.contains(me) ? inactive : active).put(game.summary(me));
			}
		}
		return new JSONObject().put("active_games", active).put("inactive_games", inactive);
	}

	private JSONObject createGame(Player me, Call call) throws JSONException {
		String type = call.get("game_type");
		Game game = null;
		if (type.equals("1v1_random")) {
			// Pair with someone else's random game that waits for an opponent on its first question
			for (Game waiting : games.values()) {
				if (waiting.type.equals(type) && waiting.players.size() == 1 && !waiting.players.contains(me)
						&& !waiting.rounds.isEmpty()) {
					game = waiting;
					game.join(me);
					break;
				}
			}
		} else {
			List<String> opponents = call.all("opponents");
			if (opponents.isEmpty() || (type.equals("1v1_friends") && opponents.size() != 1)) {
				throw new Refusal("Choose who to play with.");
			}
			List<Player> chosen = new ArrayList<Player>();
			for (String id : opponents) {
				Player opponent = players.get(number(id));
				if (opponent == null || opponent == me || chosen.contains(opponent)) {
					throw new Refusal(opponent == me ? "You cannot play against yourself." : "No such player.");
				}
				chosen.add(opponent);
			}
			game = new Game(this, ++lastGameId, type, me);
			for (Player opponent : chosen) {
				game.join(opponent);
			}
			games.put(game.id, game);
		}
		if (game == null) {
			game = new Game(this, ++lastGameId, type, me);
			games.put(game.id, game);
		}
		return new JSONObject().put("game_id", game.id).put("current_state", game.state.get(me))
				.put("current_question_number", game.current.get(me));
	}

	private JSONArray categories(Player me) throws JSONException {
		JSONArray list = new JSONArray();
		for (int i = 0; i < categories.length(); i++) {
			int id = categories.getJSONObject(i).getInt("id");
			list.put(new JSONObject().put("name", categories.getJSONObject(i).getString("name"))
					.put("unlocked", !LOCKED.contains(id) || me.owned.contains(id)));
		}
		return list;
	}

	// ----------------------------------------------------------------------------------------
	// Shop
	// ----------------------------------------------------------------------------------------

	private JSONObject shop(Player me) throws JSONException {
		JSONArray owned = new JSONArray();
		for (int id : LOCKED) {
			owned.put(new JSONObject().put("product_id", id)
					.put("category_name", categories.getJSONObject(id - 1).getString("name"))
					.put("bluffbucks", CATEGORY_PRICE).put("user_owns", me.owned.contains(id)));
		}
		JSONArray paintballs = new JSONArray();
		for (Object[] pack : PAINTBALL_PACKS) {
			paintballs.put(new JSONObject().put("product_id", pack[0]).put("name", "" + pack[1])
					.put("paintballs", pack[1]).put("bluffbucks", pack[2]).put("savings", pack[3]));
		}
		JSONArray bucks = new JSONArray();
		for (Object[] pack : BUCKS_PACKS) {
			bucks.put(new JSONObject().put("product_id", pack[0]).put("name", pack[1] + " Bluff Bucks")
					.put("bluffbucks", pack[1]).put("price", pack[2]));
		}
		return new JSONObject().put("player", new JSONObject().put("bluffbucks", me.bluffbucks))
				.put("categories", owned).put("paintballs", paintballs).put("bluffbucks", bucks);
	}

	private JSONObject buy(Player me, String path, String productId) throws JSONException {
		if (path.equals("/shop/bluffbucks/buy")) {
			me.bluffbucks += (Integer) pack(BUCKS_PACKS, productId)[1];
		} else if (path.equals("/shop/paintballs/buy")) {
			Object[] pack = pack(PAINTBALL_PACKS, productId);
			spend(me, (Integer) pack[2]);
			me.paintballs += (Integer) pack[1];
		} else {
			int id = number(productId);
			if (!LOCKED.contains(id)) {
				throw new Refusal("No such category.");
			}
			if (me.owned.contains(id)) {
				throw new Refusal("You already own this category.");
			}
			spend(me, CATEGORY_PRICE);
			me.owned.add(id);
		}
		return new JSONObject().put("bluffbucks_after", me.bluffbucks);
	}

	private static Object[] pack(Object[][] packs, String productId) {
		for (Object[] pack : packs) {
			if (pack[0].equals(productId)) {
				return pack;
			}
		}
		throw new Refusal("No such product.");
	}

	private static void spend(Player me, int price) {
		if (me.bluffbucks < price) {
			throw new Refusal("You don't have enough Bluff Bucks.");
		}
		me.bluffbucks -= price;
	}

	static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
