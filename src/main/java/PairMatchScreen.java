/*
 * Runs a ten-round matching game in which nine text cells appear in a 3×3 grid and the player must
 * press every cell that belongs to the announced category. sequence holds each of six categories
 * twice in shuffled order, and round r uses sequence[r]. buildBoard fills cellGrid with a random
 * count of matching cells plus decoys and creates a TextPager for each cell. Each key press sets
 * selectedIndex and answerPending; the next update calls checkSelection. A match hides the cell,
 * finding them all scores the round, and a non-match or timeout ends it.
 */
import javax.microedition.lcdui.Graphics;

public final class PairMatchScreen extends GameScene
{
	
	public PairMatchScreen(BrainGameCanvas brain_game_canvas, byte session)
	{
		super(brain_game_canvas, session);
		title = new StringBuffer("- ").append(game.getText(26)).append(" -").append('\n').append(game.getText(289)).toString();
		message = game.getText(65);
		gameName = game.getText(26);
		keyMode = 1;
		computeLayout();
	}
	
	public final void releaseResources()
	{
		super.releaseResources();
		hudFrames = null;
		boardFrames = null;
		boardData = null;
		symbolFrames = null;
		tileFrames = null;
		tileData = null;
	}
	
	public final void computeLayout()
	{
		super.computeLayout();
		hudFrames = ResourceLoader.loadSprites(0x1003);
		boardFrames = ResourceLoader.loadSprites(3075);
		boardData = ResourceLoader.loadBytes(3091);
		symbolFrames[0] = ResourceLoader.loadSprites(4101, ResourceLoader.loadBytes(4107));
		symbolFrames[1] = ResourceLoader.loadSprites(4101, ResourceLoader.loadBytes(4111));
		symbolFrames[2] = ResourceLoader.loadSprites(4101, ResourceLoader.loadBytes(4120));
		tileFrames[0] = ResourceLoader.loadSprites(1026, ResourceLoader.loadBytes(21517));
		tileFrames[1] = ResourceLoader.loadSprites(1026, ResourceLoader.loadBytes(3086));
		tileFrames[2] = ResourceLoader.loadSprites(1026, ResourceLoader.loadBytes(3090));
		tileData[0] = ResourceLoader.loadBytes(21517);
		tileData[1] = ResourceLoader.loadBytes(3086);
		tileData[2] = ResourceLoader.loadBytes(3090);
		// Builds the pairs 0,0,1,1,…,5,5 before shuffling; ten of the twelve entries are used.
		for (int i = 0, k = 0; i < 6; i++, k += 2)
		{
			sequence[k] = i;
			sequence[k + 1] = i;
		}
		
		shuffle(sequence, 5);
		bonus = 0;
		scale = 10;
		// Ten rounds each get one answer timeout.
		timeLimit = 10 * (int) answerTimeout;
		setState(0);
	}
	public final void setLayoutMode(int session)
	{
		super.setLayoutMode(session);
		// Three columns with two 1-pixel gaps; a width of 240 gives 79 per cell.
		cellWidth = (width - 3) / 3;
		// Subtraction binds before the shift, so this is ((screenHeight - 152) >> 1) - 50; a
		// height of 320 gives 34.
		y = (game.screenHeight - 150 - 2 >> 1) - 50;
		
		// Keeps the 200-pixel block of rows inside the area, 3 pixels above its bottom.
		if(y + 200 > originY + height)
			y = (originY + height) - 200 - 3;
	}
	public final void paint(Graphics graphics)
	{
		super.paint(graphics);
		switch(state)
		{
		case 3: // '\003'
			drawProgress(graphics);
			drawTiles(graphics);
			drawBlinkHint(graphics);
			break;

		case 8: // '\b'
			drawTiles(graphics);
			break;

		case 7: // '\007'
			graphics.setColor(0xffffff);
			graphics.fillRect(originX, originY, width, height);
			drawTiles(graphics);
			drawAnswerMark(graphics, markX, markY, pendingCount);
			break;
		}
	}
	public final void update()
	{
		super.update();
		handleKey(BrainGameCanvas.keyFlags);
		switch(state)
		{
		case 3: // '\003'
		default:
			break;

		case 5: // '\005'
			setState(6);
			break;
		case 6:
			setState(8);
			break;
			
		case 7: // '\007'
			if(elapsed >= duration)
			{
				// roundCount runs 0..9, so the game ends after the tenth feedback.
				if(roundCount == 9)
				{
					setState(9);
					return;
				}
				roundCount++;
				setState(6);
			}
			break;

		case 8: // '\b'
			if(complete)
			{
				pendingCount = 0;
				setState(7);
			}
			// A press is checked on the next tick, and checkSelection returns 0 while matches
			// remain.
			if(answerPending)
			{
				answerPending = false;
				switch(checkSelection())
				{
				default:
					break;

				case 1: // '\001'
					bonus++;
					pendingCount = 1;
					setState(7);
					return;

				case -1: 
					pendingCount = 0;
					setState(7);
					break;
				}
			}
			break;

		case 12: // '\f'
			game.exitCurrent();
			break;
		}
	}
		
