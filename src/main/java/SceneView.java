/*
 * Runs the menu screens on top of AnimationPlayer. load reads the menu and item tables and the
 * shared button graphics, show picks the starting item, and update turns each frame's key flags
 * into cursor moves, item actions or a step back along the recorded path. Choosing an item
 * switches the canvas state, opens a text panel, opens a statistics page, or records the current
 * frame and enters a sub-menu so back() can return to it. While page is nonzero, keys, soft keys
 * and painting all go to the CalendarScreen instead of the list.
 */
import javax.microedition.lcdui.Graphics;

// The menus: the tables of resource 5121 (menus, then their items), the cursor and the recorded path
// of AnimationPlayer, the actions of the items and the statistics pages of a CalendarScreen.
// Modes: 0 first start (language), 1 sound question, 3 main menu and the multiplayer game list.
public final class SceneView extends AnimationPlayer {

	/**
	 * Created by the first statistics item and then reused, keeping its loaded data and layout for
	 * later pages.
	 */
	private CalendarScreen stats;
	/**
	 * Id of the open statistics page, or 0 while the list is shown; only ids of 1500 and up are
	 * stored here, so 0 never names a page.
	 */
	private int page;

	public SceneView(BrainGameCanvas game, int mode) {
		this.game = game;
		this.mode = mode;
	}

	public final void load() {
		loadTable(1, 5121, 0);
		// The item table is read at GameDisplay.readPos as the first load leaves it, so these two
		// calls keep this order.
		loadTable(0, 5121, GameDisplay.readPos);
		prepareObjects();
		preparePath();
		// games free the button fonts and the selection box
		game.loadButtonFonts();
		// paint relies on these selection frames and colours being set on the canvas.
		game.selectionFrames = ResourceLoader.loadSprites(5126);
		game.colorBytes = BrainGameCanvas.makeColors(16754094, 11104117);
	}

	// opens a menu, or in the main menu the item recorded when the player left it
	public final void show(int entryId) {
		// Reselects the entry and item stored in slot pathLength without changing pathLength, then
		// clears pathSaved so the next show seeks normally.
		if (mode == 3 && game.pathSaved && !game.multiplayerActive) {
			selectEntry(pathEntryIds[pathLength], indexOfFrame(pathEntryIds[pathLength], pathFrameIds[pathLength]));
			game.pathSaved = false;
		} else {
			seekToEntry(entryId);
		}
		setKeys();
	}

	public final void update() {
		int keys = BrainGameCanvas.keyFlags;
		byte state = BrainGameCanvas.currentState;
		if (page != 0) {
			// On a statistics page, keys in mask 0x1000a0 close it and return to the list; all
			// other keys go to the page.
			if ((keys & 0x1000a0) != 0)
				page = 0;
			else
				stats.handleKey(keys, page);
		} else {
			updateCursor(keys);
			// Bit 1 chooses the current item and bit 0x10 steps back; choosing wins when both are
			// set.
			if ((flags & 1) != 0)
				act(currentId, currentParam);
			else if ((flags & 0x10) != 0)
				back();
		}
		// Soft keys are reset only if the state did not change, so an action that switched screens
		// keeps the keys its new screen set.
		if (BrainGameCanvas.currentState == state)
			setKeys();
	}

	private void act(int id, int param) {
		// In mode 0 every item is a language, and its parameter is the language number.
		if (mode == 0) {
			game.language = param;
			game.setState((byte) 3);
			return;
		}
		switch (id) {
		case 100:
		case 101:
			game.setSoundEnabled(param == 1);
			// Mode 1 is the first-start sound question, which moves on to state 5; elsewhere the
			// choice plays track 0 and returns to the previous menu.
			if (mode == 1) {
				game.setState((byte) 5);
				return;
			}
			game.playTrack(0, 0);
			back();
			return;

		case 200:
			// With three or more counted today, the item shows the text its parameter names
			// instead of starting.
			if (game.getTodayCount() >= 3) {
				textPage(param);
				return;
			}
			game.puzzleLevel = 2;
			game.setState((byte) 12);
			return;

		case 201:
			if (game.countHistoryBits(0) != 0) {
				textPage(param);
				return;
			}
			BrainGameCanvas.currentGameId = game.testGameId;
			game.puzzleLevel = 2;
			game.setState((byte) 14);
			return;

		case 203:
			game.setState((byte) 23);
			return;

		case 205:
			game.exitApp(3);
			return;

		case 206:
			game.setState((byte) 48);
			return;

		case 209:
			game.setState((byte) 19);
			return;

		case 400:
		case 401:
		case 402:
			// the game or Sudoku recorded before the level menu
			id = pathFrameIds[pathLength - 1];
			// The level menu's parameter is the level; 501 opens state 16, other games start in
			// state 40 with multiplayer on or 11 without.
			game.puzzleLevel = param;
			if (id == 501) {
				game.setState((byte) 16);
				return;
			}
			BrainGameCanvas.currentGameId = id;
			game.setState(game.multiplayerActive ? (byte) 40 : (byte) 11);
			return;

		case 1202:
			game.setState(game.playerName.length() == 0 ? (byte) 26 : (byte) 30);
			return;

		case 1300:
			back();
			return;

		case 1301:
			game.clearRecord(game.slotIndex);
			game.setState((byte) 19);
			return;
		}
		// Text items 700-708 and statistics pages from 1500 up are handled before the lock test,
		// so only the remaining ids can be refused as locked.
		if (id >= 700 && id <= 708) {
			textPage(param);
		} else if (id >= 1500) {
			if (stats == null) {
				stats = new CalendarScreen(game);
				stats.loadData();
				// Laid out once with a 15-pixel margin on every side: a 240x320 screen gives a
				// 210x290 area.
				stats.layout(game.bodyFrames, 15, 15, game.screenWidth - 30, game.screenHeight - 30);
			}
			stats.prepare(id);
			page = id;
		} else if (!game.isGameUnlocked(id == 501 ? 315 : id)) {
			// a locked game (Sudoku is item 315 of the unlocks)
			game.playTrack(0, 4);
		} else {
			// Pushes the current frame before entering the sub-menu the parameter names, so back()
			// can restore this item.
			recordFrame();
			seekToEntry(param);
		}
	}

