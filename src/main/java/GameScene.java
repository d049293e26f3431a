/*
 * Runs one mini-game session on a J2ME canvas as a numbered state machine that the canvas drives
 * through three entry points: update each frame, paint for drawing and handleKey for input.
 * setState records the new state and runs that state's entry action, which loads sprites, builds
 * text pagers and sets soft keys. A session normally goes title (1), instructions (2), preview
 * (3), countdown (4) and play (5), then scoring (9), results (10) and report pages that depend on
 * mode. Timing is shared through elapsed, which grows by the frame time on every update, and
 * duration, which each timed state sets before calling resetTimer. Scores, records and daily
 * totals are written straight into fields of the BrainGameCanvas passed to the constructor.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class GameScene {
    /**
     * Selects branches in enterStart, enterCountdown, finalizeAndScoreByMode, enterResults and
     * handleKey; the code handles values 0 to 4, and 4 routes through the per-player
     * pass-and-record states 28 and 30.
     */
    public int mode;
    private Random random = new Random();
    public TextPager popup;
    private TextPager panel;
    /**
     * Counted value that is added to todayCorrect and multiplies all three parts of computeScore,
     * so a bonus of 0 gives a score of 0.
     */
    public int bonus = 0;
    public int pendingCount = 0;
    /**
     * Set by computeScore on entering state 9; tier, power and the stored best result are all
     * derived from it.
     */
    public int score;
    /**
     * Set only by computePower in mode 2, held within 20..80 so the byte cast in
     * finalizeAndScoreByMode keeps its value.
     */
    public int power;
    /**
     * Highlighted row, 0 or 1, of the two-option menu drawn in state 26; in handleKey, row 0 leads
     * to state 13 and row 1 to state 12.
     */
    public int selection;
    /**
     * Result of applyAchievement; while true, leaving the last report page goes to state 21
     * instead of state 12.
     */
    private boolean unlocked = false;
    /**
     * In state 3 this alternates between a 1200 ms phase (true) and a 600 ms phase (false), and
     * drawBlinkHint shows its text only during the true phase.
     */
    private boolean blink = true;
    /**
     * Divisor in every part of computeScore, so it must be nonzero before state 9 is entered.
     */
    public int scale;
    private int speed = 0;
    /**
     * Game ids listed in state 27; each id minus 300 is added to 22 to pick the text of its name.
     */
    private int[] itemIds;
    /**
     * A quarter of the width that is left after 15 px plus inset on each side; with screenWidth
     * 240 and inset 10 this is (240 - 50) >> 2 = 47. The result slide and the power layout both
     * use it.
     */
    private int padding;
    /**
     * Width of the first body frame, used as the margin inside every panel; it stays 0 until
     * computeLayout runs.
     */
    private int inset;
    private int pendingState;
    private boolean transitionReady;
    public BrainGameCanvas game = null;
    /**
     * Created lazily by whichever stats page is entered first and then reused by pages 11, 18, 19
     * and 20, so its data is loaded once per session.
     */
    public CalendarScreen overlay = null;
    /**
     * Answer-mark sprites: index 1 marks a right answer and index 0 any other. enterPreview loads
     * them, and setLayoutMode needs them for the mark position.
     */
    public SpriteFrame[] mainSprites = null;
    /**
     * Bar sprites: drawBar paints index 0 at the top, index 2 below it and index 1 as the clipped
     * fill; layoutBar takes the bar size from them.
     */
    private SpriteFrame[] frameSprites = null;
    /**
     * One sprite per countdown digit, indexed by digit minus one.
     */
    private SpriteFrame[] countdownSprites = null;
    /**
     * Index 0 is the title image; indexes 1 to 3 are overlays drawn over it when the matching
     * stats entries are positive.
     */
    private SpriteFrame[] titleSprites = null;
    /**
     * Result sprites indexed by tier 0 to 11; the height of index 0 sets the vertical layout of
     * the result page.
     */
    private SpriteFrame[] animSprites = null;
    private SpriteFrame[] fontSprites = null;
    /**
     * Byte data passed as the color argument to drawTopBanner and drawBorderedBox.
     */
    private byte[] backgroundData = null;
    /**
     * Top-left of the play area; setLayoutMode resets both coordinates to 3.
     */
    public int originX = 0;
    public int originY = 0;
    public int width;
    public int height;
    /**
     * Position of the answer mark, centred across the play width and 44 px above the bottom of the
     * play area.
     */
    public int markX = 0;
    public int markY = 0;
    public int state;
    /**
     * Nine coefficients for the current game. Entries 1 to 4 are the cubic terms of computePower,
     * 5 weights the recall part of computeScore, and 6 to 8 weight the daily bonuses and turn on
     * the title overlays.
     */
    public int[] stats;
    /**
     * animX is the whole-pixel slide position and animFrac the part not yet applied, in 1/64 px;
     * paint adds animFrac >> 6 to animX.
     */
    public int animX = 0;
    public int animY = 0;
    public int animFrac = 0;
    /**
     * Becomes true once canvas animation slot 3 stops ticking; from then on the tier sprite slides
     * instead of the animation being drawn.
     */
    public boolean animEnded = false;
    public boolean finished = false;
    public boolean triggered = false;
    /**
     * Score band 0 to 11 from getTier; it picks the result sprite, the result text and the face
     * animation.
     */
    public int tier = 0;
    public int barSpace = 0;
    public int barHeight = 0;
    public int barX = 0;
    public int barY = 0;
    /**
     * Set by drawProgress once progress reaches barHeight; resetTimer clears it.
     */
    public boolean complete = false;
    /**
     * Static, so every instance shares it. Modes 1 and 2 reserve room for the bar and draw it,
     * while modes 2 and 3 track progress against duration.
     */
    public static int layoutMode = 0;
    /**
     * Taken once from the canvas puzzle level at construction and passed to addScore in mode 3.
     */
    public int difficulty;
    /**
     * Length in ms of the current timed phase; drawProgress divides by it, and update compares
     * elapsed against it.
     */
    public long duration = 0L;
    /**
     * Milliseconds since the last resetTimer, increased by BrainGameCanvas.frameTime on every
     * update.
     */
    public int elapsed = 0;
    /**
     * Time allowance and time used, both in ms, read by computeScore; timeSpent is also added to
     * the day's total time.
     */
    public int timeLimit = 0;
    public int timeSpent = 0;
    /**
     * Countdown digit still to show, counted down from 3; when it reaches 0, play begins.
     */
    private int stepsLeft = 3;
    public String title = "";
    public String message = "";
    public String gameName;
    public String caption = "";
    public int nextState = 0;
    private long savedDuration = 0L;
    private long savedElapsed = 0L;
    /**
     * Set by paint in state 15, so the resume logic in update runs only after one paused frame has
     * been drawn.
     */
    public boolean resumePending = false;
    /**
     * Input mode copied into BrainGameCanvas.inputMode when play starts or resumes; scoring and
     * the stopped notice set it back to 0.
     */
    public byte keyMode = -1;
    /**
     * Flipped by toggleBlink while the title shows, so the stat overlays flash.
     */
    private boolean visible = true;

    /**
     * Loads the banner data and title sprites, then copies this game's row of nine stats out of
     * the table: row offset is (currentGameId - 300) * 9, so game 302 reads entries 18 to 26.
     * currentGameId must therefore be 300 or more. difficulty is captured here once and is not
     * re-read.
     */
    public GameScene(BrainGameCanvas canvas, byte mode) {
        this.game = canvas;
        this.difficulty = game.puzzleLevel;
        this.mode = mode;
        backgroundData = ResourceLoader.loadBytes(5136);
        titleSprites = ResourceLoader.loadSprites(6148);
        stats = new int[9];

        // nine stat coefficients per selectable game
        System.arraycopy(
            (int[]) game.loadSpriteSet(6145, 0, 0, 1),
            (BrainGameCanvas.currentGameId - 300) * 9,
            this.stats, 0, 9
        );
    }

	/**
	 * Must run before any state that lays out panels, because inset and padding stay 0 until then.
	 * Operator precedence gives screenWidth - ((inset + 15) << 1), shifted right by 2.
	 */
	public void computeLayout() { 
		width = game.screenWidth;
		height = game.screenHeight;
		this.inset = game.bodyFrames[0].width;
		this.padding = game.screenWidth - (this.inset + 15 << 1) >> 2;
	}

	/**
	 * Drops the session's heavy references. stats and overlay become null as well, so scoring, the
	 * title overlays and the stats pages must not run afterwards unless they are rebuilt.
	 */
	public void releaseResources() {
		mainSprites = null;
		this.frameSprites = null;
		
		countdownSprites = null;
		
		backgroundData = null;
		overlay = null;
		fontSprites = null;
		this.stats = null;
	}

	/**
	 * The bar is laid out first because layoutBar narrows width, and the mark is then centred in
	 * the narrowed area. Example: screenWidth 240 gives width 234; with a 20 px mark, markX = 3 +
	 * 117 - 10 = 110. The method needs mainSprites, and frameSprites in modes 1 and 2, plus a
	 * height that is already set.
	 */
	public void setLayoutMode(int layout) { 
		layoutMode = layout;
		originX = 3; originY = 3;
		width = game.screenWidth - 6;
		
		if (layoutMode == 1 || layoutMode == 2) {
			layoutBar();
		}
		
		markX = originX + (width >> 1) - (mainSprites[0].width >> 1);
		markY = originY + height - mainSprites[0].height - 44;
	}

	/**
	 * Each pass swaps every index with a randomly chosen one. nextInt() >>> 1 makes the value
	 * non-negative before the modulo, so swapIndex stays in range. An empty array skips the loop
	 * and avoids the modulo, a passes of 0 leaves the order unchanged, and any other type is
	 * ignored.
	 */
	public final void shuffle(Object values, int passes) {
		if (values instanceof int[]) {
			int length = ((int[]) values).length;
			for (int pass = 0; pass < passes; pass++) {
				for (int index = 0; index < length; index++) {
					int swapIndex = (random.nextInt() >>> 1) % length;
					int swap = ((int[]) values)[swapIndex];
					((int[]) values)[swapIndex] = ((int[]) values)[index];
					((int[]) values)[index] = swap;
				}
			}
			return;
		}
		if (values instanceof String[]) {
			int length = ((String[]) values).length;
			for (int pass = 0; pass < passes; pass++) {
				for (int index = 0; index < length; index++) {
					int swapIndex = (random.nextInt() >>> 1) % length;
					String swap = ((String[]) values)[swapIndex];
					((String[]) values)[swapIndex] = ((String[]) values)[index];
					((String[]) values)[index] = swap;
				}
			}
			return;
		}
	}

	/**
	 * Bits are tested from 256 upward and the first set bit wins. 256 to 131072 map to 16 to 25 in
	 * order, 262144 maps to 10 and 524288 to 3. For example, flags 768 (256|512) gives 16, and
	 * flags with none of these bits give -1.
	 */
	public static int flagToIndex(int flags) {
		return (flags & 256) != 0?16:((flags & 512) != 0?17:((flags & 1024) != 0?18:((flags & 2048) != 0?19:((flags & 4096) != 0?20:((flags & 8192) != 0?21:((flags & 16384) != 0?22:((flags & 32768) != 0?23:((flags & 65536) != 0?24:((flags & 131072) != 0?25:((flags & 262144) != 0?10:((flags & 524288) != 0?3:-1)))))))))));
	}

	/**
	 * Puts the bar at the right edge, centred vertically in the play area, and takes its space out
	 * of width so that play content and bar do not overlap. Example: a base sprite 12 px wide
	 * gives barSpace 15 and barX = screenWidth - 15.
	 */
	private void layoutBar() { 
		barX = game.screenWidth - (frameSprites[2].width + 3);
		barY = originY + (height >> 1) - (frameSprites[0].height >> 1);
		barSpace = frameSprites[2].width + 3;
		barHeight = frameSprites[1].height;
		width -= barSpace;
	}

	public final void drawAnswerMark(Graphics graphics, int x, int y, int right) {
		mainSprites[right == 1?1:0].paint(graphics, x, y, 0);
	}

	/**
	 * The caller's clip is saved and then restored, so drawing the bar leaves it unchanged. The
	 * fill shows barHeight - progress pixels starting at y + progress: with barHeight 100 and
	 * progress 30 the lowest 70 px show, progress 0 shows the whole fill, and progress above
	 * barHeight is cut back to an empty fill.
	 */
	private void drawBar(Graphics graphics, int x, int y, int progress) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		frameSprites[0].paint(graphics, x + (frameSprites[2].width - frameSprites[0].width >> 1), y, 0);
		frameSprites[2].paint(graphics, x, y + frameSprites[0].height, 0);
		if (progress > barHeight) {
			progress = barHeight;
		}

		// only the part of the fill below the progress line is shown
		graphics.setClip(x + (frameSprites[2].width - frameSprites[0].width >> 1), y + progress, frameSprites[1].width, barHeight - progress);
		frameSprites[1].paint(graphics, x + (frameSprites[2].width - frameSprites[1].width >> 1), y, 0);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Mode 1 always draws a full bar. Modes 2 and 3 scale elapsed to the bar: elapsed 1500 with
	 * barHeight 100 and duration 3000 gives 50. Mode 3 only sets complete and draws nothing.
	 */
	public final void drawProgress(Graphics graphics) {
		int progress = 0;
		switch (layoutMode) {
		case 1:
			drawBar(graphics, barX, barY, progress);
			return;
		case 2:
			graphics.setColor(16777215);
			if ((progress = (int) (elapsed * barHeight / duration)) >= barHeight) {
				complete = true;
			}

			drawBar(graphics, barX, barY, progress);
			return;
		case 3:
			if ((progress = (int) (elapsed * barHeight / duration)) >= barHeight) {
				complete = true;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The state is stored before the entry action runs, so an entry action that calls setState
	 * again, such as enterStart, leaves the later state in place. States without a case, such as
	 * 12 and 13, only record the number.
	 */
	public void setState(int newState) {
		state = newState;
		switch (state) {
			case 0:  enterStart();     return;
			case 1:  enterTitle();          return;
			case 2:  enterInstructions();         return;
			case 3:  enterPreview();     return;
			case 4:  enterCountdown();      return;
			case 5:  enterPlay();         return;
			case 9:  finalizeAndScoreByMode();        return;
			case 10: enterResults();    return;
			case 11: enterBrainPowerPage();
			return;
			
			case 18:enterCalendarPage();return;
			case 19:	enterWeeklyPage();	return;
				case 20:	enterSummaryPage();	return;
				case 21:enterUnlockNotice();	return;
				case 23:enterStoppedNotice();	return;
				case 24:enterDailySummary();	return;
				case 25:enterLobeReport();	return;
				case 26:enterNextGamePrompt();return;
				case 27:enterTodayList();return;
				case 28:enterPassPhone();return;
			case 30:
				enterScoreRecorded();
				return;
			default:return;
			}
		}
	

	/**
	 * The pager's height is 172 minus the title height minus 15. The 300 ms duration is the period
	 * toggleBlink uses to flash the stat overlays.
	 */
	private void enterTitle() {
		game.setFaceAnimation(3);

		showTextTop(title, game.uiSprites, 172 - this.titleSprites[0].height - 15 );

		game.setSoftKeys(1, game.multiplayerActive ? 2 : 0);
		duration = 300L;
		resetTimer();
	}

	/**
	 * Clears the canvas scene reference and button sprites, then branches by mode: modes 0 and 2
	 * go to the game list (27); mode 1 first drops the menu selection graphics; mode 3 goes
	 * straight to the title; mode 4 goes to 30 after the first player and 28 before it. Any other
	 * mode stays in state 0.
	 */
	private void enterStart() {
		game.stopSound(0);
		game.scene = null;
		game.releaseButtonSprites();

		switch (mode) {
		case 0:
		case 2:
			setState(27);
			return;

		case 1:
			game.selectionFrames = null;
			game.colorBytes = null;
			break;

		case 3:
			break;

		case 4:
			// Falls through to the default return, so mode 4 does not also reach setState(1).
			setState(game.currentPlayer > 0 ? 30 : 28);
		default:
			return;
		}
		setState(1);
	}

	/**
	 * HUD sprites are loaded only when absent, so returning here from the preview reuses any
	 * already loaded.
	 */
	private void enterInstructions() {

		game.loadBackdrop();
		
		if (game.hudSprites == null) {
			game.hudSprites = ResourceLoader.loadSprites(5125);
		}

		game.setFaceAnimation(3);

		popup = game.createPanel(message, game.bodyFrames, game.uiSprites, 172);

		game.setSoftKeys(1, 0);
	}

	/**
	 * Frees the backdrop and HUD before loading the answer-mark and bar sprites that the play
	 * layout needs. The 1200 ms duration starts the long phase of the preview blink.
	 */
	private void enterPreview() {
		game.releaseBackdrop();
		game.hudSprites = null;
		this.mainSprites = ResourceLoader.loadSprites(2067);
		this.frameSprites = ResourceLoader.loadSprites(2063);

		originY = 3;
		// Leaves a 6 px bottom margin above the soft keys; enterPlay later reduces it to 3.
		height = game.screenHeight - originY - game.softKeyHeight - 6;

		duration = 1200L;
		
		game.setSoftKeys(1, 0);
		
		resetTimer();
	}

	/**
	 * Frees the title graphics and computes the bar-less layout. Modes 0 and 1 mark the history
	 * bit for today's game count, and mode 2 always marks bit 3; both then write record 1.
	 */
	private void enterCountdown() {
		title = null;
		titleSprites = null;

		countdownSprites = ResourceLoader.loadSprites(2051);
		
		originY = 3;

		setLayoutMode(3);
		duration = 3000L;

		game.setSoftKeys(-1, 2);
		
		resetTimer();

		switch (mode) {
		case 0:
		case 1:
			game.setHistoryBit(game.getTodayCount());
			game.writeRecord(1, game.slotIndex);
			return;
		case 2:
			game.setHistoryBit(3);
			game.writeRecord(1, game.slotIndex);
			break;
		default:
			break;
		}
	}

	/**
	 * Frees the countdown digits and hands the game its key mode; soft keys show only the right
	 * key, which the play states in handleKey treat as a stop.
	 */
	private void enterPlay() {
		countdownSprites = null;

		originY = 3;
		height  = game.screenHeight - originY - game.softKeyHeight - 3;

		BrainGameCanvas.inputMode = keyMode;

		game.setSoftKeys(-1, 2);
	}

/**
 * Runs on entering state 9. Input is switched off first so no key reaches the game while scores
 * are written. Mode 4 only stores this player's score and hands control to canvas state 40, so it
 * writes no records.
 */
private void finalizeAndScoreByMode() {
	BrainGameCanvas.inputMode = 0;

	score = computeScore();

	if (mode == 4) {
		game.resultScores[game.currentPlayer] = score;
		
		game.setState((byte) 40);
		return;
	}

	// For the other modes the tier, the play count and record 0 are updated before the
	// mode-specific totals.
	tier = getTier();
	game.totalPlayed += 1;
	game.writeRecord(0, game.slotIndex);

	switch (mode) {
	case 0:
	case 1: {
		game.todayScore += score;
		game.todayCorrect += bonus;
		game.todayMillis    += timeSpent;

		// The best daily score is updated only when this is the third game of the day, so it
		// always holds a full three-game total.
		if (game.getTodayCount() == 3 && game.bestDailyScore < game.todayScore) {
			game.bestDailyScore = game.todayScore;
		}

		// day 90 collects nothing
		game.firstDailyScores[game.dayIndex] += (game.dayIndex == 90 ? 0 : getStatBonus(6));
		// Each daily bonus is stats[i] * (tier + 1); for example stats[7] = 3 with tier 6 adds 21.
		game.secondDailyScores[game.dayIndex] += (game.dayIndex == 90 ? 0 : getStatBonus(7));
		game.thirdDailyScores[game.dayIndex] += (game.dayIndex == 90 ? 0 : getStatBonus(8));

		if (game.getTodayCount() == 3) {
			unlocked = game.applyAchievement(mode, 0); 
		}

		game.setSoftKeys(1, -1);
		game.setFaceAnimation(0);

		game.markToday(3);
	} break;

	case 2: {
		computePower();
		// Day 90 stores 0 instead of the power value.
		game.dailyResults[game.dayIndex] = (game.dayIndex == 90 ? 0 : (byte) power);
		unlocked = game.applyAchievement(mode, power);

		game.setSoftKeys(1, -1);
		game.setFaceAnimation(0);
	} break;

	case 3: {
		// Loads the result sprites and starts canvas animation slot 3; update slides the tier
		// sprite once that animation stops.
		animSprites = ResourceLoader.loadSprites(3078);
		game.loadAnimation(3072);
		game.setAnimation(3, 3072, 0);

		game.setFaceAnimation(0);
		animX = game.screenWidth >> 1;

		unlocked = game.applyAchievement(mode, score);
		
		game.setSoftKeys(1, -1);
		
		// The top three tiers mark today with 2, 1 and 0 for tiers 9, 10 and 11 respectively.
		if (tier == 9) {
			game.markToday(2);
		} else if (tier == 10) {
			game.markToday(1);
		} else if (tier == 11) {
			game.markToday(0);
		}
		
		// getTier is recomputed from the same score, so it equals tier.
		game.addScore(BrainGameCanvas.currentGameId - 300, (byte) getTier(), difficulty);
		game.writeRecord(2, game.slotIndex);
	} break;

	default:
		break;
	}

	// best result is stored offset by 128 to fit a byte
	if (mode != 3) {
		// The stored byte holds best score minus 128, so a score of 150 is saved as 22. Scoring is
		// only recorded while dayIndex is below 90. Record 2 is written whether or not the best
		// result changed, and mode 3 has already written it after addScore.
		if (score > game.gameRecords[BrainGameCanvas.currentGameId - 300] + 128 && game.dayIndex < 90) {
			game.gameRecords[BrainGameCanvas.currentGameId - 300] = (byte) (score - 128);
		}
		game.writeRecord(2, game.slotIndex);
	}
}

	/**
	 * Clears the canvas caches before building the notice that follows text 357 with the canvas
	 * unlock text.
	 */
	private void enterUnlockNotice() {
		game.clearCaches();
		game.setFaceAnimation(0);

		popup = game.createPanel(game.getText(357) + "\n\n" + game.unlockText,
				game.bodyFrames, game.uiSprites, 172);
	}
	
	/**
	 * Loads the highlight frames and colors that drawOptions uses for the selected row. The
	 * pager's origin here is provisional, because drawOptions moves it on every paint.
	 */
	private void enterNextGamePrompt() {

		game.loadFonts();
		game.selectionFrames = ResourceLoader.loadSprites(5126);
		game.colorBytes = BrainGameCanvas.makeColors(16754094, 11104117);

		popup = new TextPager(game, game.uiSprites, game.getText(420), 15 + inset, 15 + inset,
				game.screenWidth - 30 - (inset << 1), 172 - (inset << 1), 17);
	}
	
	/**
	 * Only modes 0 and 2 reach this state, from enterStart and from the title keys, so itemIds is
	 * always set. The text block holds one line per item plus two caption lines and is centred in
	 * 157 - inset: with fontHeight 12, three items and inset 10, that is 60 px and top = 25 + (147
	 * - 60 >> 1) = 68.
	 */
	private void enterTodayList() {
		switch (mode) {
			case 0:
				itemIds = game.selectedIds;
				caption = game.getText(428);
				break;
			case 2:
				itemIds = new int[1];
				itemIds[0] = BrainGameCanvas.currentGameId;
				caption = game.getText(430);
				break;
			default:
				break;
		}
		
		game.setFont(game.uiSprites);
		int bodyH = game.fontHeight() * itemIds.length + (game.fontHeight() << 1);
		int top = 15 + inset + (157 - inset - bodyH >> 1);
		popup = new TextPager(game, game.uiSprites, caption, 15 + inset, top,
		        game.screenWidth - 30 - (inset << 1), 172 - (inset << 1), 17);
		// anchor the caption by its last line
		popup.originY -= (popup.visibleLines - 1) * popup.lineHeight;
		// paint for state 27 recomputes the same startY to place the item names, so both formulas
		// must change together.
		game.setSoftKeys(1, 0);
		game.setFaceAnimation(0);
	}
	
	/**
	 * Builds the hand-over notice naming the current player; the soft keys are hidden, and any
	 * input in state 28 returns to the title.
	 */
	private void enterPassPhone() {
		game.setFaceAnimation(0);
		popup = game.createPanel(game.getText(445)
			    + "\n\n" + game.resultNames[game.currentPlayer] + ".\n\n" + game.getText(446),
			    game.bodyFrames, game.uiSprites, 172);

		game.loadBackdrop();
		game.hudSprites = ResourceLoader.loadSprites(5125);
		
		game.setSoftKeys(-1, -1);
	}
	
	/**
	 * Confirms the player's score was kept; in state 30 any input moves on to the next player or
	 * to canvas state 41.
	 */
	private void enterScoreRecorded() {
		game.setFaceAnimation(0);
		popup = game.createPanel(
			    game.getText(447)
			    + "\n\n" + game.getText(446),
			    game.bodyFrames, game.uiSprites, 172);

		game.loadBackdrop();
		game.hudSprites = ResourceLoader.loadSprites(5125);
		
		game.setSoftKeys(-1, -1);
	}

	/**
	 * The message depends on mode; mode 4 has no text of its own and shows an empty panel. Input
	 * is switched off so the game stops reading keys while this notice is up.
	 */
	private void enterStoppedNotice() {
		String raw = ""; 
		switch (mode) {
		case 0: 
		case 1: 
			raw = game.getText(349); break;
		case 2: 
			raw = game.getText(421); break;
		case 3: 
			raw = game.getText(449); break;
		default:
			break;
		}

		game.loadBackdrop();
		game.hudSprites = ResourceLoader.loadSprites(5125);
		
		popup = game.createPanel(raw, game.bodyFrames, game.uiSprites, 172);

		game.setFaceAnimation(5);

		BrainGameCanvas.inputMode = 0;

		game.setSoftKeys(1, -1);
	}
	
	/**
	 * Day totals come from the canvas; todayMillis is shown in whole seconds through integer
	 * division.
	 */
	private void enterDailySummary() {
		String hint = game.getText(358) + "\n" + "\n" + 
		game.getText(359) + game.todayCorrect + "\n" +
		game.getText(360) + game.todayMillis/1000 + "\n" + 
		game.getText(361) + game.todayScore + "\n" +
		"\n" + game.getText(362) + game.bestDailyScore;
		
		popup = game.createPanel(hint, game.bodyFrames, game.uiSprites, 172);

		game.setSoftKeys(1, -1);
	}
	
	/**
	 * The three age values are fetched for stats 6, 8 and 7 in that order, matching texts 350, 351
	 * and 352.
	 */
	private void enterLobeReport() {
		String out = getRankMessage()
				+ "\n" + "\n" + game.getText(350)
				+ (game.getAgeDelta(6, game.dayIndex)) + "\n" + game.getText(351)
				+ (game.getAgeDelta(8, game.dayIndex)) + "\n" + game.getText(352) + (game.getAgeDelta(7, game.dayIndex));

		popup = game.createPanel(out, game.bodyFrames, game.uiSprites, 172);

		game.setSoftKeys(1, 0);
	}

	/**
	 * Score bands: below 270 gives text 355, 270 to 419 gives 354, and 420 or more gives 353.
	 */
	private String getRankMessage() {
		if (game.todayScore < 270) return game.getText(355);
		
		if (game.todayScore >= 420) return game.getText(353);
		
		return game.getText(354);
		
	}
	
	/**
	 * Every mode reloads the backdrop and HUD sprites. Modes 0 and 1 list bonus, whole seconds and
	 * score. Mode 2 builds an advice pager below two header lines and a header pager narrowed by
	 * the width of the power digits, measured in the canvas digit font. Mode 3 lays out the
	 * sliding result.
	 */
	private void enterResults() {
		game.loadBackdrop();
		game.hudSprites = ResourceLoader.loadSprites(5125);

		switch (mode) {
		case 0: 
		case 1: 
		{
			String out = gameName
					+ "\n" + "\n" + game.getText(318) + bonus
					+ "\n" + game.getText(319) + timeSpent / 1000
					+ "\n" + game.getText(433) + score;

			popup = game.createPanel(out, game.bodyFrames, game.uiSprites, 172);

			break;
		}
		case 2:
		{
			game.setFont(game.uiSprites);
			panel = new TextPager(game, game.uiSprites, getAdviceText(), inset + 15, 15 + inset + (game.fontHeight() << 1),
					game.screenWidth - 30 - (inset << 1),
					172 - (inset << 1) - (game.fontHeight() << 1), 3);
			
			game.setFont(game.fontSprites);
			int w = game.stringWidth("" + power); 
			
			game.setFont(game.uiSprites);

			popup = new TextPager(game, game.uiSprites, game.getText(334), inset + 15, 15 + game.fontHeight(),
					game.screenWidth - 30 - (inset << 1) - w,
					172 - (inset << 1) - (game.fontHeight() << 1), 17);
			break;
		}
		// speed = padding * 4096 * frameTime / 32000, so travelling padding * 64 units takes 500 /
		// frameTime frames, about 500 ms at any frame time. Example: padding 47 and frameTime 100
		// give 601 per frame, and 47 * 64 = 3008 units are covered in 5 frames.
		case 3:
			if (fontSprites == null) {
				fontSprites = ResourceLoader.loadSprites(9217, ResourceLoader.loadBytes(4113));
			}

			// slide speed in 1/64 pixel steps per frame
			speed = (padding << 6 << 6) / (32000 / BrainGameCanvas.frameTime);

			showTextAt(game.getText(tierTextId(tier)), game.uiSprites, 172);
			break;
		default:
			break;
		}
		
		game.setSoftKeys(1, -1);
	}
	
	/**
	 * The same score bands pick the advice text and, as a side effect, the face: up to 89, 90 to
	 * 139, and 140 or more.
	 */
	private String getAdviceText() {
		if (score <= 89) {
			game.setFaceAnimation(5);
			return game.getText(425);
		}
		if (score <= 139) {
			game.setFaceAnimation(0);
			return game.getText(426);
		}
		game.setFaceAnimation(1);
		return game.getText(427);
	}

	/**
	 * The overlay is built, laid out and prepared for page 1503 only when none exists yet; a later
	 * visit reuses it as it is.
	 */
	private void enterBrainPowerPage() {
		if (this.overlay == null) {
			this.overlay = new CalendarScreen(game);
			this.overlay.loadData();
			this.overlay.layout(game.bodyFrames, 15, 15, game.screenWidth - 30, game.screenHeight - 30);
			this.overlay.prepare(1503);
		}
		game.setSoftKeys(1, 0);
	}
	
	/**
	 * Layout happens only when the overlay is created here, while page 1502 is prepared on every
	 * entry.
	 */
	private void enterCalendarPage() {
		if (this.overlay == null) {
			this.overlay = new CalendarScreen(game);
			this.overlay.loadData();
			this.overlay.layout(game.bodyFrames , 15, 15, game.screenWidth - 30,
					game.screenHeight - game.softKeyHeight - 30
			);
		}
		this.overlay.prepare(1502);

		game.setSoftKeys(1, 0);
	}
	
	/**
	 * Prepares page 1501 on every entry, creating and loading the overlay first if no page has
	 * done so.
	 */
	private void enterWeeklyPage() {
		if (this.overlay == null) {
			this.overlay = new CalendarScreen(game);
			this.overlay.loadData();
		}
		this.overlay.prepare(1501);

		game.setSoftKeys(1, 0);
	}
	
	private void enterSummaryPage() {
		if (this.overlay == null) {
			this.overlay = new CalendarScreen(game);
			this.overlay.loadData();
		}
		this.overlay.prepare(1500);

		game.setSoftKeys(1, 0);
	}
	
	/**
	 * Maps tier 0 to 11 to text ids 322 to 333 (322 + tier); any other value gives -1.
	 */
	private static int tierTextId(int tier) {
		switch (tier) {
		case 0:  return 322;
		case 1:  return 323;
		case 2:  return 324;
		case 3:  return 325;
		case 4:  return 326;
		case 5:  return 327;
		case 6:  return 328;
		case 7:  return 329;
		case 8:  return 330;
		case 9:  return 331;
		case 10: return 332;
		case 11: return 333;
		default: return -1;
		}
	}

	/**
	 * Time is advanced before the switch, so every check sees this frame's elapsed time. States 1,
	 * 2, 10 and 23 keep canvas animation slot 4 ticking.
	 */
	public void update() {
		accumulateTime();

		switch (state) {
		case 1:
			toggleBlink();
			game.tick(4, BrainGameCanvas.frameTime);
			return;

		case 2:
			game.tick(4, BrainGameCanvas.frameTime);
			return;

		case 3:
			// Restarts the timer on every phase change, so the two preview phases alternate
			// indefinitely until a key leaves the state.
			if (elapsed > duration) {
				blink = !blink;
				if (blink) duration = 1200L; else duration = 600L;
				resetTimer();
				return;
			}
			break;

		// Trace with duration 3000: for stepsLeft 3 the test is elapsed >= 1000, for 2 it is
		// elapsed >= 2000, and for 1 it is elapsed >= 3000, after which play begins. The && stops
		// the decrement from running before its time is reached.
		case 4:
			// counts 3, 2, 1 one step per third of the duration
			if (elapsed - 3000 >= (1 - stepsLeft) * duration / 3L && --stepsLeft == 0) {
				setState(5);
				return;
			}
			break;

		// Scoring is entered through setState(9), and results follow on the next frame.
		case 9:
			setState(10);
			return;

		case 10:
			game.tick(4, BrainGameCanvas.frameTime);

			if (mode == 3) {
				animEnded = !game.tick(3, BrainGameCanvas.frameTime);
				// The slide starts only after the animation ends. When the sprite reaches screen
				// centre plus padding it snaps there, the face is set for the tier, a sound plays,
				// and finished stops any further movement.
				if (animEnded && !finished) {
					animFrac += speed;

					if (!triggered &&
						animX + (animFrac >> 6) >= (game.screenWidth >> 1) + padding) {

						animX  = (game.screenWidth >> 1) + padding;
						animFrac = 0;

						triggered = applyTierEffect(tier);

						game.playTrack(0, 5);

						finished = true;
					}
				}
			}
			return;

		case 13:
			game.setState((byte) 13);
			return;
			
		// Runs after paint has shown one paused frame. When nextState is 7, the saved duration (if
		// positive) and elapsed time are restored. Resuming to 3 turns input off; any other target
		// gets the stop soft key and the game key mode back.
		case 15:
			if (resumePending) {
				if (this.nextState == 7) {
					if (savedDuration > 0L) {
						duration = savedDuration;
					}
					elapsed = (int) savedElapsed;
				}
				if (this.nextState == 3) {
					game.setSoftKeys(1, 2);
					BrainGameCanvas.inputMode = 0;
				} else {
					game.setSoftKeys(-1, 2);		
					BrainGameCanvas.inputMode = keyMode;
				}
				if (this.state != this.nextState) {
					this.state = this.nextState;
				}
				resumePending = false;
				return;
			}
			break;

		// When transitionReady is set, the state changes without an entry action; otherwise the
		// pending state's entry action runs through setState.
		case 16:
			if (transitionReady) {
				state = pendingState;
				return;
			}
			setState(pendingState);	
			break;

		case 23:
			game.tick(4, BrainGameCanvas.frameTime);
			return;

		default:
			break;
		}
	}

	public final void clearScreen(Graphics graphics) {
		fillScreen(graphics, true);
	}

	/**
	 * Fills in white; the whole-screen case uses a fixed 240 by 300 rectangle rather than the
	 * canvas size.
	 */
	public final void fillScreen(Graphics graphics, boolean whole) {
		graphics.setColor(16777215);
		if (whole) {
			graphics.fillRect(0, 0, 240, 300);
			return;
		}
		graphics.fillRect(originX, originY, width, height);
	}

	/**
	 * Draws only the current state. States that have no case, such as 5, draw nothing here.
	 */
	public void paint(Graphics graphics) {

		switch (state) {
		case 1:
			game.drawBackdrop(graphics);
			game.drawTopBanner(graphics, game.bodyFrames, game.buttonFrames[0], this.backgroundData, 2);
			
			drawTitle(graphics);				
			this.popup.paintTyping(graphics, 5);
			return;
			
		case 2:
		case 21:
		case 23:
		case 24:
		case 25:
			game.drawBackdrop(graphics);
			game.drawTopBanner(graphics, game.bodyFrames, game.buttonFrames[0], this.backgroundData, 2);			
			this.popup.paintTyping(graphics, 5);
			return;
	
		case 3:
			clearScreen(graphics);
			return;
			
		case 4:
			clearScreen(graphics);
			drawCountdownDigit(graphics, stepsLeft);
			return;
			
		case 8:
			clearScreen(graphics);
			drawProgress(graphics);
			return;

		case 10:
			game.drawBackdrop(graphics);
			game.drawTopBanner(graphics, game.bodyFrames, game.buttonFrames[0], this.backgroundData, 2);
			switch (mode) {
			case 0:
			case 1:
				popup.paintTyping(graphics, 5);
				return;
			case 2: {
				game.setFont(game.uiSprites);
				int lineHeight = game.fontHeight();
				int maxWidth = 0;
				int linesHeight = 0;
				for (int line = 0; line < popup.lines.length - 1; line++) {
					linesHeight += lineHeight;
				}
				for (int line = 0; line < popup.lines.length; line++) {
					int lineWidth;
					if ((lineWidth = game.stringWidth(popup.lines[line])) > maxWidth) {
						maxWidth = lineWidth;
					}
				}
				// linesHeight is (lines - 1) * lineHeight and lineOffset divides that among all
				// lines. The widest line plus the value is centred across padding * 4, and anchor
				// 24 (RIGHT|TOP) right-aligns the value at the end of that block. Example: padding
				// 47, widest 120 and value 30 give x = 15 + inset + 19 + 150.
				game.setFont(game.fontSprites);
				int valueWidth = maxWidth + game.stringWidth(" " + power);
				int lineOffset = linesHeight / popup.lines.length;
				// the value sits right after the widest line
				game.drawText(graphics, "" + power,
						15 + inset + ((padding << 2) - valueWidth >> 1) + valueWidth,
						15 + inset + ((lineHeight << 1) - game.fontHeight() >> 1) + lineOffset, 24);
				popup.paint(graphics);
				panel.paintTyping(graphics, 5);
				break;
			}
			case 3:
				// Until the animation ends, the canvas animation is drawn. After that the tier
				// sprite is drawn at its slide position, and once it has stopped, the caption and
				// score are centred at screen centre minus padding, mirroring the sprite's end
				// point.
				if (animEnded) {
					animSprites[tier].paint(graphics, animX + (animFrac >> 6), animY, 0);
					if (finished) {
						game.setFont(fontSprites);
						int scoreHeight = game.fontHeight();
						game.setFont(game.uiSprites);
						int textHeight = game.fontHeight();
						// Centres caption, half a line of gap and score within the sprite's
						// height, starting below the banner margin.
						int top = 15 + game.bodyFrames[2].width + (animSprites[0].height - (scoreHeight + textHeight + (textHeight >> 1)) >> 1);
						game.drawText(graphics, game.getText(356), (game.screenWidth >> 1) - padding, top, 17);
						int scoreY = top + (textHeight + (textHeight >> 1));
						game.setFont(fontSprites);
						game.drawText(graphics, "" + score, (game.screenWidth >> 1) - padding, scoreY, 17);
						panel.paintTyping(graphics, 5);
						return;
					}
					return;
				}
				game.drawAnimation(graphics, animSprites, 3, animX, animY, 0);
				return;
			default:
				break;
			}
			return;

		case 11:
			drawStatsPage(graphics, 1503);
			return;

		case 13:
		case 26:
			game.drawBackdrop(graphics);
			game.drawTopBanner(graphics, game.bodyFrames, game.buttonFrames[0], this.backgroundData, 2);
			drawOptions(graphics);
			return;

		case 15:
			clearScreen(graphics);
			if (layoutMode != 3) drawProgress(graphics);
			// Setting this during paint means update in state 15 resumes only after this frame has
			// been drawn.
			resumePending = true;
			return;

		case 16: 
			game.drawMessageList(graphics, game.noticeLines, false);
			break;

		case 18:
			drawStatsPage(graphics, 1502);
			return;
		case 19:
			drawStatsPage(graphics, 1501);
			return;
		case 20:
			drawStatsPage(graphics, 1500);
			return;

		case 27: {
			game.drawBackdrop(graphics);
			game.drawTopBanner(graphics, game.bodyFrames, game.buttonFrames[0], this.backgroundData, 2);
			
			game.setFont(game.uiSprites);
						
			int textHeight = game.fontHeight() * itemIds.length + (game.fontHeight() << 1);
			int startY     = 15 + inset + (157 - inset - textHeight >> 1);
			
			this.popup.paint(graphics);

			int curY = startY + (game.fontHeight() << 1);
			
			// In mode 0, items below the count of history bit 1 are drawn in the alternate font,
			// which marks games already played today.
			for (int i = 0; i < itemIds.length; i++) {
				if (i < game.countHistoryBits(1) && mode == 0) {
					game.setFont(game.uiSpritesAlt);
				} else {
					game.setFont(game.uiSprites);
				}
				game.drawText(graphics, game.getText(22 + (itemIds[i] - 300)), game.screenWidth >> 1, curY, 17);
				curY += game.fontHeight();
			}
			return;
		}

		case 28:
			game.drawBackdrop(graphics);
			game.drawTopBanner(graphics, game.bodyFrames, game.buttonFrames[0], this.backgroundData, 2);
			popup.paint(graphics);
			return;
		case 30:
			game.drawBackdrop(graphics);
			game.drawTopBanner(graphics, game.bodyFrames, game.buttonFrames[0], this.backgroundData, 2);
			popup.paint(graphics);
			return;
		default:
			break;
		}
	}

	/**
	 * The box is 6 px narrower than the screen and as tall as the pager content plus half a line.
	 */
	public final void drawFramed(Graphics graphics, SpriteFrame[] frames, byte[] colors) {
		BrainGameCanvas.drawBorderedBox(graphics, frames, colors, 3, this.originX, this.originY, game.screenWidth - 6,
				popup.getContentHeight() + (this.popup.lineHeight >> 1));
		this.popup.paint(graphics);
	}

	/**
	 * The pager starts 6 px inside the play origin, a quarter line down, and may extend to the
	 * full screen height.
	 */
	public final void showText(String text, SpriteFrame[] font) {
		game.setFont(font);
		popup = new TextPager(game, font, text, originX + 6,
				originY + (game.fontHeight() >> 2), game.screenWidth - 6 - 12, game.screenHeight,
				17);
	}

	/**
	 * Centres the pager text, a blank line, the two options and a quarter-line gap in the 172 px
	 * panel below the 15 px margin, and overwrites the pager's originY on every paint. Option 0
	 * shows text 7 and option 1 text 6; the selected row gets a 194 px highlight box in font A,
	 * the other row font B.
	 */
	private void drawOptions(Graphics graphics) {

		game.setFont(game.buttonSpritesA);
		int gap = game.fontHeight() >> 2;
		int top = 15 + (172 - (this.popup.getContentHeight() + game.fontHeight() * 3 + gap) >> 1);
		int[] labels = new int[]{7, 6};
		this.popup.originY = top;
		this.popup.paint(graphics);
		int y = top + (this.popup.getContentHeight() + game.fontHeight());
		for (int option = 0; option < 2; option++) {
			if (this.selection == option) {
				game.setFont(game.buttonSpritesA);
				BrainGameCanvas.drawBorderedBox(graphics, game.selectionFrames, game.colorBytes, 1,
						game.screenWidth - 194 >> 1,
						y - (game.fontHeight() >> 4) + 1, 194,
						game.fontHeight() + (game.fontHeight() >> 2) + 1);
			} else {
				game.setFont(game.buttonSpritesB);
			}

			game.drawText(graphics, game.getText(labels[option]), game.screenWidth >> 1, y, 17);
			y += 6 + game.fontHeight();
		}

	}

	/**
	 * Drawn just above the soft keys, centred, only during the long phase of the preview blink.
	 */
	public final void drawBlinkHint(Graphics graphics) {

		if (this.blink) {
			game.setFont(game.uiSprites);
			game.drawText(graphics, game.getText(424), game.screenWidth >> 1, game.screenHeight - game.softKeyHeight, 17);
		}

	}

	/**
	 * Frames the page 15 px in from the screen edges and above the soft keys, then lets the
	 * overlay draw the chosen page inside.
	 */
	private void drawStatsPage(Graphics graphics, int page) {
		game.drawBackdrop(graphics);

		BrainGameCanvas.drawBorderedBox(graphics, game.bodyFrames, this.backgroundData,
				2,
				15, 15,
				game.screenWidth - 30,
				game.screenHeight - game.softKeyHeight - 30
				);
		overlay.drawPage(graphics, page);
	}


	/**
	 * step is 1 to 3 while state 4 paints, since reaching 0 switches to play first, so the index
	 * stays within 0 to 2.
	 */
	private void drawCountdownDigit(Graphics graphics, int step) {

			this.countdownSprites[step - 1].paint(graphics, game.screenWidth >> 1, game.screenHeight >> 1, 0);
		}

	private void accumulateTime() {
		elapsed += BrainGameCanvas.frameTime;
		}


	/**
	 * Clearing complete here makes the bar progress start again along with the timer.
	 */
	public final void resetTimer() {
			this.complete = false;
			this.elapsed = 0;

		}

	/**
	 * keyCode is a bit mask. In most states bits in 0x2050 move forward and bits in 0x1000a0 move
	 * back, and open pagers scroll first so they see every key. In the title both masks are
	 * tested, and 0x1000a0 leaves to the list (modes 0 and 2), canvas state 44 (mode 4) or state
	 * 12.
	 */
	public void handleKey(int keyCode) {
		switch (state) {
			case 1:	
				if (popup != null) {
					popup.scroll(keyCode);
				}			
				if ((keyCode & 0x2050) != 0) {
					setState(2);
				}
				
				if ((keyCode & 0x1000a0) != 0) {
					switch (mode)
					{
						case 0:
						case 2:
							setState(27);
							return;
						case 4:
							game.setState((byte) 44);
							return;
						default:
							setState(12);
							return;
					}
				}
				break;

			case 2:
				if (popup != null) {
					popup.scroll(keyCode);
				}
				if ((keyCode & 0x2050) != 0) {
					setState(3);
					return;
				}	
				if ((keyCode & 0x1000a0) != 0) {
					setState(1);
					return;
				}	
				break;

			case 3:
				if ((keyCode & 0x2050) != 0) {
					setState(4);
					return;
				}	
				if ((keyCode & 0x1000a0) != 0) {
					setState(2);
					return;
				}	
				break;

			// During the countdown and play, 0x1000a0 bits end the game: with multiplayer active
			// it goes to scoring (9), otherwise to the stopped notice (23).
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 17:
			case 22:
				if ((keyCode & 0x1000a0) != 0) {
					setState(game.multiplayerActive ? 9 : 23);
					return;
				}
				break;

			case 10:
				if (panel != null) {
					panel.scroll(keyCode);
				}				
				if ((keyCode & 0x2050) != 0) {
					switch (mode) {
					case 0:
					case 1:
						if (game.getTodayCount() >= 3) {
							setState(24);
							return;
						}
						setState(26);
						return;
					case 2:
						setState(11);
						return;
					// In mode 3, keys do nothing until the result animation has ended.
					case 3:
						if (animEnded) {
							if (unlocked) {
								setState(21); 
								return;
							}
							setState(12); 
						}
						return;
					default:
						return;
					}
				}
				break;

			case 11:
				if (this.overlay != null) {
					this.overlay.handleKey(keyCode, 1503);
				}
				if ((keyCode & 0x1000a0) != 0) {
					setState(10);
				}
				if ((keyCode & 0x2050) != 0) {
					if (unlocked) {
						setState(21); 
						return;
					}
					setState(12); 
					return;
				}
				break;

			case 12:
				game.clearCaches();
				return;
				
			case 18:
				if (this.overlay != null) {
					this.overlay.handleKey(keyCode, 1502);
				}
				if ((keyCode & 0x1000a0) != 0) {
					setState(25);
				}
				if ((keyCode & 0x2050) != 0) {
					setState(19);
					return;
				}
				break;

			case 19:
				if (this.overlay != null) {
					this.overlay.handleKey(keyCode, 1501);
				}
				if ((keyCode & 0x1000a0) != 0) {
					setState(18);
				}
				if ((keyCode & 0x2050) != 0) {
					setState(20);
					return;
				}
				break;

			case 20:
				if (this.overlay != null) {
					this.overlay.handleKey(keyCode, 1500);
				}
				if ((keyCode & 0x1000a0) != 0) {
					setState(19);
				}
				if ((keyCode & 0x2050) != 0) {
					if (unlocked) {
						setState(21); 
						return;
					}
					setState(12); 
					return;
				}
				break;

			case 21:
				if (popup != null) {
					popup.scroll(keyCode);
				}
				if ((keyCode & 0x1000a0) != 0) {
					switch (mode) {
					case 0:
					case 1:
						setState(20);
						break;
					case 2:
						setState(11);
						break;
					case 3:
						setState(10);
						break;
					default:
						break;
					}
				}
				if ((keyCode & 0x2050) != 0) {
					setState(12);
					return;
				}
				break;

			case 23:
				if ((keyCode & 0x2050) != 0) {
					setState(12);
					return;
				}
				break;

			case 24:
				if (popup != null) {
					popup.scroll(keyCode);
				}
				if ((keyCode & 0x2050) != 0) {
					setState(25);
					return;
				}
				break;

			case 25:
				if (popup != null) {
					popup.scroll(keyCode);
				}
				if ((keyCode & 0x1000a0) != 0) {
					setState(24);
				}
				if ((keyCode & 0x2050) != 0) {
					setState(18);
					return;
				}
				break;
				
			// Bits in 0x401 move the selection toward row 0 and bits in 0x10002 toward row 1,
			// never beyond the two rows; a move returns before the forward keys are tested.
			case 26:
				if ((keyCode & 0x401) != 0) {
					if (this.selection > 0) {
						this.selection--;
						return;
					}
					break;
				}
				if ((keyCode & 0x10002) != 0) {
					if (this.selection < 1) {
						this.selection++;
						return;
					}
					break;
				}
				if ((keyCode & 0x2050) != 0) {
					if (this.selection == 0) {
						setState(13);
						return;
					}
					setState(12);
					return;
				}
				break;

			case 27:
				if (popup != null) {
					popup.scroll(keyCode);
				}
				if ((keyCode & 0x2050) != 0) {
					setState(1);
				}
				if ((keyCode & 0x1000a0) != 0) {
					setState(12);
					return;
				}
				break;
				
			case 28:
				if (game.hasInput()) {
					setState(1);
					return;
				}
				break;

			// After a score is recorded, the next player gets the hand-over notice; once
			// currentPlayer reaches playerCount, canvas state 41 takes over.
			case 30:
				if (game.hasInput()) {
					if (game.currentPlayer < game.playerCount) {
						setState(28);
						return;
					}
					game.setState((byte) 41);
				}
				break;

			default:
				break;
		}
	}


	/**
	 * Cubic in score with coefficients stats[1] to stats[4], scaled by one million. Example:
	 * coefficients 0, 0, 400000, 0 and score 100 give 40,000,000 / 1,000,000 = 40, which lies
	 * within the 20 to 80 range.
	 */
	private void computePower() {

		this.power = stats[1] * score * score * score
				 + stats[2] * score * score
				 + stats[3] * score
				 + stats[4];
				
		// Divide by 1,000,000
		this.power =  (power / 1000000);

		// Clamp to range [20..80]
		if (power < 20) this.power = 20;
		else if (power > 80) this.power = 80;
	}

	
	/**
	 * Bands are inclusive upper bounds: a score of 100 gives tier 4, 150 gives 10, and 155 or more
	 * gives 11.
	 */
	private int getTier() {
		int s = this.score;
		if (s <= 49)  return 0;
		if (s <= 64)  return 1;
		if (s <= 79)  return 2;
		if (s <= 89)  return 3;
		if (s <= 104) return 4;
		if (s <= 119) return 5;
		if (s <= 129) return 6;
		if (s <= 139) return 7;
		if (s <= 144) return 8;
		if (s <= 149) return 9;
		if (s <= 154) return 10;
		return 11;
	}
	
	/**
	 * Picks the face for the tier's band. It always returns true, which sets triggered after the
	 * slide's first arrival.
	 */
	private boolean applyTierEffect(int tier) {
        switch (tier) {
            case 0:case 1:case 2: game.setFaceAnimation(5); break;
            case 3:           game.setFaceAnimation(4); break;
            case 4:case 5:        game.setFaceAnimation(0); break;
            case 6:case 7:case 8: game.setFaceAnimation(1); break;
            case 9:case 10:case 11: game.setFaceAnimation(2); break;
            default: break;
        }
        return true;
	}
	
	// ---------------------------------------------------------------------
	// Utility methods
	// ---------------------------------------------------------------------

	/**
	 * Play a tone or choice sound.
	 */
	public final void playAnswerSound(int right) {
		// A right answer (1) plays track 3; any other value plays track 4.
		game.playTrack(0, right == 1 ? 3 : 4);
	}

	/**
	 * Weighted stat bonus calculator.
	 */
	public final int getStatBonus(int index) {
		// Uses the tier of the current score; for example stats[6] = 2 and a score of 100 (tier 4)
		// give 10.
		return this.stats[index] * (this.getTier() + 1);
	}

	/**
	 * Example: bonus 8, scale 10, timeLimit 60000, timeSpent 30000, stats[5] 20. The error part is
	 * (8000/10 + 9)/10 = 80, the time part is (66*300*8*10/600/10 + 9)/10 = (264 + 9)/10 = 27, and
	 * the recall part is (160 + 9)/10 = 16, for 123 in total. Overtime clamps timeLeft to 0, and
	 * timeLimit must be at least 100 so its divisor is nonzero.
	 */
	private int computeScore() {
		int timeLeft = timeLimit - timeSpent;
		if (timeLeft < 0) timeLeft = 0;

		// each part is rounded up to the next whole point
		int errorFactor = (100 * this.bonus * 10 / this.scale + 9) / 10;
		int timeFactor  = (66 * (timeLeft / 100) * this.bonus * 10 / (this.timeLimit / 100) / this.scale + 9) / 10;
		int recallFactor = (this.stats[5] * this.bonus * 10 / this.scale + 9) / 10;

		return errorFactor + timeFactor + recallFactor;
	}
	/**
	 * Places the result text below the animation sprite.
	 */
	private void showTextAt(String text, SpriteFrame[] font, int bottomY) {
		// Text starts one margin below the result sprite and runs down to bottomY; animY is the
		// sprite's vertical middle within the top margin.
		int margin = this.inset;
		int top = 15 + margin;
		animY = top + (animSprites[0].height >> 1);

		int textTop = top + (animSprites[0].height + margin);
		panel = new TextPager(game, font, text, 15 + margin, textTop,
				game.screenWidth - 30 - (margin << 1), bottomY - textTop, 3);
	}
	
	/**
	 * Places the text below the title sprite.
	 */
	private void showTextTop(String text, SpriteFrame[] font, int bottomY) {
		// The pager starts below the title sprite and two margins, and its height is bottomY minus
		// two margins.
		int margin = this.inset;

		game.setFont(font);
		
		popup = new TextPager(game, font, text, 15 + margin,
				15 + titleSprites[0].height + (margin << 1),
				game.screenWidth - 30 - (margin << 1), bottomY - (margin << 1), 3);
	}
	
	/**
	 * The offset equals inset, since both come from the first body frame's width; the overlays are
	 * then drawn at the same spot.
	 */
	private void drawTitle(Graphics g) {
		short offsetY = game.bodyFrames[0].width;
		titleSprites[0].paint(g, game.screenWidth - titleSprites[0].width >> 1, 15 + offsetY, 0);
		drawUpgrades(g);
}

/**
 * Overlays 3, 2 and 1 follow positive stats[6], [8] and [7] and are drawn in that order over the
 * title; they are skipped while toggleBlink has them hidden.
 */
private void drawUpgrades(Graphics g) {
		int offset = inset;
		if (!visible) return;
		if (stats[6] > 0)
			titleSprites[3].paint(g, game.screenWidth - titleSprites[0].width >> 1, 15 + offset, 0);
		if (stats[8] > 0)
			titleSprites[2].paint(g, game.screenWidth - titleSprites[0].width >> 1, 15 + offset, 0);
		if (stats[7] > 0)
			titleSprites[1].paint(g, game.screenWidth - titleSprites[0].width >> 1, 15 + offset, 0);
	}

	/**
	 * With the 300 ms duration set by enterTitle, the overlays change visibility about every 300
	 * ms.
	 */
	private void toggleBlink() {
		if (elapsed >= duration) {
			resetTimer();
			visible = !visible;
		}
	}
}
