import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// The sound player: a few slots of MIDP media players loaded from the sound resources.
// A player that stops is handed to the game as event 5.
public final class GameState implements PlayerListener {

	private BrainGameCanvas game;
	private Player[] players;
	private boolean enabled = true;

	public GameState(BrainGameCanvas game, int slots) {
		this.game = game;
		players = new Player[slots];
	}

	public final void load(int slot, int id, int loopCount, int mode) {
		try {
			// Every sound resource is played as WAV.
			players[slot] = Manager.createPlayer(new java.io.ByteArrayInputStream(ResourceLoader.loadBytes(id)), "audio/x-wav");
			players[slot].realize();
			players[slot].setLoopCount(loopCount);
			players[slot].addPlayerListener(this);
		} catch (Throwable e) {
			// no audio device: the game goes on silent
			players[slot] = null;
		}
	}

	public final void playerUpdate(Player player, String event, Object data) {
		// Any stop raises event 5, including the stop that play makes before restarting a sound
		// and those from stop().
		if (PlayerListener.STOPPED.equals(event))
			game.onEvent(5);
	}

	public final boolean isPlaying(int slot) {
		return players[slot] != null && players[slot].getState() == Player.STARTED;
	}

	public final void play(int slot) {
		if (!enabled || players[slot] == null)
			return;
		try {
			players[slot].stop();
			// Rewound so a sound already playing starts over from the beginning.
			players[slot].setMediaTime(0);
			players[slot].start();
		} catch (Throwable e) {
		}
	}

	public final void stop() {
		for (int i = 0; i < players.length; i++) {
			try {
				if (players[i] != null)
					players[i].stop();
			} catch (Throwable e) {
			}
		}
	}

	public final void setEnabled(boolean on) {
		enabled = on;
		// Turning sound off also stops what is playing; turning it on again resumes nothing.
		if (!on)
			stop();
	}
}
