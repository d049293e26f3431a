import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Mini-game scene: markers rise along three lanes and the player picks the lane that carried the shown marker most
 * often.
 */
public final class MiniGameScreen extends GameScene {
	/** Marker sprites; the answer is one of these frames. */
	private SpriteFrame[] markerFrames;
	/** Lane heads, one palette per lane; the frame follows the lane state. */
	private SpriteFrame[] leftSlotFrames;
	private SpriteFrame[] midSlotFrames;
	private SpriteFrame[] rightSlotFrames;
	/** Pieces of the strip drawn along the bottom edge. */
	private SpriteFrame[] headerFrames;
	/** The instructions font family. */
	private SpriteFrame[] fontFrames;
	/** Digit fonts for the lane buttons, normal and selected. */
	private SpriteFrame[] buttonFrames;
	private SpriteFrame[] buttonSelectedFrames;
	/** The instructions panel frame. */
	private SpriteFrame[] panelFrames;
	private byte[] panelPalette;
	private SpriteFrame[] tileFrames;
	private byte[] tilePalette;
	private SpriteFrame[] selectedTileFrames;
	private byte[] selectedTilePalette;
	/** The pre-built bottom strip image. */
	private Image headerImage = null;
	/** The randomly chosen winning lane (1..3). */
	private int targetColumn;
	/** The current round index. */
	private int level = 0;
	/** The lane picked by the player (-1 if none). */
	private int pickedColumn = -1;
	private TextPager textPager = null;
	/** X of the blank gap in the instructions where the answer marker is drawn. */
	private int textOffsetX = 0;
	/** Time allowed for an answer, in ms. */
	public static long longPauseMs = 6000L;
	/** How long a result is shown, in ms. */
	public static long shortPauseMs = 1000L;
	/** Pause before the next wave of markers, in ms. */
	public static long spawnIntervalMs = 3000L;
	/** Position jitter source. */
	private Random random = new Random();
	private int baseY;
	private int markerTopY;
	private int centerX;
	/** Left end of the lane strings; the markers drift toward it while rising. */
	private int lineStartX;
	/** Which marker sprite is the answer. */
	private int answerIndex;
	/** True while markers are moving. */
	private boolean boardActive = false;
	/** Waves spawned in the current round. */
	private int roundStep = 0;
	/** Sideways steps each lane's marker has taken. */
	private int[] columnPasses = new int[3];
	/** Frames a marker takes to rise. */
	private int stepsPerPass = 0;
	/** Rise per frame, in fixed point. */
	private int scrollSpeed = 0;
	/** Per-lane state: 0 = spawned, 1 = rising, 2 = arrived. */
	private int[] columnStates = new int[3];
	/** Accumulated wait after the markers arrive. */
	private long idleTime = 0;
	/** Fixed-point shift for the lane positions. */
	private int fixedShift = 6;
	/** The rise speed still needs computing for this round. */
	private boolean needsInit = true;
	/** Per-round spawn settings: [0] base offset, [1] offset jitter, [2] rise time, [3] wave count. */
	private int[][] levelConfig;
	// Picked by difficulty: 0 configEasy, 1 configMedium (the hardest level), 2 configHard (the middle level).
	private final int[][] configHard = { { 0, 50, 1300, 3 }, { 0, 50, 1200, 4 }, { 0, 60, 1200, 4 }, { 0, 60, 1100, 5 },
			{ 0, 70, 1100, 5 }, { 0, 70, 1000, 5 }, { 0, 80, 1000, 6 }, { 0, 80, 900, 6 } };
	private final int[][] configEasy = { { 0, 40, 1500, 3 }, { 0, 40, 1400, 3 }, { 0, 50, 1400, 3 }, { 0, 50, 1300, 4 },
			{ 0, 50, 1200, 4 }, { 0, 60, 1200, 4 }, { 0, 60, 1100, 5 }, { 0, 60, 1100, 5 } };
	private final int[][] configMedium = { { 0, 60, 1100, 4 }, { 0, 70, 1000, 5 }, { 0, 80, 1000, 5 }, { 0, 80, 900, 6 },
			{ 0, 90, 900, 6 }, { 0, 90, 800, 6 }, { 0, 100, 800, 7 }, { 0, 100, 700, 7 } };
	/** Per-lane: [0] spawn offset, [1] rise time, [2] x, [3] y; x and y in fixed point. */
	private final int[][] columnPositions = new int[3][4];
	/** Marker frame shown in each lane per wave. */
	private int[][] columnSlots;

