/*
 * Stand-in for the game's server (a game server is not rebuilt here): one account, and the stats
 * the app shows for it, counted from the games it played.
 */
package standin;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

class Player {
	/** Levels by all-time points: the points needed, the name, the description. */
	private static final Object[][] LEVELS = { { 0, "Rookie", "Just getting started." },
			{ 3000, "Fibber", "Your bluffs start to fool people." },
			{ 10000, "Con Artist", "Nobody trusts a word you say." },
			{ 30000, "Master Bluffer", "Truth is whatever you write." } };

	final int id;
	String username;
	String email;
	String password;
	final String authType;
	String avatarId;
	final String facebookId;
	final String facebookName;
	String token;
	String deviceToken = "";
	int bluffbucks = GameServer.START_BUCKS;
	int paintballs = GameServer.START_PAINTBALLS;
	final Set<Integer> owned = new HashSet<Integer>();

	Player(int id, String username, String email, String password, String authType, String avatarId,
			String facebookId, String facebookName) {
		this.id = id;
		this.username = username;
		this.email = email;
		this.password = password;
		this.authType = authType;
		this.avatarId = avatarId;
		this.facebookId = facebookId;
		this.facebookName = facebookName;
	}

	/** The avatar as the number the screens parse: 1 to 5 built in, larger a Facebook id. */
	long avatar() {
		return avatarId.isEmpty() ? 0 : Long.parseLong(avatarId);
	}

	/** What the player search answers: who the player is and the stats of their games. */
	JSONObject profile(GameServer server) throws JSONException {
		int points = 0, played = 0, correct = 0, bluffOuts = 0, bluffedOut = 0, fooling = 0, won = 0, games = 0;
		for (Game game : server.games.values()) {
			if (!game.players.contains(this)) {
				continue;
			}
			points += game.points.get(this);
			for (Game.Round round : game.rounds) {
				if (!round.scored) {
					continue;
				}
				played++;
				int choice = round.choices.get(id);
				if (choice == Game.REAL_ANSWER) {
					correct++;
				} else {
					bluffedOut++;
				}
				int fooled = 0;
				for (int other : round.choices.values()) {
					fooled += other == id ? 1 : 0;
				}
				bluffOuts += fooled;
				fooling += fooled > 0 ? 1 : 0;
			}
			if (game.over) {
				games++;
				won += game.winner == this ? 1 : 0;
			}
		}
		Object[] level = LEVELS[0];
		for (Object[] next : LEVELS) {
			level = points >= (Integer) next[0] ? next : level;
		}
		return new JSONObject().put("user_id", id).put("username", username).put("email", email)
				.put("facebook_id", facebookId).put("facebook_display_name", facebookName).put("avatar_id", avatar())
				.put("level_id", "" + (java.util.Arrays.asList(LEVELS).indexOf(level) + 1))
				.put("level_name", level[1]).put("level_description", level[2]).put("total_points", "" + points)
				.put("num_questions_played", "" + played).put("num_correct_answers", "" + correct)
				.put("num_bluff_outs", "" + bluffOuts).put("num_bluffed_out", "" + bluffedOut)
				.put("bluffing_rate", "" + (played == 0 ? 0.0 : (double) fooling / played))
				.put("num_games_won", "" + won).put("num_games_played", "" + games);
	}
}
