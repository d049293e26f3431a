/*
 * Runs a twenty-round mental-arithmetic game in which each round shows an equation from a table of
 * operand/operator triples and the player types the result on a keypad whose digits are scrambled
 * on screen. setState sets up each phase: state 3 is a preview, state 5 picks the rounds, and
 * state 6 builds the next equation. update moves from 5 to 6 to 8, where keys are read. It then
 * goes to 7 for feedback and back to 6, and to 9 once roundIndex reaches 20. handleKey scores the
 * answer through selectedLeft/selectedRight and bonus, and paint draws whatever the current state
 * needs.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class ArithmeticPuzzleScreen extends GameScene {

    public ArithmeticPuzzleScreen(BrainGameCanvas brain_game_canvas, byte session)
    {
        super(brain_game_canvas, session);
        title = new StringBuffer("- ").append(game.getText(23)).append(" -").append('\n').append(game.getText(283)).toString();
        message = game.getText(59);
        gameName = game.getText(23);
        keyMode = 1;
        // operationTable is read as flat triples of left operand, operator code and right operand;
        // round n reads entries 3n, 3n+1 and 3n+2.
        operationTable = (int[])game.loadSpriteSet(0x1800, 0, 1, 0);
        computeLayout();
    }
    public final void computeLayout()
    {
        super.computeLayout();
        backgroundFrames = ResourceLoader.loadSprites(0x802);
        titleFrames = ResourceLoader.loadSprites(0x2401, ResourceLoader.loadBytes(4108));
        cellFrames = ResourceLoader.loadSprites(0x2401, ResourceLoader.loadBytes(4109));
        highlightFrames = ResourceLoader.loadSprites(0x2401, ResourceLoader.loadBytes(4110));
        game.loadAnimation(2048);
        // frameSize receives the bounds of the background animation, and setLayoutMode reads
        // entries 2 and 3 as its width and height.
        game.getAnimationBounds(backgroundFrames, 2048, 0, 0, frameSize);
        leftOperand = 1;
        operator = 1;
        rightOperand = 1;
        selectedLeft = -1;
        selectedRight = -1;
        roundIndex = 0;
        bonus = 0;
        cellOrder = new int[20];
        cellValues = new int[10];
        scale = 20;
        // Twenty rounds each get one answer timeout, so the default limit is 20 × 8000 = 160000.
        timeLimit = 20 * (int)answerTimeout;
        setState(0);
    }
    public final void releaseResources()
    {
        super.releaseResources();
        operationTable = null;
        backgroundFrames = null;
        titleFrames = null;
        cellFrames = null;
        highlightFrames = null;
    }
    public final void setLayoutMode(int mode)
    {
        super.setLayoutMode(mode);
        centerX = originX + (width >> 1);
        centerY = originY + (height >> 1);
        // Equation and grid sit at fixed offsets from the top-left corner of the background frame
        // centred on the area; for example, the grid begins 25 right and 75 down from that corner.
        equationX = (centerX - (frameSize[2] >> 1)) + 18;
        equationY = (centerY - (frameSize[3] >> 1)) + 28;
        gridX = (centerX - (frameSize[2] >> 1)) + 25;
        gridY = (centerY - (frameSize[3] >> 1)) + 75;
    }
    public final void paint(Graphics graphics)
    {
        super.paint(graphics);
        switch(state)
        {
        case 3: // '\003'
            drawProgress(graphics);
            drawPuzzle(graphics);
            drawBlinkHint(graphics);
            break;

        case 8: // '\b'
            drawPuzzle(graphics);
            break;

        case 7: // '\007'
            drawPuzzle(graphics);
            drawAnswerMark(graphics,markX, markY, pendingCount);
            break;
        }
    }

    private void drawPuzzle(Graphics graphics)
    {
		game.drawSprites(graphics,backgroundFrames,2048, 0,centerX, centerY,0);
        game.setFont(titleFrames);
        // Builds the text left to right, e.g. operator 2 gives "7 * 6 = ".
        String equation = new StringBuffer().append(leftOperand).toString();

        switch(operator)
        {
        default:
            break;

        case 0: // '\0'
            equation = new StringBuffer(String.valueOf(equation)).append(" + ").toString();
            break;

        case 1: // '\001'
            equation = new StringBuffer(String.valueOf(equation)).append(" - ").toString();
            break;

        case 2: // '\002'
            equation = new StringBuffer(String.valueOf(equation)).append(" * ").toString();
            break;

        case 3: // '\003'
            equation = new StringBuffer(String.valueOf(equation)).append(" : ").toString();
            break;
        }

        equation = new StringBuffer(String.valueOf(equation)).append(rightOperand).append(" = ").toString();

        // Chosen digits are appended so a partial two-digit answer shows, e.g. "7 * 6 = 4 " after
        // the first key.
        if(selectedLeft != -1)
            equation = new StringBuffer(String.valueOf(equation)).append(selectedLeft).append(" ").toString();

        if(selectedRight != -1)
            equation = new StringBuffer(String.valueOf(equation)).append(selectedRight).toString();

		game.drawText(graphics,equation, equationX, equationY, 0x14);

        // keypad layout: cells 1..9 in a 3x3 grid, cell 0 in the bottom row
        int k = 1;

        for(int row = 0; row < 3; row++)
        {
            for(int col = 0; col < 3; col++)
            {
                // Each digit occurs once in cellValues, so at most two cells are drawn
                // highlighted.
                if(cellValues[k] == selectedLeft || cellValues[k] == selectedRight)
                    game.setFont(highlightFrames);
                else
                    game.setFont(cellFrames);

                game.drawText(graphics,new StringBuffer().append(cellValues[k]).toString(), gridX + (col * 55), gridY + (row * 42), 0x14);
                k++;
            }
        }

        game.setFont(cellFrames);
		// The bottom row is row 3 (84 + 42 = 3 × 42) and holds '*', cellValues[0] and '#', as on a
		// phone keypad, so pressing digit n picks the value shown in cell n.
		game.drawText(graphics,"*", gridX, gridY + 84 + 42, 0x14);

        if(selectedLeft == cellValues[0] || selectedRight == cellValues[0])
            game.setFont(highlightFrames);
        else
            game.setFont(cellFrames);

		game.drawText(graphics,new StringBuffer().append(cellValues[0]).toString(), gridX + 110 - 55, gridY + 84 + 42, 0x14);
        game.setFont(cellFrames);
		game.drawText(graphics,"#", gridX + 110, gridY + 84 + 42, 0x14);
    }
    public final void setState(int n)
    {
        super.setState(n);
        switch(state)
        {
        case 7: // '\007'
            timeSpent += elapsed;
            playAnswerSound(pendingCount);
            duration = feedbackDuration;
            resetTimer();
            break;

        case 3: // '\003'
            setLayoutMode(1);
            // States 3 and 5 both rebuild cellOrder, so the preview and the real game each get a
            // fresh random set of rounds.
            pickRounds();
            // preview a puzzle from a random round
            roundIndex = (rng.nextInt()>>>1) % 20;
            nextRound();
            // Reset to 0 so that the first real round, built in state 6, reads cellOrder[0].
            roundIndex = 0;
            break;

        case 5: // '\005'
            setLayoutMode(2);
            pickRounds();
            break;
        case 8: // '\b'
            duration = answerTimeout;
            resetTimer();
            break;
		case 6: // '\006'
            // Clears the previous answer before the next equation is drawn.
            selectedLeft = -1;
            selectedRight = -1;
			break;
        }
    }
    public final void update()
    {
        super.update();
        // Keys are polled once per tick; handleKey acts only in state 8.
        handleKey(BrainGameCanvas.keyFlags);
        switch(state)
        {
        case 5: // '\005'
            setState(6);
            break;
			
		case 6: // '\006'
			nextRound();
            // nextRound reads cellOrder[roundIndex] before the increment, so after the twentieth
            // round is built roundIndex is 20.
            roundIndex++;
            setState(8);
            
            break;
        case 7: // '\007'
            if(elapsed >= duration)
            {
                // State 6 is entered first and is replaced at once by 9 when all 20 rounds are
                // done, so no round is built from cellOrder[20].
                setState(6);
                if(roundIndex == 20)
                    setState(9);
            }
            break;

        case 8: // '\b'
            if(complete)
            {
                // Reaching the limit without a key is scored as a miss.
                pendingCount = 0;
                setState(7);
            }
            break;

        case 12: // '\f'
            game.exitCurrent();
            break;
        }
    }
    private void nextRound()
    {
		leftOperand = operationTable[cellOrder[roundIndex] * 3];
        operator = operationTable[cellOrder[roundIndex] * 3 + 1];
        rightOperand = operationTable[cellOrder[roundIndex] * 3 + 2];
        answer = applyOperator(leftOperand, operator, rightOperand);

        for(int i = 0; i < cellValues.length; i++)
            cellValues[i] = i;

        scramble(cellValues);
    }

    private static int applyOperator(int left, int op, int right)
    {
        // An unknown operator code yields 0; ':' truncates toward zero, e.g. 7 : 2 gives 3.
        int result = 0;
        switch(op)
        {
        default:
            break;

        case 0: // '\0'
            result = left + right;
            break;

        case 1: // '\001'
            result = left - right;
            break;

        case 2: // '\002'
            result = left * right;
            break;

        case 3: // '\003'
            result = left / right;
            break;
        }
        return result;
    }

    private void pickRounds()
    {
		// temp indexes the first half of the triples and must hold at least 20 entries, since
		// cellOrder reads temp[0..19].
		int temp[] = new int[(operationTable.length / 3) >> 1];

        for(int i = 0; i < temp.length; i++)
            temp[i] = i;

        shuffle(temp, 5);

        // Difficulty 0 uses first-half triples, the default branch shifts into the second half,
        // and difficulty 2 shifts only rounds 10..19 by 60. With 120 triples, for example, half is
        // 60, so difficulty 1 picks from 60..119.
        for(int i = 0; i < cellOrder.length; i++)
            if(difficulty == 0)
                cellOrder[i] = temp[i];
            else if(difficulty == 2)
                cellOrder[i] = temp[i] + (i >= 10 ? 60 : 0);
            else
                cellOrder[i] = temp[i] + ((operationTable.length / 3) >> 1);

    }

    private void scramble(int array[])
    {
        int length = array.length;
        for(int i = 0; i < length; i++)
        {
            int j;
            int tmp;
            // Redraws j while the value at j equals i or j equals the value at i, then swaps
            // positions i and j.
            do
            {
                j = (rng.nextInt()>>>1) % length;
                tmp = array[j];
            } while(i == tmp || j == array[i]);

            array[j] = array[i];
            array[i] = tmp;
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
            // Key indices below 16 are not pad keys; j - 16 is the pressed pad position.
            if(j - 16 < 0)
                return;
			
            int k = cellValues[j - 16];
			
            // For a two-digit answer the first key must be the tens digit or the round ends at
            // once. For 42, pressing 4 passes 42 / 10 = 4, and then 2 gives 2 + 4 × 10 = 42.
            if(answer >= 10)
                if(selectedLeft == -1)
                {
                    selectedLeft = k;
					
                    if(selectedLeft != answer / 10)
                    {
                        pendingCount = 0;
                        setState(7);
                    }
                } else
                if(k + selectedLeft * 10 == answer)
                {
                    bonus++;
                    pendingCount = 1;
                    selectedRight = k;
                    setState(7);
                } else
                {
                    pendingCount = 0;
                    selectedRight = k;
                    setState(7);
                }
            else
            if(k == answer)
            {
                bonus++;
                pendingCount = 1;
                selectedRight = k;
                setState(7);
            } else
            {
                pendingCount = 0;
                selectedRight = k;
                setState(7);
            }
            break;
        }
    }
	
    /**
     * Static, so shared by every instance; it is the wait per round in state 8.
     */
    public static long answerTimeout = 8000L;
    public static long feedbackDuration = 1000L;
    private Random rng = new Random();
    private int[] operationTable;
    private SpriteFrame backgroundFrames[];
    private SpriteFrame titleFrames[];
    private SpriteFrame cellFrames[];
    private SpriteFrame highlightFrames[];
    private int frameSize[] = new int[4];
    private int leftOperand;
    private int rightOperand;
    private int operator;
    private int roundIndex = 0;
    private int[] cellOrder;
    private int[] cellValues;
    private int answer;
    /**
     * -1 marks no digit chosen yet, both here and in selectedRight.
     */
    private int selectedLeft;
    private int selectedRight;
    private int gridX;
    private int gridY;
    private int equationX;
    private int equationY;
    private int centerX;
    private int centerY;
}