	public MiniGameScreen(BrainGameCanvas owner, byte sceneIndex) {
		super(owner, sceneIndex);
		this.title = new StringBuffer().append("- ").append(game.getText(32))
				.append(" -").append('\n').append(game.getText(287)).toString();
		this.message = game.getText(60);
		this.gameName = game.getText(32);
		this.keyMode = 3;
		this.computeLayout();
	}

	@Override
	public void releaseResources() {
		super.releaseResources();
		this.markerFrames = null;
		this.leftSlotFrames = null;
		this.midSlotFrames = null;
		this.rightSlotFrames = null;
		this.fontFrames = null;
		this.buttonFrames = null;
		this.buttonSelectedFrames = null;
		this.headerFrames = null;
		this.panelFrames = null;
		this.tileFrames = null;
		this.selectedTileFrames = null;
		this.panelPalette = null;
		this.tilePalette = null;
		this.selectedTilePalette = null;
	}

	@Override
	public void computeLayout() {
		super.computeLayout();
		this.markerFrames = ResourceLoader.loadSprites(2065);
		this.leftSlotFrames = ResourceLoader.loadSprites(2064);
		this.midSlotFrames = ResourceLoader.loadSprites(2064, ResourceLoader.loadBytes(2093));
		this.rightSlotFrames = ResourceLoader.loadSprites(2064, ResourceLoader.loadBytes(2094));
		this.buttonFrames = ResourceLoader.loadSprites(9217, ResourceLoader.loadBytes(4113));
		this.buttonSelectedFrames = ResourceLoader.loadSprites(9217, ResourceLoader.loadBytes(4121));
		this.fontFrames = ResourceLoader.loadSprites(4099, ResourceLoader.loadBytes(4121));
		this.tilePalette = ResourceLoader.loadBytes(5136);
		this.selectedTilePalette = ResourceLoader.loadBytes(3091);
		this.tileFrames = ResourceLoader.loadSprites(5123, this.tilePalette);
		this.selectedTileFrames = ResourceLoader.loadSprites(5123, this.selectedTilePalette);
		this.panelPalette = ResourceLoader.loadBytes(3091);
		this.panelFrames = ResourceLoader.loadSprites(3075, this.panelPalette);

		// Per-round spawn settings, chosen by the session.
		if (this.difficulty == 0) {
			levelConfig = configEasy;
		} else if (this.difficulty == 1) {
			levelConfig = configMedium;
		} else {
			levelConfig = configHard;
		}

		this.headerFrames = ResourceLoader.loadSprites(2066);
		this.level = 0;
		this.bonus = 0;
		this.scale = 8;
		this.timeLimit = 8 * (int) longPauseMs;
		this.setState(0);
	}

	@Override
	public void setLayoutMode(int mode) {
		super.setLayoutMode(mode);
		this.baseY = this.originY + this.height - (this.headerFrames[0].height >> 1);
		this.centerX = this.originX + (this.width >> 1) - (this.width >> 2);
		this.markerTopY = this.baseY - 64;
		this.lineStartX = this.centerX - 24;
		this.headerImage = Image.createImage(this.width, this.headerFrames[0].height);
		Graphics stripGraphics = this.headerImage.getGraphics();
		this.headerFrames[0].paint(stripGraphics, 0, 0, 0);
		int xDiff = this.headerFrames[0].width;
		while (xDiff < this.headerImage.getWidth() - this.headerFrames[0].width) {
			this.headerFrames[1].paint(stripGraphics, xDiff, 0, 0);
			xDiff += this.headerFrames[1].width;
		}
		this.headerFrames[2].paint(stripGraphics, this.headerImage.getWidth() - this.headerFrames[2].width, 0, 0);
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
		switch (state) {
		case 3:
			this.drawProgress(g);
			this.drawBoard(g);
			drawBlinkHint(g);
			return;
		case 8:
			this.drawBoard(g);
			return;
		case 7:
			this.drawBoard(g);
			this.drawAnswerMark(g, this.markX, this.markY, pendingCount);
			break;
		case 17:
			clearScreen(g);
			this.drawBoard(g);
			return;
		default:
			break;
		}
	}

