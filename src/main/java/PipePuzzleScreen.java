// Placeholder until the mini-game is written (issue 8).
public final class PipePuzzleScreen extends GameScene {

	public PipePuzzleScreen(BrainGameCanvas game, byte sessionId) {
		super(game, sessionId);
	}
}
