/*
 * Stand-in for the game's server (a game server is not rebuilt here): one game and its rounds.
 * The players create the questions in turn; every player bluffs, then answers among the bluffs,
 * Flubb's answer and the real one; the right answer scores, and so does each player a bluff fooled.
 */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Game {
	static final int QUESTIONS = 3;
	static final int POINTS_FOR_CORRECT_ANSWER = 1000;
	static final int POINTS_FOR_BLUFF = 500;
	static final int ANSWER_SECONDS = 45;
	static final int REAL_ANSWER = -10;
	static final int FLUBB = -20;

	/** One question of the game and what each player did with it. */
	static class Round {
		final JSONObject question;
		final int category;
		final Map<Integer, String> bluffs = new LinkedHashMap<Integer, String>();
		/** The answers to pick from, pid and text, in the order they are shown. */
		final List<Object[]> options = new ArrayList<Object[]>();
		/** The pid of the option each player picked. */
		final Map<Integer, Integer> choices = new LinkedHashMap<Integer, Integer>();
		final Map<Integer, Long> shownAt = new HashMap<Integer, Long>();
		String mediaUrl = "";
		boolean scored;

		Round(JSONObject question, int category) {
			this.question = question;
			this.category = category;
		}
	}

	private final GameServer server;
	final int id;
	final String type;
	final List<Player> players = new ArrayList<Player>();
	final Map<Player, String> state = new HashMap<Player, String>();
	final Map<Player, Integer> current = new HashMap<Player, Integer>();
	final Map<Player, Integer> points = new HashMap<Player, Integer>();
	final List<Round> rounds = new ArrayList<Round>();
	final Set<Player> finished = new HashSet<Player>();
	final Set<Player> removed = new HashSet<Player>();
	final List<JSONObject> messages = new ArrayList<JSONObject>();
	final Map<Player, Integer> read = new HashMap<Player, Integer>();
	boolean over;
	Player winner;
	long lastMove = System.currentTimeMillis();

	Game(GameServer server, int id, String type, Player creator) {
		this.server = server;
		this.id = id;
		this.type = type;
		join(creator);
	}

	/** The first player creates the first question; a later one bluffs on it once it exists. */
	void join(Player player) {
		players.add(player);
		points.put(player, 0);
		current.put(player, 0);
		state.put(player, players.size() == 1 ? "G_CREATE_QUESTION" : rounds.isEmpty() ? "G_WAITING" : "G_BLUFF_QUESTION");
	}

	private Round round(Player me, int number, String expectedState) {
		if (number >= rounds.size() || (expectedState != null
				&& (!state.get(me).equals(expectedState) || current.get(me) != number))) {
			throw new GameServer.Refusal("It is not your turn for this question.");
		}
		return rounds.get(number);
	}

	private void moved() {
		lastMove = System.currentTimeMillis();
	}

	JSONObject createQuestion(Player me, int category, String host) throws JSONException {
		int number = rounds.size();
		if (!state.get(me).equals("G_CREATE_QUESTION") || current.get(me) != number || number >= QUESTIONS) {
			throw new GameServer.Refusal("It is not your turn to create a question.");
		}
		if (category < 1 || category > server.categories.length()
				|| (GameServer.LOCKED.contains(category) && !me.owned.contains(category))) {
			throw new GameServer.Refusal("This category is locked.");
		}
		JSONArray questions = server.categories.getJSONObject(category - 1).getJSONArray("questions");
		JSONObject question = null;
		for (int i = 0; i < questions.length() && question == null; i++) {
			question = questions.getJSONObject(i);
			for (Round used : rounds) {
				question = used.question == questions.getJSONObject(i) ? null : question;
			}
		}
		if (question == null) {
			throw new GameServer.Refusal("No questions are left in this category.");
		}
		Round round = new Round(question, category);
		if (question.optBoolean("image")) {
			round.mediaUrl = "http://" + host + "/media/" + id + "_" + number + ".png";
		}
		rounds.add(round);
		for (Player player : players) {
			if (current.get(player) == number) {
				state.put(player, "G_BLUFF_QUESTION");
			}
		}
		moved();
		return question(me, number);
	}

	/** The question to bluff on, as a new question and a fetched one both answer it. */
	JSONObject question(Player me, int number) throws JSONException {
		Round round = round(me, number, null);
		JSONObject json = texts(round, number).put("category_id", round.category)
				.put("category_name", server.categories.getJSONObject(round.category - 1).getString("name"));
		return new JSONObject().put("new_question", json).put("players", playersJson(me))
				.put("new_messages", unread(me));
	}

	private JSONObject texts(Round round, int number) throws JSONException {
		return new JSONObject().put("question_number", number).put("lead_in", round.question.getString("lead_in"))
				.put("body", round.question.getString("body")).put("media_url", round.mediaUrl);
	}

	/** Once every player has bluffed, all of them answer. */
	JSONObject bluff(Player me, int number, String bluff) throws JSONException {
		Round round = round(me, number, "G_BLUFF_QUESTION");
		round.bluffs.put(me.id, bluff);
		state.put(me, "G_WAITING");
		if (players.size() > 1 && round.bluffs.size() == players.size()) {
			round.options.add(new Object[] { REAL_ANSWER, round.question.getString("answer") });
			round.options.add(new Object[] { FLUBB, round.question.getString("flubb") });
			for (Map.Entry<Integer, String> entry : round.bluffs.entrySet()) {
				round.options.add(new Object[] { entry.getKey(), entry.getValue() });
			}
			Collections.shuffle(round.options);
			for (Player player : players) {
				state.put(player, "G_ANSWER_QUESTION");
			}
		}
		moved();
		return new JSONObject().put("players", playersJson(me)).put("game_id", id).put("current_question_number", number);
	}

	JSONObject options(Player me, int number) throws JSONException {
		Round round = round(me, number, null);
		if (round.options.isEmpty()) {
			throw new GameServer.Refusal("Not every player has bluffed yet.");
		}
		if (!round.shownAt.containsKey(me.id)) {
			round.shownAt.put(me.id, System.currentTimeMillis());
		}
		long left = ANSWER_SECONDS - (System.currentTimeMillis() - round.shownAt.get(me.id)) / 1000;
		JSONObject json = texts(round, number).put("answer_options", options(round))
				.put("seconds_left_to_answer", Math.max(0, left)).put("answer_seconds", ANSWER_SECONDS);
		return new JSONObject().put("question", json).put("players", playersJson(me));
	}

	private static JSONArray options(Round round) throws JSONException {
		JSONArray list = new JSONArray();
		for (Object[] option : round.options) {
			list.put(new JSONObject().put("pid", option[0]).put("bluff", option[1]));
		}
		return list;
	}

	/** Once every player has answered, the question is scored; after the last, the game is over. */
	JSONObject answer(Player me, int number, int answerNumber, boolean paintball) throws JSONException {
		Round round = round(me, number, "G_ANSWER_QUESTION");
		round.choices.put(me.id, (Integer) round.options.get(answerNumber)[0]);
		if (paintball && me.paintballs > 0) {
			me.paintballs--;
		}
		state.put(me, "G_WAITING");
		if (round.choices.size() == players.size()) {
			for (Player player : players) {
				int choice = round.choices.get(player.id);
				Player fooler = server.players.get(choice);
				if (choice == REAL_ANSWER) {
					points.put(player, points.get(player) + POINTS_FOR_CORRECT_ANSWER);
				} else if (fooler != null) {
					points.put(fooler, points.get(fooler) + POINTS_FOR_BLUFF);
				}
			}
			round.scored = true;
			over = number == QUESTIONS - 1;
			for (Player player : players) {
				state.put(player, over ? "G_GAME_OVER" : "G_SHOW_SCORE");
				winner = !over || (winner != null && points.get(winner) >= points.get(player)) ? winner : player;
			}
		}
		moved();
		return new JSONObject().put("question", new JSONObject().put("question_number", number))
				.put("current_state", state.get(me)).put("game_id", id);
	}

	/** The results of a question; reading them moves the player on to the next one. */
	JSONObject score(Player me, int number) throws JSONException {
		Round round = round(me, number, null);
		if (!round.scored) {
			throw new GameServer.Refusal("Not every player has answered yet.");
		}
		JSONObject scores = new JSONObject();
		JSONObject submitted = new JSONObject();
		for (Map.Entry<Integer, Integer> choice : round.choices.entrySet()) {
			scores.put("" + choice.getKey(), new JSONObject().put("correct_answer", choice.getValue() == REAL_ANSWER ? 1 : 0)
					.put("bluffed_out_by_id", "" + choice.getValue()));
			for (Object[] option : round.options) {
				if (option[0].equals(choice.getValue())) {
					submitted.put("" + choice.getKey(), new JSONObject().put("answer", option[1]));
				}
			}
		}
		JSONObject question = texts(round, number).put("answer_for_result", "").put("answer_options", options(round))
				.put("scores", scores).put("submitted_answers", submitted);
		JSONObject reply = new JSONObject().put("points_for_correct_answer", "" + POINTS_FOR_CORRECT_ANSWER)
				.put("points_for_bluff", POINTS_FOR_BLUFF).put("game_id", id).put("new_messages", unread(me))
				.put("players", playersJson(me)).put("question", question);
		if (current.get(me) == number && state.get(me).equals("G_GAME_OVER")) {
			finished.add(me);
		} else if (current.get(me) == number && state.get(me).equals("G_SHOW_SCORE")) {
			int next = number + 1;
			current.put(me, next);
			state.put(me, next < rounds.size() ? "G_BLUFF_QUESTION"
					: players.get(next % players.size()) == me ? "G_CREATE_QUESTION" : "G_WAITING");
		}
		return reply;
	}

	/** Resigning ends the game for every player, with no winner. */
	void resign(Player me) {
		if (over) {
			throw new GameServer.Refusal("This game is already over.");
		}
		over = true;
		finished.addAll(players);
		for (Player player : players) {
			state.put(player, "G_GAME_OVER");
		}
		moved();
	}

	void remove(Player me) {
		if (!finished.contains(me)) {
			throw new GameServer.Refusal("Only a finished game can be removed.");
		}
		removed.add(me);
	}

	JSONObject chat(Player me, int from) throws JSONException {
		read.put(me, messages.size());
		return new JSONObject().put("msgs", messages.size() <= from ? JSONObject.NULL
				: new JSONArray(messages.subList(from, messages.size())));
	}

	void send(Player me, String text) throws JSONException {
		messages.add(new JSONObject().put("from_id", me.id).put("avatar_id", me.avatar())
				.put("from_username", me.username).put("body", text));
		read.put(me, messages.size());
	}

	boolean unread(Player me) {
		return read.containsKey(me) ? read.get(me) < messages.size() : !messages.isEmpty();
	}

	/** Every player keyed by user id, each entry holding its user_id too. */
	JSONObject playersJson(Player me) throws JSONException {
		JSONObject json = new JSONObject();
		for (Player player : players) {
			JSONObject entry = new JSONObject().put("user_id", player.id).put("username", player.username)
					.put("facebook_display_name", player.facebookName).put("avatar_id", player.avatar())
					.put("current_state", state.get(player)).put("current_question", current.get(player))
					.put("points", points.get(player));
			if (player == me) {
				entry.put("bluffbucks", me.bluffbucks).put("paintballs", me.paintballs);
			}
			json.put("" + player.id, entry);
		}
		return json;
	}

	/** A game as the home list shows it. */
	JSONObject summary(Player me) throws JSONException {
		JSONObject json = new JSONObject().put("game_id", id).put("game_type", type)
				.put("seconds_since_last_move", (System.currentTimeMillis() - lastMove) / 1000)
				.put("players", playersJson(me)).put("new_messages", unread(me))
				.put("can_nudge", state.get(me).equals("G_WAITING") && players.size() > 1);
		if (over && winner != null) {
			json.put("winner_id", winner.id);
		}
		return json;
	}
}