	/** Paints the lanes with their markers, or the instructions and lane buttons. */
	private void drawBoard(Graphics g) {
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipWidth = g.getClipWidth();
		int oldClipHeight = g.getClipHeight();
		drawStrip(g);
		this.leftSlotFrames[columnStates[0]].paint(g, centerX, baseY - 96, 0);
		this.midSlotFrames[columnStates[1]].paint(g, centerX + (width >> 2), baseY - 96, 0);
		this.rightSlotFrames[columnStates[2]].paint(g, centerX + (width >> 1), baseY - 96, 0);
		if (boardActive) {
			g.setClip(originX, originY, width, baseY - (markerFrames[answerIndex].height >> 2));
			g.setColor(0xB3B3B3);
			for (int i = 0; i < 3; i++) {
				markerFrames[columnSlots[i][roundStep]].paint(g, columnPositions[i][2] >> fixedShift,
						columnPositions[i][3] >> fixedShift, 0);
				if (columnStates[i] == 1) {
					g.drawLine(lineStartX + (i * (width >> 2)), markerTopY, columnPositions[i][2] >> fixedShift,
							(columnPositions[i][3] >> fixedShift) - (markerFrames[columnSlots[i][roundStep]].height >> 1));
				}
			}
		} else {
			game.setFont(this.fontFrames);
			BrainGameCanvas.drawBorderedBox(g, this.panelFrames, this.panelPalette, 3, originX, originY,
					game.screenWidth - 6,
					markerFrames[answerIndex].height + ((textPager.getLineCount() - 1) * textPager.lineHeight) + 12);
			this.textPager.paintWithGap(g, markerFrames[answerIndex].height >> 2);
			markerFrames[answerIndex].paint(g, textOffsetX + (markerFrames[answerIndex].width >> 1),
					originY + (markerFrames[answerIndex].height >> 1) + 6, 0);

			// The three lane buttons with their numbers; the picked one is highlighted.
			for (int j = 0; j < 3; j++) {
				int optionstartx = centerX - 20;
				if (j == 1) {
					optionstartx += width >> 2;
				}
				if (j == 2) {
					optionstartx += width >> 1;
				}
				if (j == pickedColumn - 1) {
					BrainGameCanvas.drawBorderedBox(g, this.selectedTileFrames, this.selectedTilePalette, 2,
							optionstartx, 65, 40, 30);
					game.setFont(this.buttonSelectedFrames);
				} else {
					BrainGameCanvas.drawBorderedBox(g, this.tileFrames, this.tilePalette, 2, optionstartx, 65, 40, 30);
					game.setFont(this.buttonFrames);
				}
				game.drawText(g, (new StringBuffer()).append(j + 1).toString(),
						optionstartx + 20, 80 - (game.fontHeight() >> 1),
						Graphics.TOP | Graphics.HCENTER);
			}
		}
		if (boardActive) {
			g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
		}
	}

	/** Paints the bottom strip. */
	private void drawStrip(Graphics g) {
		g.drawImage(this.headerImage, originX, originY + height - this.headerFrames[0].height,
				Graphics.TOP | Graphics.LEFT);
	}