	public final void setState(int session)
	{
		super.setState(session);
		switch(state)
		{
		case 5: // '\005'
			setLayoutMode(2);
			break;

		case 3: // '\003'
			setLayoutMode(1);
			buildBoard();
			break;

		case 7: // '\007'
			timeSpent += elapsed;
			playAnswerSound(pendingCount);
			duration = feedbackDuration;
			resetTimer();
			break;
		case 8: // '\b'
			duration = answerTimeout;
			resetTimer();
			break;
		case 6:
			buildBoard();
			break;
		}
	}
	private void drawTiles(Graphics graphics)
	{
		drawFramed(graphics, boardFrames, boardData);
		for(int i = 0; i < 9; i++)
			if(cellGrid[i][3] != 3)
			{
				BrainGameCanvas.drawBorderedBox(graphics, tileFrames[cellGrid[i][2]], tileData[cellGrid[i][2]], 1, cellWidgets[i].originX - 1, cellWidgets[i].originY, cellWidth, 50);
				cellWidgets[i].paint(graphics);
			}
	}
	private void buildBoard()
	{
		// Each row holds category, text variant 0..9, tile style 0..2, and a found flag (3 means
		// found and hidden).
		cellGrid = new int[9][4];
		int leftCol[] = new int[10];
		int rightCol[] = new int[5];
		int grid[] = new int[cellGrid.length];
		for(int i = 0; i < grid.length; i++)
			grid[i] = i;
		
		for(int i = 0; i < 10; i++)
			leftCol[i] = i;
		
		shuffle(grid, 5);
		shuffle(leftCol, 5);
		correctAnswer = sequence[roundCount];
		// the other symbols, skipping the correct one
		int i = 0;
		// Fills the five decoy categories from 0..5 and skips correctAnswer; for correctAnswer 2
		// it yields {0,1,3,4,5}, and for 5 the skip never triggers, yielding {0,1,2,3,4}.
		for(int numVal = 0; i < rightCol.length; i++)
			if(i != correctAnswer)
				rightCol[i] = numVal++;
			else
			{
				rightCol[i] = ++numVal;
				numVal++;
			}
		
		shuffle(rightCol, 5);
		// Later rounds (roundCount 6 and up) ask for more matching cells. At difficulty 0 the
		// second draw replaces the first.
		if(roundCount < 6)
			switch(difficulty)
			{
			case 0: // '\0'
				correctCount = game.randomInRange(2, 3);
				break;

			case 1: // '\001'
				correctCount = 3;
				break;

			case 2: // '\002'
				correctCount = game.randomInRange(2, 3);
				break;
			}
		else
			switch(difficulty)
			{
			case 0: // '\0'
				correctCount = game.randomInRange(2, 3);	
				correctCount = game.randomInRange(3, 4);
				break;

			case 1: // '\001'
				correctCount = game.randomInRange(4, 5);
				break;

			case 2: // '\002'
				correctCount = game.randomInRange(3, 4);
				break;
		}
		// Matching cells take the first shuffled positions in grid and distinct text variants.
		for(i = 0; i < correctCount; i++)
		{
			cellGrid[grid[i]][0] = correctAnswer;
			cellGrid[grid[i]][1] = leftCol[i];
			cellGrid[grid[i]][2] = game.randomInRange(0, 2);
		}

		// Reshuffled so decoy variants are drawn independently; decoys never use correctAnswer, so
		// their texts still differ from the matches.
		shuffle(leftCol, 5);
		for(i = correctCount; i < cellGrid.length; i++)
		{
			cellGrid[grid[i]][0] = rightCol[game.randomInRange(0, rightCol.length - 1)];
			cellGrid[grid[i]][1] = leftCol[i];
			cellGrid[grid[i]][2] = game.randomInRange(0, 2);
		}
		int x = originX;
		int y = this.y;
		int j = 0;
		do
		{
			if(j >= 9)
				break;
			// Every third cell starts a new row 51 pixels lower (50 high plus a 1-pixel gap), so
			// the first row sits at this.y + 51.
			if(j % 3 == 0)
			{
				x = originX;
				y += 51;
			}
			// Text id is 192 + variant + category × 10; category 2 with variant 7 gives 219.
			int textIndex = 192 + cellGrid[j][1] + cellGrid[j][0] * 10;
			cellWidgets[j] = new TextPager(game, symbolFrames[cellGrid[j][2]],game.getText(textIndex), x + 1, y, cellWidth, 50, 3);
			j++;
			x += cellWidth + 1;
		} while(true);
		showText((new StringBuffer(String.valueOf(game.getText(185)))).append(" ").append(game.getText(186 + correctAnswer)).toString(), hudFrames);
	}
		
