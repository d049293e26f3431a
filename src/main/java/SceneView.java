import javax.microedition.lcdui.Graphics;

// Placeholder until the menus are written (issue 5).
public final class SceneView extends AnimationPlayer {

	public SceneView(BrainGameCanvas game, int mode) {
		this.game = game;
		this.mode = mode;
	}

	public final void load() {
	}

	public final void show(int entryId) {
	}

	public final void update() {
	}

	public final void paint(Graphics g) {
	}

	public final int getPosition() {
		return 0;
	}

	public final void restore(int position) {
	}
}