	/** Per-state entry. */
	@Override
	public void setState(int newState) {
		super.setState(newState);
		switch (this.state) {
		case 3:
			this.setupRound();
			this.setLayoutMode(1);
			break;
		case 5:
			// Scale the spawn offsets to the screen height.
			this.setLayoutMode(2);
			for (int i = 0; i < this.levelConfig.length; i++) {
				for (int j = 0; j < 2; j++) {
					this.levelConfig[i][j] = this.levelConfig[i][j] * height / 260;
				}
			}
			break;
		case 6:
			this.targetColumn = 0;
			this.answerIndex = -1;
			this.pickedColumn = -1;
			break;
		case 7:
			this.timeSpent += this.elapsed;
			this.playAnswerSound(this.pendingCount);
			this.duration = shortPauseMs;
			this.resetTimer();
			break;
		case 8:
			this.duration = longPauseMs;
			this.resetTimer();
			break;
		case 17:
			this.boardActive = true;
			this.roundStep = 0;
			break;
		default:
			break;
		}
	}

	/** Periodic update. */
	@Override
	public void update() {
		super.update();
		this.handleKey(BrainGameCanvas.keyFlags);
		switch (state) {
		case 5:
			this.setState(6);
			break;
		case 6:
			this.needsInit = true;
			this.setupRound();
			this.level++;
			this.setState(17);
			break;
		case 7:
			if (elapsed >= duration) {
				this.setState(6);
				// The game ends after eight rounds.
				if (this.level == 8) {
					this.setState(9);
				}
			}
			break;
		case 8:
			if (complete) {
				this.pendingCount = 0;
				this.setState(7);
			}
			break;
		case 12:
			this.game.exitCurrent();
			break;
		case 17:
			if (this.needsInit) {
				this.scrollSpeed = ((this.baseY << this.fixedShift)
						- (this.markerTopY << this.fixedShift))
						/ ((this.columnPositions[0][1] << this.fixedShift)
								/ (BrainGameCanvas.frameTime << this.fixedShift));
				this.stepsPerPass = this.columnPositions[0][1] / BrainGameCanvas.frameTime;
				this.needsInit = false;
			}
			{
				boolean moved = false; // whether any marker was still rising this frame
				for (int i = 0; i < 3; i++) {
					if ((this.columnPositions[i][3] >> this.fixedShift) > (this.markerTopY + (markerFrames[0].height >> 1))) {
						this.columnPositions[i][3] = this.columnPositions[i][3] - this.scrollSpeed;
						// Once visible above the strip, the marker drifts sideways toward its string's end.
						if ((this.columnPositions[i][3] >> this.fixedShift)
								< (this.baseY + (markerFrames[0].height >> 1))) {
							this.columnPasses[i]++;
							this.columnPositions[i][2] = this.centerX + (i * (width >> 2))
									+ (this.lineStartX - this.centerX) * this.columnPasses[i] / this.stepsPerPass
											<< this.fixedShift;
						}
						moved = true;
						columnStates[i] = 1;
					} else {
						columnStates[i] = 2;
						this.columnPositions[i][3] = this.baseY - 96 << this.fixedShift;
						this.columnPositions[i][2] = ((width >> 2) * i) + this.centerX + 18 << this.fixedShift;
					}
				}
				if (!moved)
					idleTime += BrainGameCanvas.frameTime;
				if (!moved && (idleTime > spawnIntervalMs)) {
					for (int i = 0; i < 3; i++) {
						final int spawnOffset = (this.random.nextInt() >>> 1) % this.levelConfig[level - 1][1];
						this.columnPositions[i][0] = spawnOffset + this.levelConfig[level - 1][0];
						this.columnPositions[i][3] = this.baseY + this.columnPositions[i][0]
								+ (markerFrames[0].height >> 1) << this.fixedShift;
						this.columnPositions[i][2] = this.centerX + (i * (width >> 2)) << this.fixedShift;
						columnStates[i] = 0;
						columnPasses[i] = 0;
					}
					idleTime = 0;
					roundStep++;
				}
				if (roundStep == this.levelConfig[level - 1][3]) {
					this.boardActive = false;
				}
				if (!boardActive) {
					this.setState(8);
				}
			}
			break;
		default:
			break;
		}
	}

