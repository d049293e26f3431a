// Placeholder until the mini-game is written (issue 8).
public final class DirectionPickScreen extends GameScene {

	public DirectionPickScreen(BrainGameCanvas game, byte sessionId) {
		super(game, sessionId);
	}
}
