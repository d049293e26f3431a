/*
 * Runs a ten-round tile-flipping puzzle. In each round setupRound builds a small reference pattern
 * in guess and a large keypad-shaped board in solution that differs from it in the cells a
 * shuffled mask marks. The player flips board cells with number keys until both arrays match or
 * answerTimeout runs out. setState and update move through numbered states: state 8 accepts keys,
 * state 7 shows the result for feedbackDelay, and state 6 builds the next round. Once roundCount
 * reaches 10 after a result, the level ends in state 9. drawBoards paints both arrays each frame
 * with the sprites that computeLayout loads and setLayoutMode measures.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class PuzzleScreen2 extends GameScene {
    /**
     * шрифт номеров тёмных клеток
     */
    private SpriteFrame[] darkTiles;

    private SpriteFrame[] lightTiles;

    private SpriteFrame[] darkTileImages;

    private SpriteFrame[] lightTileImages;

    /**
     * спрайты клеток образца
     */
    private SpriteFrame[] digitFrames;

    /**
     * палитра рамок тёмных клеток
     */
    private byte[] darkTilePalette;

    /**
     * палитра рамок светлых клеток
     */
    private byte[] lightTilePalette;

    /**
     * время отображения одной задачи
     */
    public static long answerTimeout = 8 * 1000;

    /**
     * время показа результата
     */
    public static long feedbackDelay = 1 * 1000;

    /**
     * Source of the random reference values in setupRound.
     */
    private Random rng = new Random();

    /**
     * размер клетки поля
     */
    private int cellSize;

    /**
     * Pixel step between reference-pattern cells: one digit frame width plus 1, set in
     * setLayoutMode.
     */
    private int guessSpacing;

    /**
     * Counts rounds built in state 6; the first round, built in state 3, does not increment it.
     */
    private int roundCount = 0;

    /**
     * Board the player edits: handleKey flips its cells between 0 (dark tile) and 1 (light tile);
     * 9 cells when rowMode is 0, 12 otherwise.
     */
    private int[] solution;

    /**
     * Reference pattern drawn with digitFrames; boardMatchesPattern compares solution against it
     * cell by cell.
     */
    private int[] guess;
    /**
     * Top-left pixel of the large board; placeGridBelowPattern may push gridTop further down.
     */
    private int gridLeft;

    private int gridTop;

    /**
     * rowMode 0 uses a 3x3 board labelled 1 to 9; rowMode 1 adds a fourth row of cells 11, 0, 10
     * shown as *, 0, #. differenceCount is how many mask entries setupRound sets to 0.
     */
    private int rowMode, differenceCount;
    /**
     * Set by handleKey after a flip so that update checks for a match once per key press, then
     * clears it.
     */
    private boolean answerPending = false;

    /**
     * конструктор
     * 
     * @param game
     * BrainGameCanvas
     * @param mode
     * byte
     */
    public PuzzleScreen2(BrainGameCanvas game, byte mode) {
	super(game, mode);

	title = "- " + game.getText(28) + " -" + '\n'
	        + game.getText(286);
	message = game.getText(54);
	gameName = game.getText(28);

	keyMode = 2;

	/**
	 * вычисление разметки
	 */
	computeLayout();
    }

    /**
     * освобождение ресурсов для повторного использования остальных частей
     * приложения
     */
    public final void releaseResources() {
	super.releaseResources();

	darkTiles = null;
	lightTiles = null;

	lightTilePalette = null;
	darkTilePalette = null;

	lightTileImages = null;
	darkTileImages = null;
}

/**
 * вычисление разметки
 */