	/** Sets up a round: lane positions, the marker sequence of each lane and the instructions text. */
	private void setupRound() {
		for (int lane = 0; lane < this.columnPositions.length; lane++) {
			for (int slot = 0; slot < this.columnPositions[0].length; slot++) {
				this.columnPositions[lane][slot] = 0;
			}
		}
		final int numbersquare = this.levelConfig[level][3];
		this.columnSlots = new int[3][numbersquare];
		for (int lane = 0; lane < this.columnSlots.length; lane++) {
			for (int slot = 0; slot < this.columnSlots[0].length; slot++) {
				this.columnSlots[lane][slot] = -1;
			}
		}
		this.targetColumn = this.game.randomInRange(1, 3);
		this.answerIndex = this.game.randomInRange(0, numbersquare - 1);
		final int fillcount = numbersquare / 2 + 1;
		this.columnPositions[0][2] = this.centerX << this.fixedShift;
		this.columnPositions[1][2] = this.centerX + (width >> 2) << this.fixedShift;
		this.columnPositions[2][2] = this.centerX + (width >> 1) << this.fixedShift;
		// Every lane shows the answer marker in about half of its waves, the target lane once more than the
		// others; the remaining waves get other markers. Each lane's sequence is then shuffled.
		for (int col = 0; col < 3; col++) {
			final int spawnOffset = (this.random.nextInt() >>> 1) % this.levelConfig[level][1];
			this.columnPositions[col][0] = spawnOffset + this.levelConfig[level][0];
			this.columnPositions[col][1] = this.levelConfig[level][2];
			this.columnPositions[col][3] = this.baseY + this.columnPositions[col][0]	+ (markerFrames[0].height >> 1) << this.fixedShift;
			for (int i = 0; i < numbersquare; i++) {
				if (i < fillcount - (col == (this.targetColumn - 1) ? 0 : 1)) {
					this.columnSlots[col][i] = this.answerIndex;
				} else {
					this.columnSlots[col][i] = this.game.randomInRange(0, numbersquare - 1);
					if (this.columnSlots[col][i] == this.answerIndex) // a filler must not be the answer
					{
						if (this.columnSlots[col][i] > 0) {
							this.columnSlots[col][i]--;
						} else {
							this.columnSlots[col][i]++;
						}
					}
				}
			}
			shuffle(this.columnSlots[col], 5);
		}
		// The instructions leave a run of spaces as wide as the answer marker, which is drawn into that gap.
		game.setFont(this.fontFrames);
		String tempstr = " ";
		while (this.game.stringWidth(tempstr) < markerFrames[answerIndex].width) {
			tempstr = tempstr + " ";
		}
		this.textPager = new TextPager(game, this.fontFrames,
				game.getText(67) + " " + tempstr + " "
						+ game.getText(68),
				originX + 6, originY + (game.fontHeight() >> 1), game.screenWidth - 6 - 12,
				game.screenHeight, Graphics.TOP | Graphics.HCENTER);
		for (int line = 0; line < this.textPager.lines.length; line++) {
			for (int pos = 0; pos < this.textPager.lines[line].length() - 1; pos++) {
				if (this.textPager.lines[line].charAt(pos) == ' ' && this.textPager.lines[line].charAt(pos + 1) == ' ') {
					this.textOffsetX = this.textPager.originX
							+ ((this.textPager.width - game.stringWidth(this.textPager.lines[line])) >> 1)
							+ game.stringWidth(game.getText(67) + " ");
					break;
				}
			}
		}
	}

	/** Per-key handling. */
	@Override
	public void handleKey(int keyMask) {
		super.handleKey(keyMask);
		if (keyMask == 0) {
			return;
		}
		int optionIndex;
		if ((optionIndex = GameScene.flagToIndex(keyMask)) == -1) {
			return;
		}
		switch (state) {
		case 8: // answering: the pressed lane is compared with the target lane
		{
			this.pickedColumn = optionIndex - 16;
			if (this.pickedColumn == this.targetColumn) {
				this.bonus++;
				this.pendingCount = 1;
			} else {
				this.pendingCount = 0;
			}
			this.setState(7);
			break;
		}
		default:
			break;
		}
	}
}
