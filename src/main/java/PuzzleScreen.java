// Placeholder until the mini-game is written (issue 8).
public final class PuzzleScreen extends GameScene {

	public PuzzleScreen(BrainGameCanvas game, byte sessionId) {
		super(game, sessionId);
	}
}