public final void computeLayout() {
	super.computeLayout();

	// шрифты номеров клеток
	darkTiles = ResourceLoader.loadSprites(9217,
	        ResourceLoader
	                .loadBytes(4116));
	lightTiles = ResourceLoader.loadSprites(9217,
	        ResourceLoader
	                .loadBytes(4112));

	// Изабражения блоков
	darkTilePalette = ResourceLoader
	        .loadBytes(3088);
	lightTilePalette = ResourceLoader
	        .loadBytes(3087);

	// Each palette is also passed to drawBorderedBox in drawCell together with the image set built
	// from it, so both must be loaded together.
	darkTileImages = ResourceLoader.loadSprites(5123,
	        darkTilePalette);
	lightTileImages = ResourceLoader.loadSprites(5123,
	        lightTilePalette);


	digitFrames = ResourceLoader.loadSprites(2056);
	bonus = 0;
	scale = 10;
	// With answerTimeout at 8000 this gives 80000, ten times the per-round limit.
	timeLimit = 10 * (int) answerTimeout;
	setState(0);
    }

    private void placeGridBelowPattern()
    {
        // Bottom edge of the reference pattern (3 or 4 rows of guessSpacing plus a 2-pixel gap);
        // the board only ever moves down. Example: originY 0, guessSpacing 11, rowMode 1 gives 46,
        // so a centred gridTop of 30 becomes 46.
        int y = originY  + ( rowMode == 0 ? guessSpacing * 3 : guessSpacing * 4) + 2;
        if(y > this.gridTop)
        {
            this.gridTop = y;
        }
    }

    /*
     * Устанавливает установочные размеры ресурсов
     * 
     * @param layout int
     */
    public final void setLayoutMode(int layout) {
	super.setLayoutMode(layout);

    	// A board cell is three digit frames wide: a 10-pixel frame gives cellSize 30 and
    	// guessSpacing 11.
    	cellSize = (digitFrames[0].width)*3 + 0;
        guessSpacing = (digitFrames[0].width) +1;
        // Centres a 3x3 board (+1 pixel horizontally); with 30-pixel cells the board is 90 wide,
        // so gridLeft = originX + width/2 - 45 + 1. A fourth row is handled later by
        // placeGridBelowPattern.
        gridLeft = originX + (width>>1) - ((cellSize * 3)>>1) +1;
        gridTop = originY + (height >>1) - ((cellSize * 3)>>1);
    }

    /**
     * переопределение paint interface Canvas анимация основных кадров
     * 
     * @param g Graphics
     */
    public final void paint(Graphics g) {
	super.paint(g);

	// State 3 adds progress and the blink hint to the boards, state 7 adds the answer mark, and
	// state 8 draws only the boards while keys are accepted.
	switch (state) {
	    case 3: {
		drawProgress(g);
		drawBoards(g);
		drawBlinkHint(g);
		break;
	    }
	    case 7: {
		drawBoards(g);
		drawAnswerMark(g, markX, markY, pendingCount);
		break;
	    }
	    case 8:{
		drawBoards(g);
		break;
	    }
	}
    }

    private void drawBoards(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(originX, originY, width, height);
        // Indices run 0-8 in rowMode 0 and 1-9 in rowMode 1, so keypad digit k lands on the
        // matching cell; the same index feeds both arrays, so each pattern cell keeps its board
        // cell's row and column.
        int cellIndex = rowMode == 0 ? 0 : 1;
        for (int row = 0; row < 3; row++)
        {
            for (int col = 0; col < 3; col++)
            {
                drawCell(g, solution, cellIndex,
                         gridLeft + col * cellSize,
                         gridTop + row * cellSize, false);
                drawCell(g, guess, cellIndex,
                         originX + col * guessSpacing,
                         originY + row * guessSpacing, true);
                cellIndex++;
            }
        }
        // The fourth row follows the keypad order *, 0, # by drawing cells 11, 0, 10.
        if (rowMode == 1)
        {
            drawCell(g, solution, 11, gridLeft + 0 * cellSize, gridTop + 3 * cellSize, false);
            drawCell(g, solution, 0,  gridLeft + 1 * cellSize, gridTop + 3 * cellSize, false);
            drawCell(g, solution, 10, gridLeft + 2 * cellSize, gridTop + 3 * cellSize, false);
            drawCell(g, guess, 11, originX + 0 * guessSpacing, originY + 3 * guessSpacing, true);
            drawCell(g, guess, 0,  originX + 1 * guessSpacing, originY + 3 * guessSpacing, true);
            drawCell(g, guess, 10, originX + 2 * guessSpacing, originY + 3 * guessSpacing, true);
        }
    }

    private void drawCell(Graphics g, int[] codes, int index, int px, int py, boolean guess)
    {
        // Pattern cells draw the digit frame indexed by the cell value (0 or 1), with no label.
        if (guess)
        {
            digitFrames[codes[index]].paint(g, px, py, 0);
            return;
        }
        // Board cells are dark when 0 and light otherwise, inset 2 pixels on each side.
        if (codes[index] == 0)
        {
            game.setFont(darkTiles);
            BrainGameCanvas.drawBorderedBox(g, darkTileImages, darkTilePalette, 2,
                    px + 2, py + 2, cellSize - 4, cellSize - 4);
        }
        else
        {
            game.setFont(lightTiles);
            BrainGameCanvas.drawBorderedBox(g, lightTileImages, lightTilePalette, 2, px + 2, py + 2,
                    cellSize - 4, cellSize - 4);
        }

        // rowMode 0 stores keypad cell k at index k-1, so the label adds 1 back: index 0 shows "1"
        // and index 8 shows "9".
        if (rowMode == 0) { index++; }

        String str = new StringBuffer().append(index).toString();
        if (index == 10) { str = "#"; } else if (index == 11) { str = "*"; }

        // Centres the label in the cell using the height of the font just selected.
        game.drawText(g, str, px + (cellSize >> 1),
                py + (cellSize >> 1) - (game.fontHeight() >> 1),
                Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * переводит игру из одного состояния в другое скрывает/отображает вьюшки
     * инициализация игровых отображает экран ожидания/паузы выводит экран
     * результата при переходе на новый уровень инициализирует новый уровень
     * 
     * @param state int
     */
    public final void setState(int state) {
	super.setState(state);

	switch (this.state) {
	    case 3: {
		// The first round is built here without touching roundCount.
		setLayoutMode(1);

		setupRound();
        placeGridBelowPattern();
		break;
	    }

	    case 5: {
		setLayoutMode(2);
		break;
	    }
	    case 7: {
		/**
		 * начало отсчета показа результата
		 */
		timeSpent += elapsed;
		playAnswerSound(pendingCount);

		// The result screen lasts feedbackDelay from this reset.
		duration = feedbackDelay;
		resetTimer();
		break;
	    }
	    case 8: {
		/**
		 * длинна интервала времени ожидания хода
		 */
		duration = answerTimeout;
		resetTimer();
		break;
	    }
	}
    }

    /**
     * игровое состояние
     */
    public final void update() {
	super.update();
    	// Keys are polled before the state logic, so a flip made in state 8 is checked for a match
    	// in the same frame.
    	handleKey(BrainGameCanvas.keyFlags);

	switch (state) {
	    case 5: {
		setState(6);
		break;
	    }

	    case 6: {
            // roundCount rises after setupRound, so rounds built while it is 0-4 use the easier
            // settings.
            setupRound();
            placeGridBelowPattern();
		roundCount += 1;
		setState(8);
		break;
	    }

	    case 8: {
		// A timeout records a failure (pendingCount 0); the match check below still runs in the
		// same frame.
		if ( complete)
		{
			pendingCount = 0;
			setState(7);
		}
		if( answerPending )
		{
		    // A match is only tested after a key press, never while the board is idle.
		    if(boardMatchesPattern())
		    {
			bonus++;
			pendingCount = 1;
			setState(7);
		    }
		    answerPending = false;
		}
		break;
	    }

	    case 7: {
		/**
		 * по истечении показа результата переходим к следующему раунду,
		 * после десятого завершаем уровень
		 */
		if ( elapsed >= duration) {
		    setState(6);
		    if(roundCount == 10)
			{
			    setState(9);
			    break;
			}
		    }
		break;
	    }

	    case 12: {
		game.exitCurrent();
		break;
	    }
	}
    }

    private boolean boardMatchesPattern()
    {
        // Loops over guess.length; setupRound creates both arrays with the same length.
        for (int i = 0; i < guess.length; i++)
        {
            if (solution[i] != guess[i])
            {
                return false;
            }
        }
        return true;
    }

    /**
     * обрабатывает нажатия
     * 
     * @param key int
     */
    public final void handleKey(int key) {
	super.handleKey(key);

	if (key == 0) {
	    return;
	}

	int keyIndex = GameScene.flagToIndex(key) ;
	if(keyIndex == -1) { return;}

	switch (state) {
	    case 8: {
		// After subtracting 16, key index 3 becomes cell 10 (#) and 10 becomes cell 11 (*); any
		// other index k maps to k-16, e.g. 21 becomes 5.
		if (keyIndex == 3) { keyIndex = 26; }
		if (keyIndex == 10) { keyIndex = 27; }
		keyIndex -= 16;

		if (rowMode == 0)
		{
		    // A 9-cell board has no 0, # or * cells, so those keys do nothing; the rest shift down
		    // by one, so key 1 flips index 0.
		    if (keyIndex == 0 || keyIndex == 10 || keyIndex == 11) { return; }
		    keyIndex -=1;
		}
		solution[keyIndex] = solution[keyIndex ] == 0 ? 1 : 0;
		answerPending = true;
		break;
	    }
	}
    }

    private void setupRound()
    {
      // Difficulty 0 uses 2 then 3 differences on the 3x3 board; difficulty 2 uses 3 then 4 and
      // switches to four rows; any other value uses 3 then 4 on four rows. The switch comes once
      // roundCount reaches 5.
      if (difficulty == 0)
      {
        differenceCount = (roundCount < 5) ? 2 : 3;
        rowMode = 0;
      }
      else if (difficulty == 2)
      {
        differenceCount = (roundCount < 5) ? 3 : 4;
        rowMode = (roundCount < 5) ? 0 : 1;
      }
      else
      {
        differenceCount = (roundCount < 5) ? 3 : 4;
        rowMode = 1;
      }

      solution = new int[rowMode == 0 ? 9 : 12];
      guess = new int[rowMode == 0 ? 9 : 12];
      int[] grid = new int[rowMode == 0 ? 9 : 12];
      int colorCount = 0;
      // The mask starts with differenceCount zeros before shuffle moves them; 9 cells with
      // differenceCount 2 give 0,0,1,1,1,1,1,1,1.
      for (int i = 0; i < grid.length; i++)
      {
        if (colorCount < differenceCount)
        {
          grid[i] = 0;
        }
        else
        {
          grid[i] = 1;
        }
        colorCount++;
      }
      shuffle(grid, 5);
      for (int i = 0; i < guess.length; i++)
      {
        // The unsigned shift clears the sign bit, so % 2 yields 0 or 1 and never -1.
        guess[i] = (rng.nextInt() >>> 1) % 2 ;
        // Board cells under a 0 in the mask start inverted, so the player must flip them; the
        // others start equal to the pattern.
        if (grid[i] == 0)
        {
          solution[i] = (guess[i] == 1) ?
              0 : 1;
        }
        else
        {
          solution[i] = guess[i];
        }
      }
    }
}
