/*
 * Runs the whole application as a frame-driven state machine on a fixed 240 by 300 canvas. update
 * advances the byte currentState from this frame's key mask, setState builds each state's sprites,
 * text panels and input fields on entry, and render draws what the current state shows, then the
 * pause overlay or the soft keys. Profiles live in three slots of three records each. They are
 * packed and unpacked through GameDisplay's shared static read and write buffers, which each
 * method here sets, fills or reads, then releases within the same call. Per-day history is held in
 * 90-day arrays that are shifted forward when a profile is opened past the window. Game screens,
 * the sudoku screen and the gallery are created here and driven through activeView, sudokuScreen
 * and gallery while their states are current.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BrainGameCanvas extends GameDisplay {

	public int screenWidth;
	public int screenHeight;
	/**
	 * Milliseconds for the current frame, copied from elapsedMillis at the start of each update;
	 * the timers of states 0, 1, 6, 8, 28, 31 and 34 add it up.
	 */
	public static int frameTime;
	/**
	 * Current state; setState assigns it and runs that state's entry code, while states 45 and 50
	 * can assign it directly to skip the entry code.
	 */
	public static byte currentState;
	public SceneView scene;
	public GameState soundPlayer;
	/**
	 * Bit mask of this frame's keys: update zeroes it every frame and refills it only when
	 * hasInput reports input.
	 */
	public static int keyFlags;
	public static int keyRepeatTimer;
	/**
	 * Set to 7 in the text-entry states, 6 when handing over to the sudoku screen and 0 elsewhere;
	 * drawSoftKeys shows a held key 21 as the left soft key only in mode 0.
	 */
	public static int inputMode;
	public static int heldKeyFlags;
	public static int currentGameId;
	public int bestDailyScore;
	public int todayScore = 0;
	public int todayCorrect = 0;
	public int todayMillis = 0;
	public int fieldIndex = 0;
	public int reservedIndex = 0;
	public boolean resumeFlag = false;
	public int language;
	public int currentTrack = -1;
	public boolean soundEnabled = false;
	private boolean resumeTrackPending = false;
	/**
	 * Bit 1 is set when the pause overlay is dismissed and bit 2 by event 5; the paused track is
	 * replayed only once both are present, then the flags are cleared.
	 */
	private int pauseFlags = 0;
	/**
	 * 0 for no pause, 1 while this canvas draws its own pause overlay, 2 when the pause is left to
	 * the active game view.
	 */
	public int pauseMode = 0;
	/**
	 * Set when the pause overlay closes so the soft keys stay hidden, and the screen keeps
	 * refreshing, until keyFlags comes back empty.
	 */
	private boolean waitKeyRelease = false;
	private String[] pauseLines;
	/**
	 * When true update returns at once and drawMessageList works on a zero-sized area.
	 */
	private static boolean noDisplay = false;
	public String[] noticeLines;
	public int[] savedPathEntryIds;
	public int[] savedPathFrameIds;
	public int[] savedPathStamps;
	public int savedPathLength;
	public boolean pathSaved = false;
	private MIDlet midlet;
	private boolean skipGreeting = false;
	private int timer;
	public int leftSoftKey = -1;
	public int rightSoftKey = -1;
	/**
	 * State 50 moves to pendingState; with holdState set it assigns currentState directly and
	 * skips setState's entry code.
	 */
	private byte pendingState;
	private boolean holdState = false;
	public SpriteFrame[] softKeySprites;
	public SpriteFrame[] arrowSprites;
	public SpriteFrame[] bodyFrames;
	public SpriteFrame[] selectionFrames;
	public SpriteFrame[] buttonFrames;
	public SpriteFrame[] cornerFrames;
	public byte[] palette;
	public byte[] colorBytes;
	public boolean hasBackground = false;
	public SpriteFrame backgroundSprite;
	private SpriteFrame splashSprite;
	private Image titleImage;
	public SpriteFrame[] hudSprites;
	public GameScene activeView;
	public SudokuScreen sudokuScreen;
	public GalleryView gallery;
	private int titleTimer;
	private boolean titleReady;
	private TextPager titlePrompt;
	private TextPager lockMessage;
	private int slideOffset;
	private int slideSpeed;
	private boolean blink;
	/**
	 * The three game ids (300 to 314) chosen for the current day; the number of today's progress
	 * bits already set picks which one is played next.
	 */
	public int[] selectedIds;
	/**
	 * Game id chosen by rebuildSelection by rotating, day by day, through the unlocked games among
	 * bits 0x711.
	 */
	public int testGameId;
	private Random random = new Random();
	/**
	 * Progress bits: bits 1 to 7 follow unlockLevel, and 0x100, 0x200 and 0x400 come from
	 * applyAchievement types 2 and 3; recomputeAchievementMask turns them into per-game bits.
	 */
	public int unlockFlags;
	public byte unlockLevel;
	/**
	 * Bit k set means game id 300 + k is playable; rebuilt only by recomputeAchievementMask.
	 */
	private int achievementMask;
	public String unlockText = "";
	public String playerName = "";
	/**
	 * Day index saved with the profile; when it differs from the dayIndex computed on load,
	 * streakCount is cleared.
	 */
	private int lastPlayedDay;
	private int daysPlayed;
	public int puzzleLevel;
	public int totalPlayed;
	/**
	 * Running total of days dropped from the front of the 90-day history.
	 */
	public int shiftedDays;
	public Calendar calendar = Calendar.getInstance();
	public long nowMillis = calendar.getTime().getTime();
	/**
	 * Hours since the epoch at which day index 0 began; advanced by 24 for each dropped day.
	 */
	public int startHour;
	/**
	 * Calendar days since startHour, computed by loadRecord and brought back to 89 by the catch-up
	 * on profile load.
	 */
	public int dayIndex;
	public int monthStartWeekday;
	public long startMillis;
	public byte streakCount;
	/**
	 * Hour since the epoch stored by the last write of record 0; a current hour below it sends
	 * profile selection to state 17.
	 */
	private int lastSaveHour;
	/**
	 * Set when no slot has a name at start, and again by every resetDayData call; after the splash
	 * it picks state 2 rather than 4.
	 */
	public boolean isNewProfile;
	/**
	 * One byte per day for 90 days, indexed by dayIndex; getAgeDelta reads the three arrays as
	 * index 6, 7 and 8.
	 */
	public byte[] firstDailyScores;
	public byte[] secondDailyScores;
	public byte[] thirdDailyScores;
	public int firstAgeSum;
	public int secondAgeSum;
	public int thirdAgeSum;
	/**
	 * Four bits per day, two days per byte: an even dayIndex uses the low nibble and an odd one
	 * the high nibble.
	 */
	public byte[] dayMarks;
	/**
	 * Best score per game, -1 for none; a value of 12 or more carries the extra flag of addScore
	 * mode 1, the score itself being the value minus 12.
	 */
	public byte[] bestScores;
	public int extraStat;
	/**
	 * One result per day; zero means no result and is skipped by averageHistory and getLastScore.
	 */
	public byte[] dailyResults;
	/**
	 * Same nibble packing as dayMarks: bits 0 to 2 of today's nibble are counted by
	 * countHistoryBits mode 1 and bit 3 is tested on its own.
	 */
	public byte[] dailyProgress;
	public byte[] gameRecords;
	public int menuIndex;
	/**
	 * Names of the three slots, read from offset 45 of each slot's first record; null marks an
	 * empty slot.
	 */
	public String[] saveNames;
	/**
	 * Slot in use; its records are 3 * slotIndex to 3 * slotIndex + 2.
	 */
	public int slotIndex;
	/**
	 * False when the entered name matched the reserved list read on entering state 43.
	 */
	private boolean nameValid = true;
	public TextPager messagePanel;
	public int softKeyHeight;
	public MultiTapField nameInput = null;
	/**
	 * Three fields in the registration form (state 26), or one per player in states 38 and 39.
	 */
	public MultiTapField[] inputFields = null;
	private boolean editMode = false;
	public int playerCount = 2;
	/**
	 * -1 outside multiplayer; state 40 moves it on to the next player.
	 */
	public int currentPlayer = -1;
	public boolean multiplayerActive = false;
	public String[] resultNames;
	public SpriteFrame medal;
	public int[] resultScores;
	public int cursor = 0;
	public ReportSender saveWriter = null;
	public SpriteFrame[] questionSprites;
	public SpriteFrame[] uiSprites;
	public SpriteFrame[] uiSpritesAlt;
	public SpriteFrame[] buttonSpritesA;
	public SpriteFrame[] buttonSpritesB;
	public SpriteFrame[] radioSprites;
	public SpriteFrame[] checkSprites;
	public SpriteFrame[] fontSprites;
	public SpriteFrame[] extraSprites;
	// key sequence that unlocks every game on the splash screen
	private final int[] cheatKeys = {4096, 16384, 65536, 1024};
	/**
	 * Number of cheatKeys matched in a row so far.
	 */
	private int cheatProgress = 0;
	private boolean cheatUnlocked = false;
	public String gameTitle;

	public BrainGameCanvas(MIDlet midlet) {
		super(midlet);
		this.midlet = midlet;
		// Several draw calls use 240 and 300 directly rather than these fields.
		screenWidth = 240;
		screenHeight = 300;
		super.frameDelay = 250;
		// Entering state 0 reads the slot names and decides whether any profile exists.
		setState((byte) 0);
	}

	public final void onEvent(int event) {
		switch (event) {
		case 1:
			// While the game view is in one of these states the pause is left to the view, and the
			// next event 2 switches it to state 9 in multiplayer or 23 otherwise.
			if (activeView != null && (activeView.state == 5
					|| activeView.state == 6 || activeView.state == 8
					|| activeView.state == 17 || activeView.state == 7
					|| activeView.state == 22)) {
				pauseMode = 2;
				break;
			}
			// The overlay is drawn with cornerFrames and pauseLines, which are only loaded once
			// state 0 has run.
			if (currentState != 0)
				pauseMode = 1;
			break;

		case 2:
			// Both branches pass event 2 on to the parent handler; pauseMode 2 first hands the
			// pause back to the view.
			switch (pauseMode) {
			case 2:
				activeView.setState(multiplayerActive ? 9 : 23);
				pauseMode = 0;
				super.onEvent(event);
				return;

			default:
				super.onEvent(event);
				return;
			}
		case 5:
			// Half of the condition under which update replays the paused track.
			pauseFlags |= 2;
			break;
		default:
			break;
		}
		super.onEvent(event);
	}

	public final void update() {
		if (noDisplay)
			return;
		frameTime = super.elapsedMillis;
		updateInput();
		// Cleared before the check so a frame without input carries no keys from an earlier frame.
		keyFlags = 0;
		if (hasInput())
			keyFlags = FlagHelper.computeFlags(this, (byte) 0);
		// While the overlay is up no state runs; any key except key 9 closes it, and a current
		// track of 2 or lower is marked for replay (playTrack ignores -1).
		if (pauseMode == 1) {
			if (hasInput() && !wasKeyHit((byte) 9)) {
				pauseMode = 0;
				waitKeyRelease = true;
				pauseFlags |= 1;
				if (currentTrack <= 2)
					resumeTrackPending = true;
			}
			return;
		}
		// Replay waits for both the overlay dismissal and event 5, whichever comes second.
		if (resumeTrackPending && (pauseFlags & 1) != 0 && (pauseFlags & 2) != 0) {
			playTrack(0, currentTrack);
			pauseFlags = 0;
			resumeTrackPending = false;
		}
		switch (currentState) {
		case 0:
			// First frame of state 0 only: the language comes from the first slot whose first
			// record can be read, then the texts are loaded and the title set.
			if (timer == 0) {
				language = 0;
				for (int i = 0; i < 3; i++) {
					Object value;
					if ((value = readSlotValue(i, 30)) != null) {
						language = ((Integer) value).intValue();
						break;
					}
				}
				loadLanguage();
				String name;
				// A MIDlet-Name equal to either of the first two names becomes the title as it is;
				// two other names get a longer or accented title; any other name leaves gameTitle
				// unchanged.
				if (!(name = readAppProperty("MIDlet-Name")).equals("More Brain Exercise") && !name.equals("Brain Magister 2")) {
					if (name.equals("Mehr Gehirn Joggen"))
						gameTitle = (new StringBuffer(String.valueOf(name))).append(" mit Dr. Kawashima").toString();
					else if (name.equals("Stimulation Cerebrale Avancee"))
						gameTitle = "Stimulation C\u00e9r\u00e9brale Avanc\u00e9e";
				} else {
					gameTitle = name;
				}
			}
			timer += frameTime;
			// After 800 ms of black screen the splash starts.
			if (timer > 800) {
				setState((byte) 1);
				return;
			}
			break;

		case 1:
			timer += frameTime;
			// A wrong key resets progress to zero even if it matches the first key of the
			// sequence; once the sequence completes the guard stops the check, so cheatKeys is not
			// indexed past its end.
			if (!cheatUnlocked && keyFlags != 0) {
				if ((keyFlags & cheatKeys[cheatProgress]) != 0)
					cheatProgress++;
				else
					cheatProgress = 0;
			}
			if (cheatProgress == cheatKeys.length)
				cheatUnlocked = true;
			// The splash lasts 3 seconds; fonts are loaded here because every later state draws
			// text.
			if (timer >= 3000) {
				splashSprite = null;
				loadFonts();
				// With no named slot the first-run scene (2) follows, otherwise scene 4.
				setState(isNewProfile ? (byte) 2 : (byte) 4);
				return;
			}
			break;

		case 2:
		case 4:
		case 9:
		case 36:
			scene.update();
			return;

		case 3:
			scene = null;
			setState((byte) 4);
			return;

		case 5:
			scene = null;
			softKeySprites = null;
			setSoftKeys(-1, -1);
			setState((byte) 6);
			return;

		case 6:
			titleTimer += frameTime;
			if (titleTimer >= 1000) {
				setState((byte) 7);
				return;
			}
			break;

		case 7:
			// slideSpeed was set in setState(7) so the offset reaches zero after about 500 ms of
			// frames.
			slideOffset -= slideSpeed;
			if (slideOffset <= 0) {
				setState((byte) 8);
				return;
			}
			break;

		case 8:
			titleTimer += frameTime;
			timer += frameTime;
			// The prompt appears after 500 ms and blinks every 500 ms; input while none of keys 9,
			// 13, 14, 35 or 37 is held continues to profile selection and frees the title assets.
			if (titleTimer >= 500) {
				titleReady = true;
				if (timer >= 500) {
					timer = 0;
					blink = !blink;
				}
				if (hasInput() && !isKeyHeld((byte) 9) && !isKeyHeld((byte) 14) && !isKeyHeld((byte) 13)
						&& !isKeyHeld((byte) 37) && !isKeyHeld((byte) 35)) {
					setState((byte) 19);
					titlePrompt = null;
					titleImage = null;
					return;
				}
			}
			break;

		case 11:
		case 12:
		case 14:
			activeView.update();
			return;

		case 16:
			sudokuScreen.update();
			return;

		case 17:
			// the clock was set back: either reset the profile or leave
			if ((keyFlags & 0x40) != 0) {
				// Each part is reset, written and read back, so values loadRecord derives, such as
				// dayIndex and lastSaveHour, match the fresh record and the clock check passes
				// next time.
				for (int i = 0; i <= 2; i++) {
					resetDayData(i);
					writeRecord(i, slotIndex);
					loadRecord(i, slotIndex);
				}
				recomputeAchievementMask();
				rebuildSelection(0);
				isNewProfile = false;
				titleTimer = 0;
				lockMessage = null;
				setState((byte) 25);
				return;
			}
			// The other key mask leaves the application instead of resetting.
			if ((keyFlags & 0x1000a0) != 0) {
				exitApp(3);
				return;
			}
			break;

		case 19:
			scene = null;
			handleProfileSelect(keyFlags);
			return;

		case 20:
			if ((keyFlags & 0x2050) != 0) {
				setState((byte) 21);
				return;
			}
			if ((keyFlags & 0x1000a0) != 0) {
				setState((byte) 19);
				return;
			}
			break;

		case 21:
			// Confirm with a non-empty name: a name equal to an existing slot's goes to the
			// duplicate notice (47), any other to state 43, which checks the reserved list.
			if ((keyFlags & 0x50) != 0) {
				if (nameInput.text.length() > 0) {
					boolean duplicate = false;
					for (int i = 0; i < 3; i++) {
						if (nameInput.text.equals(saveNames[i])) {
							setState((byte) 47);
							duplicate = true;
							break;
						}
					}
					if (duplicate)
						return;
					setState((byte) 43);
				}
			} else if ((keyFlags & 0x1000a0) != 0) {
				if (nameInput.text.length() <= 0) {
					setState((byte) 20);
					return;
				}
				nameInput.deleteLast();
			} else if ((keyFlags & 4) != 0) {
				nameInput.deleteLast();
			} else if (keyFlags != 0) {
				nameInput.handleKey(keyFlags);
			}
			// The right soft key shows 3 while there is text and 0 otherwise; the left one appears
			// only with text.
			if (nameInput.text.length() > 0) {
				setSoftKeys(1, 3);
				return;
			}
			setSoftKeys(-1, 0);
			return;

		case 22:
			// setState(22) made skipGreeting equal to nameValid, so a valid name goes to the menu
			// (9); the back mask is still checked afterwards in the same frame and can override
			// it.
			if (nameValid && (keyFlags & 0x2050) != 0)
				setState(skipGreeting ? (byte) 9 : (byte) 25);
			if ((keyFlags & 0x1000a0) != 0) {
				setState((byte) 21);
				return;
			}
			break;

		case 23:
			gallery.update();
			return;

		case 25:
			// Advances animation slot 4, the one setFaceAnimation sets.
			tick(4, frameTime);
			if ((keyFlags & 0x2050) != 0) {
				setState((byte) 9);
				return;
			}
			break;

		case 26: {
			// Keys 1 and 2 move focus among the three fields; only the focused field is enabled.
			if ((keyFlags & 1) != 0) {
				if (fieldIndex > 0) {
					inputFields[fieldIndex].enabled = false;
					fieldIndex--;
					inputFields[fieldIndex].enabled = true;
				}
			} else if ((keyFlags & 2) != 0 && fieldIndex < 2) {
				inputFields[fieldIndex].enabled = false;
				fieldIndex++;
				inputFields[fieldIndex].enabled = true;
			}
			if (keyFlags != 0)
				inputFields[fieldIndex].handleKey(keyFlags);
			if ((keyFlags & 4) != 0)
				inputFields[fieldIndex].deleteLast();
			if ((keyFlags & 0x1000a0) != 0) {
				if (inputFields[fieldIndex].text.length() > 0)
					inputFields[fieldIndex].deleteLast();
				else
					setState((byte) 9);
			}
			// Field 0 needs at least 3 characters and field 1 at least 5; then field 2 must equal
			// field 1. Example: abc, secret, secret goes to 28; abc, secret, secre to 42; ab in
			// field 0 to 27.
			if ((keyFlags & 0x50) != 0) {
				if (inputFields[0].text.length() >= 3 && inputFields[1].text.length() >= 5) {
					if (!inputFields[1].text.equals(inputFields[2].text)) {
						setState((byte) 42);
						return;
					}
					setState((byte) 28);
					return;
				}
				setState((byte) 27);
				return;
			}
			int rightKey = 0;
			if (inputFields[fieldIndex].text.length() > 0)
				rightKey = 3;
			setSoftKeys(1, rightKey);
			return;
		}

		case 27:
		case 42:
			if ((keyFlags & 0x1000a0) != 0) {
				messagePanel = null;
				setState((byte) 26);
				return;
			}
			break;

		case 28:
		case 31:
		case 34:
			// Waits until the writer reports a status or 15 seconds pass, then enters the result
			// state that follows (29, 32 or 35).
			timer += frameTime;
			if (!saveWriter.hasStatus() && timer <= 15000)
				break;
			switch (currentState) {
			case 28:
				setState((byte) 29);
				return;
			case 31:
				setState((byte) 32);
				return;
			case 34:
				setState((byte) 35);
				break;
			default:
				break;
			}
			return;

		case 29:
			// Success continues with the forward mask; failure returns with the back mask to the
			// screen that collected the data.
			if (saveWriter.isOk()) {
				if ((keyFlags & 0x2050) != 0) {
					setState((byte) 30);
					return;
				}
				break;
			}
			if ((keyFlags & 0x1000a0) != 0) {
				setState((byte) 26);
				return;
			}
			break;

		case 30:
			if ((keyFlags & 0x1000a0) != 0) {
				if (nameInput.text.length() > 0)
					nameInput.deleteLast();
				else
					setState((byte) 9);
			}
			if ((keyFlags & 4) != 0)
				nameInput.deleteLast();
			if (keyFlags != 0)
				nameInput.handleKey(keyFlags);
			if (nameInput.text.length() > 0)
				setSoftKeys(1, 3);
			else
				setSoftKeys(1, 0);
			if ((keyFlags & 0x50) != 0) {
				setState((byte) 31);
				return;
			}
			break;

		case 32:
			if (saveWriter.isOk()) {
				if ((keyFlags & 0x2050) != 0) {
					setState((byte) 33);
					return;
				}
				break;
			}
			if ((keyFlags & 0x1000a0) != 0) {
				setState((byte) 30);
				return;
			}
			break;

		case 33:
			if ((keyFlags & 0x2050) != 0) {
				setState((byte) 34);
				return;
			}
			if ((keyFlags & 0x1000a0) != 0) {
				setState((byte) 9);
				return;
			}
			break;

		case 35:
			if (saveWriter.isOk()) {
				if ((keyFlags & 0x2050) != 0) {
					setState((byte) 9);
					return;
				}
				break;
			}
			if ((keyFlags & 0x1000a0) != 0) {
				setState((byte) 30);
				return;
			}
			break;

		case 37:
			// Player count stays within 2 to 4.
			if ((keyFlags & 0x401) != 0 && playerCount > 2)
				playerCount--;
			if ((keyFlags & 0x10002) != 0 && playerCount < 4)
				playerCount++;
			// No return follows, so the forward mask can still override this in the same frame.
			if ((keyFlags & 0x1000a0) != 0) {
				questionSprites = null;
				setState((byte) 48);
			}
			if ((keyFlags & 0x2050) != 0) {
				// editMode true makes setState(38) build new name fields.
				editMode = true;
				questionSprites = null;
				setState((byte) 38);
				return;
			}
			break;

		case 38: {
			// Focus moves among the first playerCount fields. An empty field being left gets its
			// default name, text 455 plus its number, and a field entered while it still holds
			// that default is cleared for typing; leaving an empty second field fills it with the
			// default ending in 2.
			if ((keyFlags & 1) != 0) {
				if (fieldIndex > 0) {
					if (inputFields[fieldIndex].text.length() == 0)
						inputFields[fieldIndex].setText((new StringBuffer(String.valueOf(getText(455)))).append(fieldIndex + 1).toString());
					inputFields[fieldIndex].enabled = false;
					fieldIndex--;
					if (inputFields[fieldIndex].text.equals((new StringBuffer(String.valueOf(getText(455)))).append(fieldIndex + 1).toString()))
						inputFields[fieldIndex].setText("");
					inputFields[fieldIndex].enabled = true;
				}
			} else if ((keyFlags & 2) != 0 && fieldIndex < playerCount - 1) {
				if (inputFields[fieldIndex].text.length() == 0)
					inputFields[fieldIndex].setText((new StringBuffer(String.valueOf(getText(455)))).append(fieldIndex + 1).toString());
				inputFields[fieldIndex].enabled = false;
				fieldIndex++;
				if (inputFields[fieldIndex].text.equals((new StringBuffer(String.valueOf(getText(455)))).append(fieldIndex + 1).toString()))
					inputFields[fieldIndex].setText("");
				inputFields[fieldIndex].enabled = true;
			}
			if (keyFlags != 0)
				inputFields[fieldIndex].handleKey(keyFlags);
			if ((keyFlags & 4) != 0)
				inputFields[fieldIndex].deleteLast();
			if ((keyFlags & 0x1000a0) != 0) {
				if (inputFields[fieldIndex].text.length() <= 0) {
					setState((byte) 37);
					return;
				}
				inputFields[fieldIndex].deleteLast();
			}
			// The left soft key appears only when every player has a name.
			int leftKey = 1;
			int rightKey = 0;
			for (int i = 0; i < playerCount; i++) {
				if (inputFields[i].text.length() == 0) {
					leftKey = -1;
					break;
				}
			}
			if (inputFields[fieldIndex].text.length() > 0)
				rightKey = 3;
			setSoftKeys(leftKey, rightKey);
			// Names are compared pairwise; any equal pair goes to the duplicate notice (46),
			// otherwise the confirmation list (39) follows.
			if ((keyFlags & 0x50) != 0 && leftKey == 1) {
				boolean duplicate = false;
				for (int a = 0; a < playerCount; a++) {
					for (int b = 0; b < playerCount; b++) {
						if (a != b && inputFields[a].text.equals(inputFields[b].text))
							duplicate = true;
					}
				}
				setState(duplicate ? (byte) 46 : (byte) 39);
				return;
			}
			break;
		}

		case 39:
			if ((keyFlags & 0x2050) != 0) {
				setState((byte) 36);
				return;
			}
			if ((keyFlags & 0x1000a0) != 0) {
				// editMode false keeps the typed names when setState(38) runs again.
				editMode = false;
				setState((byte) 38);
				return;
			}
			break;

		case 41:
			if ((keyFlags & 0x2050) != 0) {
				endMultiplayer();
				setState((byte) 9);
				medal = null;
				return;
			}
			break;

		case 43:
			// nameValid was set on entering state 43 one frame earlier; a valid name becomes the
			// slot's name and a fresh profile is written to all three records, while a reserved
			// name skips saving and state 22 shows the rejection text.
			if (nameValid) {
				saveNames[slotIndex] = nameInput.text;
				resetDayData(0);
				resetDayData(1);
				resetDayData(2);
				writeRecord(0, slotIndex);
				writeRecord(1, slotIndex);
				writeRecord(2, slotIndex);
				recomputeAchievementMask();
				rebuildSelection(selectedIds == null ? 0 : 1);
			}
			setState((byte) 22);
			return;

		case 44:
			// Two options: cursor 0 resumes (11 when a view exists, 36 otherwise), cursor 1 ends
			// multiplayer and returns to the menu.
			if ((keyFlags & 0x401) != 0) {
				if (cursor > 0) {
					cursor--;
					return;
				}
				break;
			}
			if ((keyFlags & 0x10002) != 0) {
				if (cursor < 1) {
					cursor++;
					return;
				}
				break;
			}
			if ((keyFlags & 0x2050) != 0) {
				if (cursor == 1) {
					endMultiplayer();
					setState((byte) 9);
					return;
				}
				setState(activeView != null ? (byte) 11 : (byte) 36);
				return;
			}
			break;

		case 45:
			if ((keyFlags & 0x401) != 0) {
				if (cursor > 0) {
					cursor--;
					return;
				}
				break;
			}
			if ((keyFlags & 0x10002) != 0) {
				if (cursor < 1) {
					cursor++;
					return;
				}
				break;
			}
			if ((keyFlags & 0x2050) != 0) {
				inputMode = 6;
				// Assigned directly so setState(16) does not replace the existing sudokuScreen;
				// cursor 1 puts that screen into its state 5.
				currentState = 16;
				if (cursor == 1) {
					sudokuScreen.setState((byte) 5);
					return;
				}
				setSoftKeys(-1, 2);
				return;
			}
			break;

		case 46:
			if ((keyFlags & 0x1000a0) != 0) {
				setState((byte) 38);
				return;
			}
			break;

		case 47:
			if ((keyFlags & 0x1000a0) != 0) {
				setState((byte) 21);
				return;
			}
			break;

		case 48:
			messagePanel.scroll(keyFlags);
			if ((keyFlags & 0x2050) != 0)
				setState((byte) 37);
			if ((keyFlags & 0x1000a0) != 0)
				setState((byte) 9);
			tick(4, frameTime);
			return;

		case 49:
			messagePanel.scroll(keyFlags);
			if ((keyFlags & 0x1000a0) != 0) {
				setState((byte) 9);
				return;
			}
			break;

		case 50:
			if (holdState) {
				currentState = pendingState;
				return;
			}
			setState(pendingState);
			break;

		default:
			break;
		}
	}

	public final boolean hasInput() {
		if (super.hasInput())
			return true;
		return false;
	}

	private void handleProfileSelect(int keys) {
		// Moves the cursor over the three slots; confirming opens the slot with a fresh clock
		// reading.
		if ((keys & 0x401) != 0 && menuIndex > 0)
			menuIndex--;
		if ((keys & 0x10002) != 0 && menuIndex < 2)
			menuIndex++;
		if ((keys & 0x2050) != 0) {
			slotIndex = menuIndex;
			playerName = "";
			calendar = Calendar.getInstance();
			nowMillis = calendar.getTime().getTime();
			// A missing first record marks an empty slot, which starts profile creation (20).
			if (loadRecord(0, slotIndex)) {
				// When tryCatchUpDay returns true records 1 and 2 are already in memory; otherwise
				// they are loaded here, and the language loadRecord read (it does so only in state
				// 19) is applied and stored.
				if (!tryCatchUpDay()) {
					loadRecord(1, slotIndex);
					loadRecord(2, slotIndex);
					loadLanguage();
					saveLanguage();
				}
				// the clock lies before the last save
				if (nowMillis / 3600000L < lastSaveHour) {
					setState((byte) 17);
					return;
				}
				setState(skipGreeting ? (byte) 9 : (byte) 25);
				// Counts earlier days that have a nonzero score in any of the three daily arrays.
				daysPlayed = 0;
				for (int i = dayIndex - 1; i >= 0; i--)
					if (firstDailyScores[i] != 0 || secondDailyScores[i] != 0 || thirdDailyScores[i] != 0)
						daysPlayed++;

				recomputeAchievementMask();
				// A selection restored by loadRecord is kept; without one a new trio is drawn.
				rebuildSelection(selectedIds == null ? 0 : 1);
			} else {
				setState((byte) 20);
			}
			selectionFrames = null;
		}
	}

	public final void render(Graphics g) {
		switch (currentState) {
		case 0:
			g.setColor(0);
			g.fillRect(0, 0, 240, 300);
			break;

		case 1:
			if (splashSprite != null) {
				g.setColor(0);
				g.fillRect(0, 0, 240, 300);
				g.setColor(16777215);
				// White band as tall as the splash sprite, centred vertically behind it.
				g.fillRect(0, (screenHeight >> 1) - (splashSprite.height >> 1), screenWidth, splashSprite.height);
				splashSprite.paint(g, screenWidth >> 1, screenHeight >> 1, 0);
			}
			break;

		case 2:
		case 3:
		case 4:
		case 5:
		case 9:
		case 36:
			drawBackdrop(g);
			scene.paint(g);
			break;

		case 6:
			drawTitleBackground(g);
			break;

		case 7:
			drawTitleBackground(g);
			// The HUD animation is drawn slideOffset pixels right of its final place and moves
			// left as update shrinks the offset.
			drawAnimation(g, hudSprites, 0, slideOffset + screenWidth + 0, screenHeight + 0, 0);
			break;

		case 8:
			drawTitleBackground(g);
			if (titleReady) {
				drawPanelWithSprite(g, bodyFrames, buttonFrames[1], palette, 2);
				break;
			}
			drawAnimation(g, hudSprites, 0, screenWidth + 0, screenHeight + 0, 0);
			break;

		case 11:
		case 12:
		case 14:
			activeView.paint(g);
			break;

		case 16:
			sudokuScreen.draw(g);
			break;

		case 17:
			drawBackdrop(g);
			drawText(g, getText(336), 0 + (charWidth('W') >> 1), screenHeight - fontHeight(), 20);
			drawText(g, getText(21), screenWidth - (charWidth('W') >> 1), screenHeight - fontHeight(), 24);
			lockMessage.paint(g);
			break;

		case 19:
			drawBackdrop(g);
			drawProfileMenu(g);
			break;

		case 20:
		case 25:
			drawBackdrop(g);
			drawTopBanner(g, bodyFrames, buttonFrames[0], palette, 2);
			messagePanel.paintTyping(g, 5);
			break;

		case 21: {
			setFont(uiSprites);
			// Centres three text lines in the 172-pixel banner below the 15-pixel margin; shift
			// binds looser than minus, so a 20-pixel font gives y = 15 + (172 - 60) / 2 = 71.
			int y = 15 + (172 - 3 * fontHeight() >> 1);
			drawBackdrop(g);
			drawTopBanner(g, bodyFrames, buttonFrames[0], palette, 2);
			drawText(g, getText(348), screenWidth >> 1, y, 17);
			int fieldY = y + (fontHeight() << 1);
			nameInput.paint(g, fieldY);
			break;
		}

		case 22:
			drawBackdrop(g);
			drawTopBanner(g, bodyFrames, buttonFrames[0], palette, 2);
			messagePanel.paintTyping(g, 5);
			break;

		case 23:
			gallery.paintView(g);
			break;

		case 26: {
			setFont(uiSprites);
			int y = 15 + (172 - 3 * fontHeight() >> 1);
			int labels[] = {
				422, 423, 436
			};
			drawBackdrop(g);
			drawFrame(g);
			messagePanel.paint(g);
			for (int k = 0; k <= 2; k++) {
				drawText(g, getText(labels[k]), screenWidth >> 1, y, 17);
				// Each field sits one and a half lines below its label, and the next label two
				// lines below the field.
				int fieldY = y + (fontHeight() + (fontHeight() >> 1));
				inputFields[k].paint(g, fieldY);
				y = fieldY + (fontHeight() << 1);
			}
			break;
		}

		case 27:
		case 28:
		case 29:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 42:
			drawBackdrop(g);
			drawFrame(g);
			messagePanel.paint(g);
			break;

		case 30: {
			setFont(uiSprites);
			int y = 15 + (172 - 3 * fontHeight() >> 1);
			drawBackdrop(g);
			drawFrame(g);
			drawText(g, getText(443), screenWidth >> 1, y, 17);
			y += fontHeight() << 1;
			drawText(g, getText(444), screenWidth >> 1, y, 17);
			y += fontHeight();
			drawText(g, playerName, screenWidth >> 1, y, 17);
			y += fontHeight() << 1;
			drawText(g, getText(423), screenWidth >> 1, y, 17);
			y += fontHeight() << 1;
			nameInput.paint(g, y);
			break;
		}

		case 37:
			drawBackdrop(g);
			drawFrame(g);
			messagePanel.paint(g);
			setFont(questionSprites);
			drawText(g, String.valueOf(playerCount), screenWidth >> 1, screenHeight >> 1, 17);
			if (playerCount > 2)
				drawLeftArrow(g, screenWidth >> 1, (screenHeight >> 1) - fontHeight());
			if (playerCount < 4)
				drawRightArrow(g, screenWidth >> 1, (screenHeight >> 1) + (fontHeight() << 1));
			break;

		case 38: {
			setFont(uiSprites);
			int y = (screenHeight >> 3) + 0;
			drawBackdrop(g);
			drawFrame(g);
			messagePanel.paint(g);
			for (int i = 0; i < playerCount; i++) {
				y += fontHeight() << 1;
				inputFields[i].paint(g, y);
			}
			break;
		}

		case 39: {
			setFont(uiSprites);
			int y = screenHeight >> 3;
			drawBackdrop(g);
			drawFrame(g);
			drawText(g, getText(441), screenWidth >> 1, y, 17);
			for (int i = 0; i < playerCount; i++) {
				y += fontHeight() << 1;
				drawText(g, inputFields[i].text, screenWidth >> 1, y, 17);
			}
			break;
		}

		case 41: {
			setFont(uiSprites);
			drawBackdrop(g);
			drawFrame(g);
			int panelY;
			if (medal != null) {
				int medalY = 15 + bodyFrames[0].height;
				medal.paint(g, screenWidth >> 1, medalY, 0);
				panelY = medalY + (medal.height + (fontHeight() >> 1));
			} else {
				panelY = screenHeight >> 3;
			}
			// The text starts below the medal when there is a unique winner, else at one eighth of
			// the screen height.
			messagePanel.originY = panelY;
			messagePanel.paint(g);
			int textEnd = panelY + messagePanel.getContentHeight();
			g.setColor(12763855);
			int y = textEnd + (fontHeight() >> 1);
			// 3-pixel separator spanning the frame's inner width: screen width minus twice (15 +
			// border width).
			g.fillRect(15 + bodyFrames[0].width, y, screenWidth - (15 + bodyFrames[0].width << 1), 3);
			drawText(g, getText(448), screenWidth >> 1, y + 0, 17);
			y += fontHeight();
			g.fillRect(15 + bodyFrames[0].width, y, screenWidth - (15 + bodyFrames[0].width << 1), 3);
			y += fontHeight() >> 1;
			for (int i = 0; i < playerCount; i++) {
				// Rows read rank, name and score in the order setState(41) sorted.
				drawText(g, (new StringBuffer(String.valueOf(i + 1))).append(". ").append(resultNames[i]).append(" ").append(resultScores[i]).toString(), 15 + bodyFrames[0].width, y, 20);
				y += fontHeight() + (fontHeight() >> 2) + 0;
			}
			break;
		}

		case 44:
		case 45: {
			drawBackdrop(g);
			drawTopBanner(g, bodyFrames, buttonFrames[0], palette, 2);
			setFont(buttonSpritesA);
			int gap = fontHeight() >> 2;
			// Centres the message, a quarter-line gap and the options inside the banner.
			int panelY = 15 + (172 - (messagePanel.getContentHeight() + fontHeight() * 3 + gap) >> 1);
			int labels[] = {
				6, 7
			};
			messagePanel.originY = panelY;
			messagePanel.paint(g);
			int y = panelY + (messagePanel.getContentHeight() + fontHeight());
			for (int option = 0; option < 2; option++) {
				if (cursor == option) {
					setFont(buttonSpritesA);
					// The 194-pixel highlight box and buttonSpritesA are used only for the option
					// under the cursor.
					drawBorderedBox(g, selectionFrames, colorBytes, 1, screenWidth - 194 >> 1, y - (fontHeight() >> 4) + 1 + 0, 194, fontHeight() + (fontHeight() >> 2) + 1);
				} else {
					setFont(buttonSpritesB);
				}
				drawText(g, getText(labels[option]), screenWidth >> 1, y, 17);
				y += 6 + fontHeight();
			}
			break;
		}

		case 46:
			setFont(uiSprites);
			drawBackdrop(g);
			drawFrame(g);
			messagePanel.paint(g);
			break;

		case 47:
			drawBackdrop(g);
			drawTopBanner(g, bodyFrames, buttonFrames[0], palette, 2);
			messagePanel.paint(g);
			break;

		case 48:
			setFont(uiSprites);
			drawBackdrop(g);
			drawTopBanner(g, bodyFrames, buttonFrames[0], palette, 2);
			if (messagePanel != null)
				messagePanel.paintTyping(g, 5);
			break;

		case 49:
			setFont(uiSprites);
			drawBackdrop(g);
			drawFrame(g);
			if (messagePanel != null)
				messagePanel.paint(g);
			break;

		case 50:
			drawMessageList(g, noticeLines, false);
			break;

		default:
			break;
		}
		// The pause overlay replaces the soft keys. Box height is four lines of padding plus the
		// text; the content, corner sprite, half its height of gap, then the text, is centred in
		// it. Example: 16-pixel font, 3 lines, 20-pixel sprite: box 112, content 78, first y = 94
		// + 17 = 111.
		if (pauseMode == 1) {
			setFont(uiSprites);
			int padding = 4 * fontHeight();
			setDefaultFont(4);
			int boxHeight = padding + pauseLines.length * fontHeight();
			int contentHeight = pauseLines.length * fontHeight() + cornerFrames[1].height + (cornerFrames[1].height >> 1);
			int y = (screenHeight - boxHeight >> 1) + (boxHeight - contentHeight >> 1);
			g.setColor(4947839);
			// Two fills leave a 2-pixel darker edge above and below.
			g.fillRect(0, screenHeight - boxHeight >> 1, screenWidth, boxHeight);
			g.setColor(7581872);
			g.fillRect(0, (screenHeight - boxHeight >> 1) + 2, screenWidth, boxHeight - 4);
			cornerFrames[1].paint(g, screenWidth - cornerFrames[1].width >> 1, y, 0);
			y += cornerFrames[1].height + (cornerFrames[1].height >> 1);
			g.setColor(16777215);
			for (int i = 0; i < pauseLines.length; i++) {
				drawText(g, pauseLines[i], screenWidth >> 1, y, 17);
				y += fontHeight();
			}
			return;
		}
		// After the overlay closes, soft keys stay hidden and refreshScreen is requested each
		// frame while keys are reported; the first frame without keys clears the flag and still
		// skips them.
		if (waitKeyRelease) {
			if (keyFlags == 0) {
				waitKeyRelease = false;
				return;
			}
			refreshScreen();
			return;
		}
		drawSoftKeys(g);
	}

	public final void drawMessageList(Graphics g, String[] lines, boolean clear) {
		// Lays lines out like the pause overlay but without the sprite; clear first blacks out the
		// area, and with noDisplay set both sizes are zero.
		int width = noDisplay ? 0 : screenWidth;
		int height = noDisplay ? 0 : screenHeight;
		System.out.println((new StringBuffer("width: ")).append(width).toString());
		System.out.println((new StringBuffer("height: ")).append(height).toString());
		if (clear) {
			g.setColor(0);
			g.fillRect(0, 0, width, height);
		}
		setFont(uiSprites);
		int padding = 4 * fontHeight();
		setDefaultFont(4);
		int boxHeight = padding + lines.length * fontHeight();
		int y = (height - boxHeight >> 1) + (boxHeight - lines.length * fontHeight() >> 1);
		g.setColor(4947839);
		g.fillRect(0, height - boxHeight >> 1, width, boxHeight);
		g.setColor(7581872);
		g.fillRect(0, (height - boxHeight >> 1) + 2, width, boxHeight - 4);
		g.setColor(16777215);
		for (int i = 0; i < lines.length; i++) {
			drawText(g, lines[i], width >> 1, y, 17);
			y += fontHeight();
		}
	}

	public final void drawFrame(Graphics g) {
		// Full-screen panel with a 15-pixel margin that ends above the soft-key bar.
		drawBorderedBox(g, bodyFrames, palette, 2, 15, 15, screenWidth - 30, screenHeight - softKeyHeight - 30);
	}

	private void drawTitleBackground(Graphics g) {
		drawBackdrop(g);
		g.drawImage(titleImage, screenWidth >> 1, 0, 17);
	}

	private void drawPanelWithSprite(Graphics g, SpriteFrame[] frames,
			SpriteFrame spriteFrame, byte[] colors, int border) {
		// Fixed box at (5, 198), 145 by 70; the prompt alternates between the two font colourings
		// as blink toggles.
		drawBorderedBox(g, frames, colors, border, 5, 198, 145, 70);
		if (blink)
			titlePrompt.frames = uiSpritesAlt;
		else
			titlePrompt.frames = uiSprites;
		titlePrompt.paint(g);
		spriteFrame.paint(g, 150, 233, 0);
		drawAnimation(g, hudSprites, 0, screenWidth + 0, screenHeight + 0, 0);
	}

	/**
	 * Fills a box with cut corners: the outer colour as two overlapping rectangles that skip the
	 * corner squares, the inner colour inset by border on each side, then the four corner sprites.
	 * A 6-byte palette, as makeColors builds, gives the inner colour in bytes 0 to 2 and the outer
	 * in 3 to 5; a longer one uses bytes 45 to 47 and 24 to 26.
	 */
	public static void drawBorderedBox(Graphics g, SpriteFrame corners[],
			byte palette[], int border, int x, int y, int width, int height) {
		int cornerSize = corners[0].width;
		if (palette.length == 6)
			g.setColor(palette[3] & 0xff, palette[4] & 0xff, palette[5] & 0xff);
		else
			g.setColor(palette[24] & 0xff, palette[25] & 0xff, palette[26] & 0xff);
		// Example with 8-pixel corners on a 100 by 50 box: 84 by 50 and 100 by 34 rectangles leave
		// four 8 by 8 corners for the sprites.
		g.fillRect(x + cornerSize, y, width - (cornerSize << 1), height);
		g.fillRect(x, y + cornerSize, width, height - (cornerSize << 1));
		if (palette.length == 6)
			g.setColor(palette[0] & 0xff, palette[1] & 0xff, palette[2] & 0xff);
		else
			g.setColor(palette[45] & 0xff, palette[46] & 0xff, palette[47] & 0xff);
		g.fillRect(x + cornerSize, y + border, width - (cornerSize << 1), height - (border << 1));
		g.fillRect(x + border, y + cornerSize, width - (border << 1), height - (cornerSize << 1));
		corners[0].paint(g, x, y, 0);
		corners[1].paint(g, x + width, y, 0);
		corners[2].paint(g, x, y + height, 0);
		corners[3].paint(g, x + width, y + height, 0);
	}

	public final void drawTopBanner(Graphics g, SpriteFrame[] frames,
			SpriteFrame spriteFrame, byte[] colors, int border) {
		// Banner 172 pixels high under the 15-pixel margin; the sprite sits on its lower edge at y
		// = 187 - border.
		drawBorderedBox(g, frames, colors, border, 15, 15, screenWidth - 30, 172);
		spriteFrame.paint(g, screenWidth >> 1, 187 - border, 0);
		drawAnimation(g, hudSprites, 4, screenWidth + 0, screenHeight + 0, 0);
	}

	public final void drawLeftArrow(Graphics g, int x, int y) {
		// Sprites 0 and 1 are the idle arrows, 2 and 3 the ones shown while a matching key is
		// held.
		arrowSprites[!isKeyHeld((byte) 1) && !isKeyHeld((byte) 18) ? 0 : 2].paint(g, x, y, 0);
	}

	public final void drawRightArrow(Graphics g, int x, int y) {
		arrowSprites[!isKeyHeld((byte) 6) && !isKeyHeld((byte) 24) ? 1 : 3].paint(g, x, y, 0);
	}

	public final void setState(byte state) {
		// Kept so state 9 can tell which state it came from.
		byte previousState = currentState;
		currentState = state;
		switch (state) {
		case 0: {
			timer = 0;
			saveNames = new String[3];
			int count = 0;
			for (int i = 0; i < 3; i++) {
				saveNames[i] = (String) readSlotValue(i, 45);
				if (saveNames[i] != null)
					count++;
			}
			// isNewProfile is only ever set here, never cleared, so it keeps any earlier value
			// when a name exists.
			if (count == 0) {
				isNewProfile = true;
				return;
			}
			break;
		}

		case 1:
			timer = 0;
			saveWriter = new ReportSender(this);
			// A writer that reports itself disabled is dropped, leaving saveWriter null.
			if (!saveWriter.enabled)
				saveWriter = null;
			cornerFrames = ResourceLoader.loadSprites(8192);
			splashSprite = ResourceLoader.loadSprites(8193)[0];
			if (arrowSprites == null) {
				arrowSprites = ResourceLoader.loadSprites(5122);
				return;
			}
			break;

		case 2:
			clearCaches();
			splashSprite = null;
			loadBackdrop();
			softKeySprites = ResourceLoader.loadSprites(5128);
			scene = new SceneView(this, 0);
			scene.load();
			scene.show(0);
			return;

		case 3:
			loadLanguage();
			return;

		case 4:
			splashSprite = null;
			loadBackdrop();
			softKeySprites = ResourceLoader.loadSprites(5128);
			scene = new SceneView(this, 1);
			scene.load();
			scene.show(100);
			return;

		case 5:
			soundPlayer = new GameState(this, 6);
			soundPlayer.setEnabled(soundEnabled);
			loadSounds();
			return;

		case 6:
			clearCaches();
			loadAnimation(5120);
			splashSprite = null;
			loadBackdrop();
			try {
				titleImage = Image.createImage("/mbe1");
			} catch (IOException ioexception) {
			}
			if (hudSprites == null)
				hudSprites = ResourceLoader.loadSprites(5125);
			// Body and button frames are coloured from the bytes of resource 5136, which also
			// become the palette for drawBorderedBox.
			bodyFrames = ResourceLoader.loadSprites(5123, ResourceLoader.loadBytes(5136));
			palette = ResourceLoader.loadBytes(5136);
			buttonFrames = ResourceLoader.loadSprites(5124, ResourceLoader.loadBytes(5136));
			titlePrompt = new TextPager(this, uiSprites, getText(315), 5 + (bodyFrames[0].width >> 1), 198, 145 - bodyFrames[0].width, 70, 3);
			hasBackground = true;
			return;

		case 7: {
			titleTimer = 0;
			timer = 0;
			setAnimation(0, 5120, 0);
			int bounds[] = new int[4];
			getAnimationBounds(hudSprites, 5120, 0, 0, bounds);
			slideOffset = Math.abs(bounds[0]);
			// Example: bounds[3] = 200 and frameTime = 50 give 200 / 10 = 20 pixels a frame, about
			// ten frames of slide.
			slideSpeed = bounds[3] / (500 / frameTime);
			return;
		}

		case 9:
			skipGreeting = false;
			if (arrowSprites == null)
				arrowSprites = ResourceLoader.loadSprites(5122);
			if (softKeySprites == null)
				softKeySprites = ResourceLoader.loadSprites(5128);
			if (hudSprites == null)
				hudSprites = ResourceLoader.loadSprites(5125);
			setFaceAnimation(0);
			inputMode = 0;
			// Track 0 is started unless the menu is re-entered from state 48 or 49.
			if (previousState != 49 && previousState != 48) {
				inputMode = 0;
				playTrack(0, 0);
			}
			scene = new SceneView(this, 3);
			scene.load();
			scene.show(200);
			return;

		case 11:
			// Without a view one is created (mode 4 in multiplayer, 3 otherwise); with one this is
			// a resume and only the soft keys are reset.
			if (activeView == null) {
				createView(currentGameId, multiplayerActive ? (byte) 4 : (byte) 3);
				return;
			}
			setSoftKeys(1, 2);
			return;

		case 12:
			// Picks the next of today's three games; resumeFlag, set by state 13 after it releases
			// the old view, selects mode 1 and is then cleared.
			currentGameId = pickSelectedId();
			createView(currentGameId, resumeFlag ? (byte) 1 : (byte) 0);
			resumeFlag = false;
			return;

		case 13:
			releaseView();
			resumeFlag = true;
			setState((byte) 12);
			return;

		case 14:
			createView(currentGameId, (byte) 2);
			return;

		case 16:
			sudokuScreen = new SudokuScreen(this, (byte) puzzleLevel);
			return;

		case 17: {
			setSoftKeys(1, 0);
			uiSprites = ResourceLoader.loadSprites(4099, ResourceLoader.loadBytes(4113));
			calendar.setTime(new Date(nowMillis));
			// Dates are written day/month/year; Calendar months start at 0, hence the + 1. The
			// second date comes from lastSaveHour.
			String today = (new StringBuffer(String.valueOf(calendar.get(5)))).append("/").append(calendar.get(2) + 1).append("/").append(calendar.get(1)).toString();
			calendar.setTime(new Date(lastSaveHour * 3600000L));
			String savedDay = (new StringBuffer(String.valueOf(calendar.get(5)))).append("/").append(calendar.get(2) + 1).append("/").append(calendar.get(1)).toString();
			lockMessage = new TextPager(this, uiSprites, (new StringBuffer(String.valueOf(getText(337)))).append(" ").append(savedDay).append(getText(338)).append(" ").append(today).append(". ").append(getText(339)).append(gameTitle).append(getText(340)).toString(), 17, 17, screenWidth - 26, screenHeight - 34 - fontHeight(), 3);
			return;
		}

		case 19:
			selectionFrames = ResourceLoader.loadSprites(5126);
			colorBytes = makeColors(16754094, 11104117);
			softKeySprites = ResourceLoader.loadSprites(5128);
			stopSound(0);
			setSoftKeys(1, -1);
			return;

		case 20: {
			short border = bodyFrames[0].width;
			inputMode = 0;
			setFaceAnimation(0);
			setFont(uiSprites);
			if (arrowSprites == null)
				arrowSprites = ResourceLoader.loadSprites(5122);
			messagePanel = new TextPager(this, uiSprites, (new StringBuffer(String.valueOf(getText(8)))).append(gameTitle).append(getText(9)).toString(), 15 + border, 15 + border, screenWidth - 30 - (border << 1), 172 - (border << 1), 3);
			setSoftKeys(1, 0);
			return;
		}

		case 21:
			inputMode = 7;
			setSoftKeys(-1, 0);
			nameInput = new MultiTapField(this, 8, 0, "");
			return;

		case 22: {
			inputMode = 0;
			short border = bodyFrames[0].width;
			setFont(uiSprites);
			String text = nameValid ? (new StringBuffer(String.valueOf(getText(346)))).append(" ").append(nameInput.text).append(getText(347)).toString() : getText(458);
			skipGreeting = nameValid;
			messagePanel = new TextPager(this, uiSprites, text, 15 + border, 15 + border, screenWidth - 30 - (border << 1), 172 - (border << 1), 3);
			setSoftKeys(nameValid ? 1 : -1, 0);
			return;
		}

		case 23:
			scene = null;
			gallery.reset();
			return;

		case 25: {
			short border = bodyFrames[0].width;
			inputMode = 0;
			// Random face 0 to 2; the unsigned shift keeps the value non-negative before the
			// modulo.
			setFaceAnimation((random.nextInt() >>> 1) % 3);
			setFont(uiSprites);
			messagePanel = new TextPager(this, uiSprites, buildGreeting(), 15 + border, 15 + border, screenWidth - 30 - (border << 1), 172 - (border << 1), 3);
			setSoftKeys(1, -1);
			return;
		}

		case 26:
			stopSound(0);
			messagePanel = new TextPager(this, uiSprites, getText(434), 15 + bodyFrames[0].width, 15 + bodyFrames[0].height + 0, (screenWidth - 30 - (bodyFrames[0].width << 1)) + 0, screenHeight >> 1, 17);
			scene = null;
			inputMode = 7;
			setSoftKeys(1, 0);
			fieldIndex = 0;
			inputFields = new MultiTapField[3];
			inputFields[0] = new MultiTapField(this, 10, 0, "");
			inputFields[1] = new MultiTapField(this, 7, 1, "");
			inputFields[2] = new MultiTapField(this, 7, 1, "");
			inputFields[1].enabled = false;
			inputFields[2].enabled = false;
			return;

		case 27:
		case 42:
			inputMode = 0;
			messagePanel = createPanel(state == 27 ? getText(435) : getText(437), bodyFrames, uiSprites, screenHeight - softKeyHeight - 30);
			setSoftKeys(-1, 0);
			return;

		case 28:
			inputMode = 0;
			setSoftKeys(-1, -1);
			// The writer is cleared, given field 0 then field 1, and sent with request 10; state
			// 28 then polls it.
			saveWriter.reset();
			saveWriter.addMessage(inputFields[0].text);
			saveWriter.addMessage(inputFields[1].text);
			messagePanel = createPanel(getText(438), bodyFrames, uiSprites, screenHeight - softKeyHeight - 30);
			saveWriter.send(10);
			timer = 0;
			return;

		case 29:
			messagePanel = createPanel(saveWriter.statusMessage(), bodyFrames, uiSprites, screenHeight - softKeyHeight - 30);
			if (saveWriter.isOk()) {
				// Only a successful reply stores field 0 as the player name and saves it; the form
				// fields are dropped either way.
				playerName = inputFields[0].text;
				writeRecord(0, slotIndex);
				setSoftKeys(1, -1);
			} else {
				setSoftKeys(-1, 0);
			}
			saveWriter.clearMessages();
			inputFields = null;
			return;

		case 30:
			stopSound(0);
			scene = null;
			inputMode = 7;
			setSoftKeys(1, 0);
			nameInput = new MultiTapField(this, 8, 1, "");
			return;

		case 31:
			inputMode = 0;
			setSoftKeys(-1, -1);
			saveWriter.reset();
			saveWriter.addMessage(playerName);
			saveWriter.addMessage(nameInput.text);
			messagePanel = createPanel(getText(438), bodyFrames, uiSprites, screenHeight - softKeyHeight - 30);
			saveWriter.send(12);
			timer = 0;
			return;

		case 32:
			messagePanel = createPanel(saveWriter.statusMessage(), bodyFrames, uiSprites, screenHeight - softKeyHeight - 30);
			if (saveWriter.isOk())
				setSoftKeys(1, -1);
			else
				setSoftKeys(-1, 0);
			saveWriter.clearMessages();
			return;

		case 33:
			messagePanel = createPanel(getText(439), bodyFrames, uiSprites, screenHeight - softKeyHeight - 30);
			setSoftKeys(1, 0);
			return;

		case 34: {
			setSoftKeys(-1, -1);
			saveWriter.reset();
			saveWriter.addMessage(playerName);
			saveWriter.addMessage(nameInput.text);
			saveWriter.addMessage(Integer.toString(averageScore()));
			saveWriter.addMessage(Integer.toString(averageHistory()));
			saveWriter.addMessage(Integer.toString(totalPlayed));
			saveWriter.addMessage(Integer.toString(bestDailyScore));
			saveWriter.addMessage(Integer.toString(shiftedDays));
			// After the names, averages and counts, sends the number of games with a best score,
			// then an index and value for each. Example: bestScores starting 3, -1, 14 with the
			// rest -1 sends 2, then 0, 3, 2, 14, the raw value with the extra flag included.
			int scored = 0;
			for (int i = 0; i < bestScores.length; i++)
				if (bestScores[i] != -1)
					scored++;

			saveWriter.addMessage(Integer.toString(scored));
			for (int i = 0; i < bestScores.length; i++)
				if (bestScores[i] != -1) {
					saveWriter.addMessage(Integer.toString(i));
					saveWriter.addMessage(Integer.toString(bestScores[i]));
				}

			messagePanel = createPanel(getText(438), bodyFrames, uiSprites, screenHeight - softKeyHeight - 30);
			saveWriter.send(11);
			nameInput = null;
			timer = 0;
			return;
		}

		case 35:
			messagePanel = createPanel(saveWriter.statusMessage(), bodyFrames, uiSprites, screenHeight - softKeyHeight - 30);
			if (saveWriter.isOk())
				setSoftKeys(1, -1);
			else
				setSoftKeys(-1, 0);
			saveWriter.clearMessages();
			return;

		case 36:
			// The first entry starts the match: names come from the fields and scores start at
			// zero. Later entries return the scene to its saved position.
			if (!multiplayerActive) {
				multiplayerActive = true;
				resultNames = new String[playerCount];
				resultScores = new int[playerCount];
				for (int i = 0; i < playerCount; i++)
					resultNames[i] = inputFields[i].text;

				inputFields = null;
				scene = new SceneView(this, 3);
				scene.load();
				scene.show(300);
				return;
			}
			if (scene != null) {
				scene.restore(scene.getPosition());
				return;
			}
			break;

		case 37:
			questionSprites = ResourceLoader.loadSprites(9216, ResourceLoader.loadBytes(4113));
			messagePanel = new TextPager(this, uiSprites, getText(454), 15 + bodyFrames[0].width, 15 + bodyFrames[0].height, screenWidth - 30 - (bodyFrames[0].width << 1), screenHeight >> 1, 3);
			playerCount = 2;
			setSoftKeys(1, 0);
			return;

		case 38:
			messagePanel = new TextPager(this, uiSprites, getText(440), 15 + bodyFrames[0].width, (screenHeight >> 3) + 0, screenWidth - 30 - (bodyFrames[0].width << 1), screenHeight >> 1, 1);
			// Moves the panel up one font height for each visible line after the first.
			messagePanel.originY -= (messagePanel.visibleLines - 1) * fontHeight();
			inputMode = 7;
			if (editMode) {
				// New fields only when editMode is set: field 0 empty, the others prefilled with
				// their default names; otherwise the existing fields are reused.
				inputFields = new MultiTapField[playerCount];
				for (int i = 0; i < playerCount; i++)
					inputFields[i] = new MultiTapField(this, 8, 0, i == 0 ? "" : (new StringBuffer(String.valueOf(getText(455)))).append(i + 1).toString());

			}
			for (int i = 0; i < playerCount; i++)
				inputFields[i].enabled = i == 0;

			fieldIndex = 0;
			return;

		case 39:
			inputMode = 0;
			setSoftKeys(1, 0);
			return;

		case 40:
			releaseView();
			currentPlayer++;
			setState((byte) 11);
			return;

		case 41: {
			setSoftKeys(1, -1);
			// Bubble sort, highest score first, moving names with their scores. Example: 3, 7, 5
			// becomes 7, 5, 3.
			for (int pass = 0; pass < playerCount - 1; pass++) {
				for (int i = 0; i < playerCount - 1 - pass; i++)
					if (resultScores[i] < resultScores[i + 1]) {
						int score = resultScores[i];
						resultScores[i] = resultScores[i + 1];
						resultScores[i + 1] = score;
						String name = resultNames[i];
						resultNames[i] = resultNames[i + 1];
						resultNames[i + 1] = name;
					}

			}

			String text;
			// Equal top two scores give the tie text and no medal.
			if (resultScores[0] != resultScores[1]) {
				text = (new StringBuffer(String.valueOf(resultNames[0]))).append(" ").append(getText(442)).toString();
				medal = ResourceLoader.loadSprites(1027)[0];
			} else {
				text = getText(456);
			}
			messagePanel = new TextPager(this, uiSprites, text, 15 + bodyFrames[0].width, 0, screenWidth - 30 - (bodyFrames[0].width << 1), screenHeight, 17);
			return;
		}

		case 43: {
			// the new name must not be on the list of reserved names
			GameDisplay.readBuffer = ResourceLoader.loadBytes(1025);
			GameDisplay.readPos = 0;
			// Resource layout: an int count, then each name as a length byte followed by its
			// bytes; the scan stops at the first match.
			int count = GameDisplay.nextInt();
			nameValid = true;
			for (int i = 0; i < count; i++) {
				byte length = GameDisplay.nextByte();
				byte bytes[] = new byte[length];
				for (int j = 0; j < length; j++)
					bytes[j] = GameDisplay.nextByte();

				nameValid = !nameInput.text.equals(new String(bytes));
				if (!nameValid)
					break;
			}

			GameDisplay.readBuffer = null;
			return;
		}

		case 45:
			inputMode = 0;
			// falls through
		case 44:
			// State 45 shares this setup and differs only in inputMode and the message text.
			cursor = 0;
			loadButtonFonts();
			selectionFrames = ResourceLoader.loadSprites(5126);
			colorBytes = makeColors(16754094, 11104117);
			messagePanel = new TextPager(this, uiSprites, getText(state == 45 ? 451 : 450), 15 + bodyFrames[0].width, 15 + bodyFrames[0].width, screenWidth - 30 - (bodyFrames[0].width << 1), 172 - (bodyFrames[0].width << 1), 17);
			setSoftKeys(1, -1);
			break;

		case 46:
			inputMode = 0;
			messagePanel = new TextPager(this, uiSprites, getText(453), 15 + bodyFrames[0].width, 0, screenWidth - 30 - (bodyFrames[0].width << 1), screenHeight, 3);
			setSoftKeys(-1, 0);
			return;

		case 47:
			inputMode = 0;
			setSoftKeys(-1, 0);
			messagePanel = new TextPager(this, uiSprites, getText(457), 15 + bodyFrames[0].width, 15 + bodyFrames[0].width, screenWidth - 30 - (bodyFrames[0].width << 1), 172 - (bodyFrames[0].width << 1), 3);
			return;

		case 48:
			scene = null;
			setFaceAnimation(0);
			setSoftKeys(1, 0);
			messagePanel = createPanel(getText(429), bodyFrames, uiSprites, 172);
			return;

		case 49:
			scene = null;
			setSoftKeys(-1, 0);
			return;

		default:
			break;
		}
	}

	private void drawProfileMenu(Graphics g) {
		setFont(buttonSpritesB);
		// Eleven lines tall: heading, a blank line, then three lines per slot; an empty slot shows
		// two text lines and a gap, a named slot one line in its middle.
		int y = screenHeight - 11 * fontHeight() >> 1;
		int pad = fontHeight() >> 1;
		drawText(g, getText(343), screenWidth >> 1, y, 17);
		y += fontHeight() << 1;
		for (int slot = 0; slot < 3; slot++) {
			if (slot == menuIndex) {
				// Addition binds tighter than the shift, so the box is (fontHeight + pad) * 2
				// high, and the corner sprite is centred in that height.
				drawBorderedBox(g, selectionFrames, colorBytes, 1, screenWidth - 194 >> 1, y - pad, 194, fontHeight() + pad << 1);
				setFont(buttonSpritesA);
				cornerFrames[0].paint(g, (screenWidth - 194 >> 1) + (cornerFrames[0].width >> 1), y - pad + ((fontHeight() + pad << 1) - cornerFrames[0].height >> 1), 0);
			} else {
				setFont(buttonSpritesB);
			}
			if (saveNames[slot] == null) {
				drawText(g, (new StringBuffer(String.valueOf(getText(344)))).append(" ").append(slot + 1).toString(), screenWidth >> 1, y, 17);
				y += fontHeight();
				drawText(g, getText(345), screenWidth >> 1, y, 17);
				y += fontHeight() << 1;
			} else {
				drawText(g, saveNames[slot], screenWidth >> 1, y + (fontHeight() >> 1), 17);
				y += (fontHeight() << 1) + fontHeight();
			}
		}
	}

	public final void setSoftKeys(int left, int right) {
		leftSoftKey = left;
		rightSoftKey = right;
		// The bar height comes from the soft-key sprites and is left unchanged while none are
		// loaded.
		if (softKeySprites != null)
			softKeyHeight = softKeySprites[0].height;
	}

	private void drawSoftKeys(Graphics g) {
		if (currentState == 17)
			return;
		if (softKeySprites != null) {
			if (leftSoftKey != -1) {
				// The pressed variant of each soft-key sprite sits 4 entries after the idle one.
				int offset = !isKeyHeld((byte) 27) && !isKeyHeld((byte) 8) && (inputMode != 0 || !isKeyHeld((byte) 21)) ? 0 : 4;
				softKeySprites[leftSoftKey + offset].paint(g, 0, screenHeight, 0);
			}
			if (rightSoftKey != -1) {
				int offset = !isKeyHeld((byte) 29) && !isKeyHeld((byte) 15) && !isKeyHeld((byte) 4) ? 0 : 4;
				softKeySprites[rightSoftKey + offset].paint(g, screenWidth, screenHeight, 0);
			}
		}
	}

	public final TextPager createPanel(String text, SpriteFrame frames[], SpriteFrame textFont[], int height) {
		short border = frames[0].width;
		setFont(textFont);
		return new TextPager(this, textFont, text, 15 + border, 15 + border, screenWidth - 30 - (border << 1), height - (border << 1), 3);
	}

	public final void drawBackdrop(Graphics g) {
		if (hasBackground)
			backgroundSprite.paint(g, 0, 0, 0);
	}

	private void createView(int gameId, byte mode) {
		byte byte1 = mode;
		// Maps game ids 300 to 314 to their screens; any other id leaves activeView unchanged.
		switch (gameId) {

		case 310:
			activeView = new MiniGameScreen(this, byte1);
			break;

		case 314:
			activeView = new PuzzleScreen(this, byte1);
			break;

		case 311:
			activeView = new GameScreen(this, byte1);
			break;

		case 312:
			activeView = new PipePuzzleScreen(this, byte1);
			break;

		case 313:
			activeView = new MatchGameScreen(this, byte1);
			break;

		case 305:
			activeView = new DiceGameScreen(this, byte1);
			break;

		case 306:
			activeView = new PuzzleScreen2(this, byte1);
			break;

		case 300:
			activeView = new SlotReelScreen(this, byte1);
			break;

		case 307:
			activeView = new DirectionPickScreen(this, byte1);
			break;

		case 308:
			activeView = new DiceScreen(this, byte1);
			break;

		case 309:
			activeView = new GridPuzzleScreen(this, byte1);
			break;

		case 302:
			activeView = new SequenceScreen(this, byte1);
			break;

		case 303:
			activeView = new DropRoundScreen(this, byte1);
			break;

		case 304:
			activeView = new PairMatchScreen(this, byte1);
			break;

		case 301:
			activeView = new ArithmeticPuzzleScreen(this, byte1);
			break;

		default:
			break;
		}
	}

	public final int getTodayCount() {
		// Count of bits 0 to 2 set in today's progress nibble.
		return countHistoryBits(1);
	}

	private void releaseView() {
		if (activeView != null) {
			activeView.releaseResources();
			activeView = null;
		}
		System.gc();
	}

	private void endMultiplayer() {
		currentPlayer = -1;
		multiplayerActive = false;
		resultNames = null;
		resultScores = null;
		activeView = null;
	}

	public final void exitCurrent() {
		// A game view takes priority; the sudoku screen is released only when no game view exists.
		if (activeView != null) {
			activeView.releaseResources();
			activeView = null;
		} else if (sudokuScreen != null) {
			sudokuScreen.release();
			sudokuScreen = null;
		}
		setState((byte) 9);
	}

	private void resetDayData(int part) {
		// Every part sets isNewProfile; callers that restore an existing profile clear it
		// afterwards.
		isNewProfile = true;
		switch (part) {
		case 0:
			unlockFlags = 1;
			daysPlayed = 0;
			extraStat = 0;
			lastPlayedDay = 0;
			firstAgeSum = 0;
			thirdAgeSum = 0;
			secondAgeSum = 0;
			shiftedDays = 0;
			dayIndex = 0;
			totalPlayed = 0;
			bestDailyScore = 0;
			calendar.setTime(new Date(nowMillis));
			nowMillis = calendar.getTime().getTime();
			// startHour becomes the current hour, so today is day index 0.
			startHour = (int) (nowMillis / 3600000L);
			startMillis = nowMillis;
			lastSaveHour = 0;
			selectedIds = null;
			unlockLevel = 0;
			bestDailyScore = 0;
			streakCount = 0;
			return;

		case 1:
			// 45 bytes hold 90 days at half a byte each.
			dailyProgress = new byte[45];
			return;

		case 2:
			secondDailyScores = new byte[90];
			thirdDailyScores = new byte[90];
			firstDailyScores = new byte[90];
			dayMarks = new byte[45];
			bestScores = new byte[15];
			// -1 marks a game without a best score.
			for (int i = 0; i < bestScores.length; i++)
				bestScores[i] = -1;

			dailyResults = new byte[90];
			gameRecords = new byte[15];
			for (int i = 0; i < gameRecords.length; i++)
				gameRecords[i] = -128;

			break;

		default:
			break;
		}
	}

	// drops the oldest days so that the history keeps 90 days
	private void advanceDay() {
		int days;
		// days is how many entries to drop so today lands on index 89; the nibble arrays move days
		// / 2 whole bytes, then one more nibble when days is odd. Example: dayIndex 92 gives days
		// 3, a one-byte move then a nibble shift.
		if ((days = dayIndex - 90 + 1) >> 1 > 0) {
			for (int i = 0; i < dailyProgress.length - (days >> 1); i++)
				dailyProgress[i] = dailyProgress[i + (days >> 1)];

			for (int i = dailyProgress.length - (days >> 1); i < dailyProgress.length; i++)
				dailyProgress[i] = 0;

		}
		if (days % 2 == 1) {
			for (int i = 0; i < dailyProgress.length - 1; i++) {
				// Each byte takes its own high nibble as its low nibble and the next byte's low
				// nibble as its high one, moving every day down one place.
				dailyProgress[i] = (byte) ((dailyProgress[i] & 0xf0) >> 4);
				dailyProgress[i] += (byte) ((dailyProgress[i + 1] & 0xf) << 4);
			}

			dailyProgress[dailyProgress.length - 1] = (byte) ((dailyProgress[dailyProgress.length - 1] & 0xf0) >> 4);
		}
		if (days >> 1 > 0) {
			for (int i = 0; i < dayMarks.length - (days >> 1); i++)
				dayMarks[i] = dayMarks[i + (days >> 1)];

			for (int i = dayMarks.length - (days >> 1); i < dayMarks.length; i++)
				dayMarks[i] = 0;

		}
		if (days % 2 == 1) {
			for (int i = 0; i < dayMarks.length - 1; i++) {
				dayMarks[i] = (byte) ((dayMarks[i] & 0xf0) >> 4);
				dayMarks[i] += (byte) ((dayMarks[i + 1] & 0xf) << 4);
			}

			dayMarks[dayMarks.length - 1] = (byte) ((dayMarks[dayMarks.length - 1] & 0xf0) >> 4);
		}
		// The three sums are recomputed over the days about to be dropped, before the arrays
		// shift.
		firstAgeSum = sumAgeDelta(6, 0, days);
		secondAgeSum = sumAgeDelta(7, 0, days);
		thirdAgeSum = sumAgeDelta(8, 0, days);
		for (int i = 0; i < 90 - days; i++) {
			firstDailyScores[i] = firstDailyScores[i + days];
			secondDailyScores[i] = secondDailyScores[i + days];
			thirdDailyScores[i] = thirdDailyScores[i + days];
			dailyResults[i] = dailyResults[i + days];
		}

		for (int i = 90 - days; i < 90; i++) {
			firstDailyScores[i] = 0;
			secondDailyScores[i] = 0;
			thirdDailyScores[i] = 0;
			dailyResults[i] = 0;
		}

		shiftedDays += days;
		startHour += days * 24;
		dayIndex = 89;
		calendar.get(5);
		startMillis = startHour * 3600000L;
		writeRecord(0, slotIndex);
		writeRecord(1, slotIndex);
		writeRecord(2, slotIndex);
	}

	public final boolean writeRecord(int index, int slot) {
		switch (index) {
		case 0:
			// Record 0 layout: seven ints at offsets 0 to 27, unlockLevel at 28, language at 29
			// and 30, three ints and a short, so the slot name starts at 45; readSlotValue and
			// saveLanguage rely on these offsets. The buffer is 53 bytes plus the two name
			// lengths.
			GameDisplay.writeBuffer = new byte[53 + saveNames[slot].length() + playerName.length()];
			GameDisplay.writePos = 0;
			GameDisplay.putInt(startHour);
			GameDisplay.putInt(dayIndex);
			GameDisplay.putInt(totalPlayed);
			GameDisplay.putInt(shiftedDays);
			// The current hour is stored here and read back as lastSaveHour; dayIndex, two fields
			// earlier, comes back as lastPlayedDay.
			GameDisplay.putInt((int) (nowMillis / 3600000L));
			GameDisplay.putInt(extraStat);
			GameDisplay.putInt(unlockFlags);
			GameDisplay.putByte(unlockLevel);
			GameDisplay.putByte((byte) language);
			GameDisplay.putByte((byte) language);
			GameDisplay.putInt(firstAgeSum);
			GameDisplay.putInt(secondAgeSum);
			GameDisplay.putInt(thirdAgeSum);
			GameDisplay.putShort((short) bestDailyScore);
			GameDisplay.putString(saveNames[slot]);
			GameDisplay.putString(playerName);
			// Writes streakCount + 1 when lastPlayedDay equals dayIndex, else 0; the in-memory
			// streakCount is not changed.
			GameDisplay.putByte((byte) (lastPlayedDay == dayIndex ? streakCount + 1 : 0));
			if (selectedIds != null) {
				// Ids are stored as offsets from 300, one byte each.
				for (int i = 0; i < selectedIds.length; i++)
					GameDisplay.putByte((byte) (selectedIds[i] - 300));
			}
			break;
		case 1:
			// Record 1 is the dailyProgress array itself, with no copy.
			GameDisplay.writeBuffer = dailyProgress;
			GameDisplay.writePos = 0;
			break;
		case 2:
			GameDisplay.writeBuffer = new byte[thirdDailyScores.length + secondDailyScores.length + firstDailyScores.length + dailyResults.length + gameRecords.length + dayMarks.length + bestScores.length];
			GameDisplay.writePos = 0;
			for (int i = 0; i < firstDailyScores.length; i++)
				GameDisplay.putByte(firstDailyScores[i]);

			for (int i = 0; i < secondDailyScores.length; i++)
				GameDisplay.putByte(secondDailyScores[i]);

			for (int i = 0; i < thirdDailyScores.length; i++)
				GameDisplay.putByte(thirdDailyScores[i]);

			for (int i = 0; i < dailyResults.length; i++)
				GameDisplay.putByte(dailyResults[i]);

			for (int i = 0; i < gameRecords.length; i++)
				GameDisplay.putByte(gameRecords[i]);

			for (int i = 0; i < dayMarks.length; i++)
				GameDisplay.putByte(dayMarks[i]);

			for (int i = 0; i < bestScores.length; i++)
				GameDisplay.putByte(bestScores[i]);

			break;
		default:
			break;
		}
		// The record number is index + 3 * slot; the shared write buffer is released whatever the
		// result.
		boolean saved = GameDisplay.saveRecord(index + 3 * slot, GameDisplay.writeBuffer);
		GameDisplay.writeBuffer = null;
		return saved;
	}

	public final void clearRecord(int slot) {
		deleteRecord(0 + 3 * slot);
		deleteRecord(1 + 3 * slot);
		deleteRecord(2 + 3 * slot);
		saveNames[slotIndex] = null;
		playerName = "";
	}

	private Object readSlotValue(int slot, int offset) {
		// Opens the slot's first record at the given offset: 29 and 30 give the two language bytes
		// as Integer, 45 the slot name; a missing record or any other offset returns null.
		GameDisplay.readBuffer = GameDisplay.readRecord(3 * slot);
		GameDisplay.readPos = offset;
		Object obj = null;
		if (GameDisplay.readBuffer != null)
			switch (offset) {
			case 29:
				obj = new Integer(GameDisplay.nextByte());
				break;

			case 30:
				obj = new Integer(GameDisplay.nextByte());
				break;

			case 45:
				obj = GameDisplay.nextString();
				break;

			default:
				break;
			}
		GameDisplay.readBuffer = null;
		return obj;
	}

	// stores the current language in the first existing profile
	public final void saveLanguage() {
		for (int i = 0; i < 3; i++) {
			GameDisplay.readBuffer = GameDisplay.readRecord(3 * i);
			if (GameDisplay.readBuffer != null) {
				GameDisplay.writeBuffer = new byte[GameDisplay.readBuffer.length];
				System.arraycopy(GameDisplay.readBuffer, 0, GameDisplay.writeBuffer, 0, GameDisplay.readBuffer.length);
				// Only offset 30 is patched, the byte startup reads through readSlotValue.
				GameDisplay.writePos = 30;
				GameDisplay.putByte((byte) language);
				GameDisplay.saveRecord(3 * i, GameDisplay.writeBuffer);
				GameDisplay.readBuffer = null;
				GameDisplay.writeBuffer = null;
				return;
			}
		}
	}

	private boolean loadRecord(int index, int slot) {
		// A missing record returns false before any field is touched.
		GameDisplay.readBuffer = GameDisplay.readRecord(index + 3 * slot);
		if (GameDisplay.readBuffer == null)
			return false;
		GameDisplay.readPos = 0;
		switch (index) {
		case 0: {
			startHour = GameDisplay.nextInt();
			lastPlayedDay = GameDisplay.nextInt();
			totalPlayed = GameDisplay.nextInt();
			shiftedDays = GameDisplay.nextInt();
			lastSaveHour = GameDisplay.nextInt();
			extraStat = GameDisplay.nextInt();
			unlockFlags = GameDisplay.nextInt();
			unlockLevel = GameDisplay.nextByte();
			// Language is taken from the slot only during profile selection; elsewhere the byte is
			// read and dropped to keep the position.
			if (currentState == 19)
				language = GameDisplay.nextByte();
			else
				GameDisplay.nextByte();
			GameDisplay.nextByte();
			firstAgeSum = GameDisplay.nextInt();
			secondAgeSum = GameDisplay.nextInt();
			thirdAgeSum = GameDisplay.nextInt();
			bestDailyScore = GameDisplay.nextShort();
			startMillis = startHour * 3600000L;
			// Skips the stored slot name, already held in saveNames.
			GameDisplay.nextString();
			playerName = GameDisplay.nextString();
			streakCount = GameDisplay.nextByte();
			long nowHour = nowMillis / 3600000L;
			// The saved selection is restored only when the current hour is not later than the
			// hour of the last save; otherwise selectedIds is cleared so a new trio is drawn.
			if (nowHour <= lastSaveHour) {
				selectedIds = new int[3];
				for (int i = 0; i < 3; i++)
					selectedIds[i] = GameDisplay.nextByte() + 300;

			} else {
				selectedIds = null;
			}
			// dayIndex counts calendar days, not 24-hour spans: whole days first, then the
			// day-of-month difference from the start moved forward by that many days, or one day
			// across a month change. Example: start on day 10 at 14:00, now day 12 at 09:00: 43
			// hours give 1, the moved start falls on day 11, so dayIndex = 1 + (12 - 11) = 2.
			dayIndex = (int) ((nowHour - startHour) / 24L);
			calendar.setTime(new Date((startHour + dayIndex * 24L) * 3600000L));
			int startDay = calendar.get(5);
			int startMonth = calendar.get(2);
			calendar.setTime(new Date(nowMillis));
			int today = calendar.get(5);
			if (startMonth == calendar.get(2))
				dayIndex += today - startDay;
			else
				dayIndex++;
			calendar.get(5);
			// A day other than the one saved ends the streak.
			if (lastPlayedDay != dayIndex)
				streakCount = 0;
			break;
		}
		case 1:
			dailyProgress = new byte[45];
			for (int i = 0; i < dailyProgress.length; i++)
				dailyProgress[i] = GameDisplay.nextByte();

			break;
		case 2:
			firstDailyScores = new byte[90];
			for (int i = 0; i < firstDailyScores.length; i++)
				firstDailyScores[i] = GameDisplay.nextByte();

			secondDailyScores = new byte[90];
			for (int i = 0; i < secondDailyScores.length; i++)
				secondDailyScores[i] = GameDisplay.nextByte();

			thirdDailyScores = new byte[90];
			for (int i = 0; i < thirdDailyScores.length; i++)
				thirdDailyScores[i] = GameDisplay.nextByte();

			dailyResults = new byte[90];
			for (int i = 0; i < dailyResults.length; i++)
				dailyResults[i] = GameDisplay.nextByte();

			gameRecords = new byte[15];
			for (int i = 0; i < gameRecords.length; i++)
				gameRecords[i] = GameDisplay.nextByte();

			dayMarks = new byte[45];
			for (int i = 0; i < dayMarks.length; i++)
				dayMarks[i] = GameDisplay.nextByte();

			bestScores = new byte[15];
			for (int i = 0; i < bestScores.length; i++)
				bestScores[i] = GameDisplay.nextByte();

			break;
		default:
			break;
		}
		GameDisplay.readBuffer = null;
		return true;
	}

	public final void addScore(int index, byte score, int mode) {
		// Mode 1 stores score + 12 when it beats the decoded best, adding the extra flag; modes 0
		// and 2 compare against the raw stored value. Example: decoded best 5 and score 7 in mode
		// 1 store 19, read back as 7 with hasExtra 1.
		switch (mode) {
		case 1:
			if (getScore(index) < score)
				bestScores[index] = (byte) (score + 12);
			break;

		case 0:
		case 2:
			if (bestScores[index] < score)
				bestScores[index] = score;
			break;

		default:
			break;
		}
	}

	public final byte getScore(int index) {
		if (bestScores[index] >= 12)
			return (byte) (bestScores[index] - 12);
		else
			return bestScores[index];
	}

	public final byte hasExtra(int index) {
		if (bestScores[index] >= 12)
			return 1;
		else
			return 0;
	}

	public final byte averageScore() {
		int i = 0;
		int j = 0;
		// Integer mean of decoded best scores over games that have one, -1 when none. Example: 5
		// and 14 (decoded 2) give 7 / 2 = 3.
		for (int k = 0; k < 15; k++)
			if (getScore(k) >= 0) {
				j += getScore(k);
				i++;
			}

		if (i == 0)
			return -1;
		else
			return (byte) (j / i);
	}

	private byte averageHistory() {
		int i = 0;
		int j = 0;
		// Integer mean of the nonzero daily results, -1 when there are none.
		for (int k = 0; k < dailyResults.length; k++)
			if (dailyResults[k] != 0) {
				i += dailyResults[k];
				j++;
			}

		if (j == 0)
			return -1;
		else
			return (byte) (i / j);
	}

	public final void markToday(int i) {
		// Sets bit i of today's nibble; a dayIndex above 89 leaves the array untouched.
		int j = dayIndex % 2 * 4;
		if (dayIndex >> 1 < dayMarks.length)
			dayMarks[dayIndex >> 1] |= 1 << i + j;
	}

	public final int getDayMark(int i) {
		// Returns the lowest set bit, 0 to 3, of day i's nibble, or -1 when none is set.
		int j = i % 2 * 4;
		if ((dayMarks[i / 2] & 1 << 0 + j) != 0)
			return 0;
		if ((dayMarks[i / 2] & 1 << 1 + j) != 0)
			return 1;
		if ((dayMarks[i / 2] & 1 << 2 + j) != 0)
			return 2;
		if ((dayMarks[i / 2] & 1 << 3 + j) != 0)
			return 3;
		return -1;
	}

	public final void setHistoryBit(int i) {
		// Bit i goes into the low nibble on even days and the high nibble on odd days; a dayIndex
		// above 89 is ignored.
		if (dayIndex >> 1 < dailyProgress.length) {
			if (dayIndex % 2 == 0) {
				dailyProgress[dayIndex >> 1] |= 1 << i;
				return;
			}
			dailyProgress[dayIndex >> 1] |= 1 << i + 4;
		}
	}

	public final int countHistoryBits(int mode) {
		// Mode 1 counts bits 0 to 2 of today's nibble; any other mode returns bit 3 as 0 or 1.
		// dayIndex must be within 0 to 89 here.
		int j = dayIndex % 2 << 2;
		if (mode == 1) {
			int k = 0;
			for (int i = 0; i < 3; i++)
				if ((dailyProgress[dayIndex / 2] & 1 << i + j) != 0)
					k++;

			return k;
		}
		if ((dailyProgress[dayIndex / 2] & 1 << 3 + j) != 0)
			return 1;
		return 0;
	}

	private void rebuildSelection(int mode) {
		int comboCount = 0;
		Vector vector = new Vector();
		// The table holds nine ints per game in id order: entry 0 is the game id and entries 6 to
		// 8 three values summed per trio.
		int table[] = (int[]) loadSpriteSet(6145, 0, 0, 1);
		switch (mode) {
		case 0: {
			byte available = 0;
			for (int i = 0; i < 15; i++)
				if (isGameUnlocked(i + 300))
					available++;

			// collect every balanced trio of unlocked games
			for (int first = 0; first < 13; first++) {
				// Indices keep first < second < third, so each trio of the 15 games is tried once.
				for (int second = first + 1; second < 14; second++) {
					for (int third = second + 1; third < 15; third++) {
						if (isGameUnlocked(first + 300) && isGameUnlocked(second + 300) && isGameUnlocked(third + 300)) {
							int max = 0;
							int min = 10;
							int total = 0;
							for (int k = 0; k < 3; k++) {
								int sum;
								if ((sum = table[first * 9 + 6 + k] + table[second * 9 + 6 + k] + table[third * 9 + 6 + k]) < min)
									min = sum;
								if (sum > max)
									max = sum;
								total += sum;
							}
							// A trio is kept when its three column sums are even enough: total *
							// 100 / (max - min + 1) reaches 125 with exactly four games unlocked,
							// else 350, and total is at least 5. Example: sums 2, 2, 2 give 600
							// and pass; 0, 1, 5 give 600 / 6 = 100 and fail.
							if (total * 100 / (max - min + 1) >= (available == 4 ? 125 : 350) & total >= 5) {
								vector.addElement(new Integer(table[first * 9 + 0]));
								vector.addElement(new Integer(table[second * 9 + 0]));
								vector.addElement(new Integer(table[third * 9 + 0]));
								comboCount++;
							}
						}
					}
				}
			}

			// A random kept trio is chosen and its three ids are stored in shuffled order.
			int start = (random.nextInt() >>> 1) % comboCount * 3;
			selectedIds = (int[]) shuffleIndices(3, 3, 3);
			for (int i = 0; i < 3; i++)
				selectedIds[i] = ((Integer) vector.elementAt(start + selectedIds[i])).intValue();

			break;
		}

		case 1:
			break;

		default:
			writeRecord(0, slotIndex);
			return;
		}
		int unlocked = 0;
		for (int i = 0; i < 15; i++)
			if ((0x711 & achievementMask & 1 << i) != 0)
				unlocked++;

		// testGameId rotates by day through the unlocked games among bits 0, 4, 8, 9 and 10.
		// Example: three such games and dayIndex 7 give pick 1, the second in bit order.
		int pick = dayIndex % unlocked;
		int seen = -1;
		for (int i = 0; i < 15; i++)
			if ((0x711 & achievementMask & 1 << i) != 0 && ++seen == pick)
				testGameId = table[i * 9 + 0];

		writeRecord(0, slotIndex);
	}

	private int pickSelectedId() {
		// Today's count of progress bits indexes the next game of the trio.
		return selectedIds[countHistoryBits(1)];
	}

	public final int randomInRange(int i, int j) {
		// Both ends are included; randomInRange(3, 5) returns 3, 4 or 5.
		if (i == j)
			return i;
		else
			return i + (random.nextInt() >>> 1) % (1 + j - i);
	}

	public final boolean isGameUnlocked(int i) {
		if (cheatUnlocked)
			return true;
		if ((achievementMask & 1 << i - 300) != 0)
			return true;
		else
			return false;
	}

	public final boolean applyAchievement(int type, int param) {
		// unlockText is cleared first, so it only ever lists what this call unlocked.
		unlockText = "";
		int oldFlags = unlockFlags;
		switch (type) {

		case 0:
		case 1:
			if (unlockLevel >= 7)
				return false;
			// Types 0 and 1 raise unlockLevel by one, up to 7, and set that bit, so bits 1 to 7
			// are added in order.
			unlockFlags |= 1 << ++unlockLevel;
			break;

		case 2: {
			boolean flag = false;
			if ((unlockFlags & 0x100) == 0) {
				unlockFlags |= 0x100;
				flag = true;
			}
			// Type 2 sets 0x100 on first use and 0x200 when param is at most 60; it returns false
			// only when neither is new.
			if (param <= 60 && (unlockFlags & 0x200) == 0) {
				unlockFlags |= 0x200;
				flag = true;
			}
			if (!flag)
				return false;
			break;
		}

		case 3:
			if (param > 144 && (unlockFlags & 0x400) == 0) {
				unlockFlags |= 0x400;
				break;
			}
			return false;

		default:
			break;
		}
		recomputeAchievementMask();
		writeRecord(0, slotIndex);
		int changed;
		// & binds tighter than ^, so this is the change in the low 11 bits; only changed bits are
		// announced, and any other type still saves but returns false.
		if ((changed = oldFlags & 0x7ff ^ unlockFlags & 0x7ff) != 0) {
			showAchievements(changed);
			return true;
		}
		return false;
	}

	private void recomputeAchievementMask() {
		// Each unlockFlags bit opens a fixed set of games; bit 0 gives 0x511, games 300, 304, 308
		// and 310.
		achievementMask = 0;
		if ((unlockFlags & 1) != 0)
			achievementMask |= 0x511;
		if ((unlockFlags & 2) != 0)
			achievementMask |= 0x84;
		if ((unlockFlags & 4) != 0)
			achievementMask |= 0x1800;
		if ((unlockFlags & 8) != 0)
			achievementMask |= 0x4000;
		if ((unlockFlags & 0x10) != 0)
			achievementMask |= 0x20;
		if ((unlockFlags & 0x20) != 0)
			achievementMask |= 2;
		if ((unlockFlags & 0x40) != 0)
			achievementMask |= 0x2000;
		if ((unlockFlags & 0x80) != 0)
			achievementMask |= 8;
		if ((unlockFlags & 0x100) != 0)
			achievementMask |= 0x40;
		if ((unlockFlags & 0x200) != 0)
			achievementMask |= 0x200;
		if ((unlockFlags & 0x400) != 0)
			achievementMask |= 0x8000;
	}

	private void showAchievements(int i) {
		// Appends, in bit order, one or more newline-ended text lines for each set bit of the
		// changed mask.
		if ((i & 1) != 0)
			unlockText = (new StringBuffer(String.valueOf(unlockText)))
					.append(getText(32)).append("\n").append(getText(30)).append("\n")
					.append(getText(22)).append("\n").append(getText(26)).append("\n")
					.toString();
		if ((i & 2) != 0)
			unlockText = (new StringBuffer(String.valueOf(unlockText)))
					.append(getText(29)).append("\n").append(getText(24)).append("\n")
					.toString();
		if ((i & 4) != 0)
			unlockText = (new StringBuffer(String.valueOf(unlockText)))
					.append(getText(34)).append("\n").append(getText(33)).append("\n")
					.toString();
		if ((i & 8) != 0)
			unlockText = (new StringBuffer(String.valueOf(unlockText)))
					.append(getText(36)).append("\n").toString();
		if ((i & 0x10) != 0)
			unlockText = (new StringBuffer(String.valueOf(unlockText)))
					.append(getText(27)).append("\n").toString();
		if ((i & 0x20) != 0)
			unlockText = (new StringBuffer(String.valueOf(unlockText)))
					.append(getText(23)).append("\n").toString();
		if ((i & 0x40) != 0)
			unlockText = (new StringBuffer(String.valueOf(unlockText)))
					.append(getText(35)).append("\n").toString();
		if ((i & 0x80) != 0)
			unlockText = (new StringBuffer(String.valueOf(unlockText)))
					.append(getText(25)).append("\n").toString();
		if ((i & 0x100) != 0)
			unlockText = (new StringBuffer(String.valueOf(unlockText)))
					.append(getText(28)).append("\n").toString();
		if ((i & 0x200) != 0)
			unlockText = (new StringBuffer(String.valueOf(unlockText)))
					.append(getText(31)).append("\n").toString();
		if ((i & 0x400) != 0)
			unlockText = (new StringBuffer(String.valueOf(unlockText)))
					.append(getText(452)).append("\n").toString();
	}

	public final void setFaceAnimation(int i) {
		setAnimation(4, 5120, i);
	}

	public final Object shuffleIndices(int count, int shuffleRounds,
			int outputLength) {
		// Starts from 0 to count - 1, then each round swaps every position with a random one;
		// returns the first outputLength entries, so outputLength must not exceed count.
		int indices[] = new int[count];
		for (int i = 0; i < count; i++)
			indices[i] = i;

		for (int round = 0; round < shuffleRounds; round++) {
			for (int k = 0; k < count; k++) {
				int l = (random.nextInt() >>> 1) % count;
				int swap = indices[l];
				indices[l] = indices[k];
				indices[k] = swap;
			}
		}

		int result[] = new int[outputLength];
		System.arraycopy(indices, 0, result, 0, outputLength);
		return result;
	}

	private boolean tryCatchUpDay() {
		// Days 90 to 179 are shifted by advanceDay. From day 180 every stored day is outside the
		// window: the sums are taken over all 90 days, the daily arrays reset, and the profile
		// moved forward as advanceDay would.
		if (dayIndex >= 90 && dayIndex < 180) {
			loadRecord(1, slotIndex);
			loadRecord(2, slotIndex);
			advanceDay();
			return true;
		}
		if (dayIndex >= 180) {
			int days = dayIndex - 90 + 1;
			loadRecord(2, slotIndex);
			firstAgeSum = sumAgeDelta(6, 0, firstDailyScores.length);
			secondAgeSum = sumAgeDelta(7, 0, firstDailyScores.length);
			thirdAgeSum = sumAgeDelta(8, 0, firstDailyScores.length);
			resetDayData(1);
			resetDayData(2);
			// resetDayData set isNewProfile; an existing profile clears it again.
			isNewProfile = false;
			shiftedDays += days;
			startHour += days * 24;
			startMillis = startHour * 3600000L;
			dayIndex = 89;
			calendar.get(5);
			writeRecord(0, slotIndex);
			writeRecord(1, slotIndex);
			writeRecord(2, slotIndex);
			return true;
		}
		// false means only record 0 has been loaded so far.
		return false;
	}

	public final String readAppProperty(String name) {
		return midlet.getAppProperty(name);
	}

	public static byte[] makeColors(int color1, int color2) {
		// Packs two 0xRRGGBB colours into six bytes, first colour first: 0x102030 becomes 0x10,
		// 0x20, 0x30. drawBorderedBox uses the first as inner fill and the second as outer.
		byte[] colors = new byte[] { (byte) (color1 >> 16 & 0xFF),
				(byte) (color1 >> 8 & 0xFF), (byte) (color1 & 0xFF),
				(byte) (color2 >> 16 & 0xFF), (byte) (color2 >> 8 & 0xFF),
				(byte) (color2 & 0xFF) };
		return colors;
	}

	private String buildGreeting() {
		// The first match wins: 7 or 30 counted days, a streak of 6 or more, a streak of exactly
		// 3; otherwise half the time a time-of-day text and half the time one of twelve general
		// texts.
		String name = saveNames[slotIndex];
		if (daysPlayed == 7)
			return getText(399);
		if (daysPlayed == 30)
			return (new StringBuffer(String.valueOf(getText(394)))).append(name).append(getText(395)).toString();
		if (streakCount >= 6)
			return (new StringBuffer(String.valueOf(getText(396)))).append(name).append(getText(397)).append(streakCount).append(getText(398)).toString();
		if (streakCount == 3)
			return getText(400);
		if ((random.nextInt() >>> 1) % 2 == 0) {
			int j = (random.nextInt() >>> 1) % 2;
			int i;
			// Hour bands 6 to 11, 12 to 17, 18 to 23 and 0 to 5 select text 401, 405, 409 or 413
			// plus a random 0 or 1, with the closing text two entries later.
			if (calendar.get(11) >= 6 && calendar.get(11) < 12)
				i = 401 + j;
			else if (calendar.get(11) >= 12 && calendar.get(11) < 18)
				i = 405 + j;
			else if (calendar.get(11) >= 18 && calendar.get(11) < 24)
				i = 409 + j;
			else
				i = 413 + j;
			return (new StringBuffer(String.valueOf(getText(i)))).append(name).append(getText(i + 2)).toString();
		}
		int k = (random.nextInt() >>> 1) % 12;
		int l;
		// Texts from 379 on (k of 9 or more) drop the name and k = 11 is prefixed with the title;
		// each closing text sits 12 entries after its opening one.
		if ((l = 370 + k) >= 379)
			name = "";
		return (new StringBuffer(String.valueOf(k == 11 ? gameTitle : ""))).append(getText(l)).append(name).append(getText(l + 12)).toString();
	}

	public final void onResponse(int mode, byte response[]) {
		// A negative mode is stored as the status without parsing the reply.
		saveWriter.status = mode;
		if (mode >= 0)
			saveWriter.parseStatus(response);
	}

	public final int getLastScore() {
		byte last = 0;
		// Walks back from today to the latest nonzero result; 0 when there is none.
		for (int day = dayIndex; day >= 0; day--)
			if (dailyResults[day] != 0) {
				last = dailyResults[day];
				break;
			}

		return last;
	}

	public final int getAgeDelta(int index, int day) {
		// Divides a day's byte by 12, rounding up remainders of 6 or more (5 or more for index 8);
		// a nonzero value below 7 that was not rounded up gives -1 and zero gives 0. Examples: 30
		// gives 3; 17 gives 1, or 2 for index 8; 5 gives -1, or 1 for index 8.
		switch (index) {

		case 6: {
			int j = firstDailyScores[day] / 12;
			if (firstDailyScores[day] == 0)
				j = 0;
			else if (firstDailyScores[day] % 12 >= 6)
				j++;
			else if (firstDailyScores[day] < 7)
				j = -1;
			return j;
		}

		case 7: {
			int j = secondDailyScores[day] / 12;
			if (secondDailyScores[day] == 0)
				j = 0;
			else if (secondDailyScores[day] % 12 >= 6)
				j++;
			else if (secondDailyScores[day] < 7)
				j = -1;
			return j;
		}

		case 8: {
			int j = thirdDailyScores[day] / 12;
			if (thirdDailyScores[day] == 0)
				j = 0;
			else if (thirdDailyScores[day] % 12 >= 5)
				j++;
			else if (thirdDailyScores[day] < 7)
				j = -1;
			return j;
		}

		default:
			return 0;
		}
	}

	private int sumAgeDelta(int index, int dayFrom, int dayTo) {
		// The running sum is clamped at zero after each day, so early negative days cannot pull it
		// below zero. Example: deltas -1, 2, -1 give 0, 2, 1.
		int sum = 0;
		for (int i = dayFrom; i < dayTo; i++) {
			sum += getAgeDelta(index, i);
			if (sum < 0)
				sum = 0;
		}
		return sum;
	}

	private void loadSounds() {
		loadSound(0, 7170, -1, 0);
		loadSound(1, 7171, -1, 0);
		loadSound(3, 7168, 1, 0);
		loadSound(4, 7169, 1, 0);
		loadSound(5, 7172, 1, 0);
	}

	public final void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
		if (soundPlayer != null)
			soundPlayer.setEnabled(enabled);
	}

	private void loadSound(int index, int recordId, int repeat, int mode) {
		soundPlayer.load(index, recordId, repeat, mode);
	}

	public final void playTrack(int channel, int trackIndex) {
		// Nothing happens with sound off or a negative index; a track already playing is left
		// alone except tracks 3 and 4, which restart on every call.
		if (soundEnabled && trackIndex >= 0) {
			currentTrack = trackIndex;
			if (!soundPlayer.isPlaying(trackIndex) || trackIndex == 3
					|| trackIndex == 4)
				soundPlayer.play(trackIndex);
		}
	}

	public final void stopSound(int index) {
		// The index is ignored; the player is stopped and currentTrack cleared only while sound is
		// on.
		if (soundEnabled) {
			currentTrack = -1;
			soundPlayer.stop();
		}
	}

	public final void loadLanguage() {
		int textBank = 0;
		// Languages 0 to 4 choose a text bank; any other value passes bank 0 to loadTexts.
		switch (language) {
		case 0:
			textBank = 11264;
			break;
		case 1:
			textBank = 12288;
			break;
		case 2:
			textBank = 13312;
			break;
		case 3:
			textBank = 14336;
			break;
		case 4:
			textBank = 15360;
			break;
		default:
			break;
		}
		loadTexts(textBank);
		// Pause and notice lines are wrapped to nine tenths of the screen width here, so they
		// follow the language; the gallery is rebuilt and left null when its entries fail to load.
		pauseLines = TextPager.wrapText(this, null, screenWidth * 9 / 10, getText(431), true);
		TextPager.wrapText(this, null, screenWidth * 9 / 10, getText(screenWidth > screenHeight ? 470 : 469), true);
		noticeLines = TextPager.wrapText(this, null, screenWidth * 9 / 10, getText(471), true);
		gallery = new GalleryView(this);
		if (!gallery.loadEntries())
			gallery = null;
	}

	public final void loadFonts() {
		// Each set is loaded only when missing, so repeated calls reuse what is already held.
		loadButtonFonts();
		if (uiSprites == null) {
			uiSprites = ResourceLoader.loadSprites(4099,
					ResourceLoader.loadBytes(4113));
		}
		if (uiSpritesAlt == null) {
			uiSpritesAlt = ResourceLoader.loadSprites(4099,
					ResourceLoader.loadBytes(4114));
		}
		if (fontSprites == null) {
			fontSprites = ResourceLoader.loadSprites(4098);
		}
	}

	public final void loadButtonFonts() {
		if (buttonSpritesA == null) {
			buttonSpritesA = ResourceLoader.loadSprites(3076,
					ResourceLoader.loadBytes(3094));
		}
		if (buttonSpritesB == null) {
			buttonSpritesB = ResourceLoader.loadSprites(3076,
					ResourceLoader.loadBytes(3095));
		}
		if (checkSprites == null) {
			checkSprites = ResourceLoader.loadSprites(3076,
					ResourceLoader.loadBytes(3096));
		}
		// Radio sprites are loaded only when a gallery exists.
		if (gallery != null && radioSprites == null) {
			radioSprites = ResourceLoader.loadSprites(3076,
					ResourceLoader.loadBytes(4115));
		}
	}

	public final void releaseSprites() {
		questionSprites = null;
		uiSprites = null;
		uiSpritesAlt = null;
		buttonSpritesA = null;
		buttonSpritesB = null;
		radioSprites = null;
		checkSprites = null;
	}

	public final void releaseButtonSprites() {
		buttonSpritesA = null;
		buttonSpritesB = null;
		radioSprites = null;
		checkSprites = null;
	}

	public final void loadBackdrop() {
		backgroundSprite = ResourceLoader.loadSprites(3074)[0];
	}

	public final void releaseBackdrop() {
		backgroundSprite = null;
	}

	public final Object loadSpriteSet(int recordId, int offset, int countBits,
			int valueBits) {
		// A leading type byte picks the layout: 1 is one array with a count, 2 a table of rows
		// each with its own length; any other type returns null.
		GameDisplay.readBuffer = ResourceLoader.loadBytes(recordId);
		GameDisplay.readPos = offset;
		switch (GameDisplay.nextByte()) {
		case 1:
			return readIntArray(readInt(countBits), valueBits);
		case 2: {
			int rows = readInt(countBits);
			int table[][] = new int[rows][];
			for (int i = 0; i < rows; i++) {
				int length = readInt(countBits);
				table[i] = new int[length];
				System.arraycopy(readIntArray(length, valueBits), 0, table[i], 0, length);
			}
			return table;
		}
		default:
			return null;
		}
	}

	private static int readInt(int bits) {
		// Width 1 reads an int; any other width reads a byte and adds 128, mapping -128 to 127
		// onto 0 to 255.
		switch (bits) {
		case 1:
			return GameDisplay.nextInt();
		default:
			return GameDisplay.nextByte() + 128;
		}
	}

	private int[] readIntArray(int length, int bits) {
		int array[] = new int[length];
		for (int i = 0; i < length; i++)
			array[i] = readInt(bits);

		return array;
	}
}