	private int checkSelection()
	{
		// Pressing an already found cell marks it again without raising the count, so it returns 0
		// unless that completes the set.
		if(cellGrid[selectedIndex][0] == correctAnswer)
		{
			cellGrid[selectedIndex][3] = 3;
			int i = 0;
			for(int k = 0; k < cellGrid.length; k++)
				if(cellGrid[k][3] == 3)
					i++;
			if(i == correctCount)
				return 1;
			return 0;
		} else
		{
			return -1;
		}
	}
	public final void handleKey(int i)
	{
		super.handleKey(i);
		if(i == 0)
			return;
		
		int j = GameScene.flagToIndex(i);
		if(j == -1)
			return;
		
		switch(state)
		{
		case 8: // '\b'
			// Key 1 maps to cell 0 and key 9 to cell 8; key 0 and lower indices are ignored.
			if(j - 16 <= 0)
				return;
			selectedIndex = (j - 16) - 1;
			answerPending = true;
			break;
		}
	}
	public long answerTimeout = 8000L;
	public long feedbackDuration = 1000L;
	private SpriteFrame symbolFrames[][] = new SpriteFrame[3][];
	private SpriteFrame hudFrames[] = null;
	private SpriteFrame boardFrames[] = null;
	private SpriteFrame tileFrames[][] = new SpriteFrame[3][];
	public byte tileData[][] = new byte[3][];
	public byte boardData[];
	private int roundCount = 0;
	private int sequence[] = new int[12];
	private int cellGrid[][];
	public int correctCount = 0;
	private int cellWidth;
	/**
	 * Category announced for the round, taken from sequence[roundCount].
	 */
	private int correctAnswer = -1;
	private boolean answerPending = false;
	private TextPager cellWidgets[] = new TextPager[9];
	private int y;
	private int selectedIndex = -1;
}