	private void back() {
		// Pops one level and reselects the item recorded there; at the root outside multiplayer
		// nothing happens.
		if (pathLength > 0) {
			pathLength--;
			selectEntry(pathEntryIds[pathLength], indexOfFrame(pathEntryIds[pathLength], pathFrameIds[pathLength]));
		} else if (game.multiplayerActive) {
			// the root of the multiplayer game list: quit multiplayer?
			game.setState((byte) 44);
		}
	}

	private void textPage(int text) {
		// The panel's height leaves the soft-key bar plus 30 pixels free.
		game.messagePanel = game.createPanel(game.getText(text), game.bodyFrames, game.uiSprites, game.screenHeight - game.softKeyHeight - 30);
		game.setState((byte) 49);
	}

	private void setKeys() {
		if (page != 0)
			game.setSoftKeys(-1, 0);
		else
			game.setSoftKeys(1, mode == 3 && (pathLength > 0 || game.multiplayerActive) ? 0 : -1);
	}

	public final int getPosition() {
		// Only the cursor offset is saved; restore reselects it in whichever entry is current.
		return frameOffset;
	}

	public final void restore(int position) {
		selectEntry(currentEntryId(), position);
		setKeys();
	}

	// the items as the profile screen draws its slots, scrolled when they do not fit
	public final void paint(Graphics g) {
		if (page != 0) {
			game.drawFrame(g);
			stats.drawPage(g, page);
			return;
		}
		if (!game.hasBackground)
			game.backgroundSprite.paint(g, 0, 0, 0);
		game.setFont(game.buttonSpritesB);
		int h = game.fontHeight();
		int pad = h >> 1;
		// With a 16-pixel font, pad is 8 and each row takes 26 pixels; on a 320-high screen with a
		// 20-pixel soft-key bar, a title (head 32) and 10-pixel arrows, rows is (300-32-20)/26 =
		// 9.
		int step = h + pad + 2;
		int arrow = game.arrowSprites[0].height;
		int title = entryParam(entryIndex);
		int head = title >= 0 ? h << 1 : 0;
		int bottom = game.screenHeight - game.softKeyHeight;
		int rows = (bottom - head - (arrow << 1)) / step;
		// Scrolls only once the cursor passes the last visible row, keeping it on the bottom row:
		// with 9 rows and frameOffset 12, first is 4.
		int first = frameOffset < rows ? 0 : frameOffset - rows + 1;
		if (rows > entryFrameCount)
			rows = entryFrameCount;
		// The subtraction binds tighter than the shift, so the whole leftover is halved to centre
		// the block: 5 items give (300-32-130)>>1 = 69.
		int y = bottom - head - rows * step >> 1;
		if (title >= 0) {
			game.drawText(g, game.getText(title), game.screenWidth >> 1, y, 17);
			y += head;
		}
		if (first > 0)
			game.drawLeftArrow(g, game.screenWidth >> 1, y - arrow);
		Object labels[] = currentObjects();
		int x = game.screenWidth - 194 >> 1;
		for (int i = first; i < first + rows; i++) {
			int id = frameIdAt(i);
			if (i == frameOffset) {
				// The box starts half a pad above the text and is h+pad tall, so the label sits
				// centred in it; the corner picture is centred vertically too.
				BrainGameCanvas.drawBorderedBox(g, game.selectionFrames, game.colorBytes, 1, x, y - (pad >> 1), 194, h + pad);
				game.cornerFrames[0].paint(g, x + (game.cornerFrames[0].width >> 1), y - (pad >> 1) + (h + pad - game.cornerFrames[0].height >> 1), 0);
			}
			if (id >= 300 && id <= 314 && !game.isGameUnlocked(id) || id == 501 && !game.isGameUnlocked(315))
				game.setFont(game.checkSprites);
			else if (id == 203)
				game.setFont(game.radioSprites);
			else
				game.setFont(i == frameOffset ? game.buttonSpritesA : game.buttonSpritesB);
			// Labels are looked up through labelIndexAt, not by row number.
			game.drawText(g, (String) labels[labelIndexAt(i)], game.screenWidth >> 1, y, 17);
			y += step;
		}
		if (first + rows < entryFrameCount)
			game.drawRightArrow(g, game.screenWidth >> 1, y + arrow);
	}
}
