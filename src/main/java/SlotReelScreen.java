/*
 * Runs a thirty-column sum game in which columns of one or two number tiles scroll past and the
 * player types their sum plus 3. fillReels fixes all values up front, and targetSum is recomputed
 * in state 6 each time spinIndex advances. handleKey scores the digits, as one key or tens then
 * units, and moves to state 7. There update scrolls the strip by one column spacing over stopDelay
 * and then returns to 6. The game ends at column 30 or when complete is set.
 */
import javax.microedition.lcdui.Graphics;

public final class SlotReelScreen extends GameScene
{

    public SlotReelScreen(BrainGameCanvas brain_game_canvas, byte session)
    {
        super(brain_game_canvas, session);
        title = new StringBuffer("- ").append(game.getText(22)).append(" -").append('\n').append(game.getText(276)).toString();
        message = game.getText(52);
        gameName = game.getText(22);
        keyMode = 1;
        computeLayout();
    }
    public final void computeLayout()
    {
        super.computeLayout();
        labelFrames = ResourceLoader.loadSprites(0x2401);
        arrowFrames = ResourceLoader.loadSprites(0x2400);
        bonus = 0;
        digitFrames = new SpriteFrame[9];
        for(int i = 0; i < 9; i++)
            digitFrames[i] = ResourceLoader.loadSprites(0x5c00, ResourceLoader.loadBytes(23554 + i))[0];

        reelData = ResourceLoader.loadBytes(3092);
        reelFrames = ResourceLoader.loadSprites(5123, reelData);
        reelValues = new int[2][30];
        leftValue = -1;
        rightValue = -1;
        spinIndex = 0;
        scale = 30;
        // The whole game shares a single limit; state 7 does not reset the timer, so elapsed keeps
        // counting across columns.
        timeLimit = (int)spinDuration;
        fillReels();
        setState(0);
    }
    private void fillReels()
    {
        // j counts top-row values that have been lowered in columns 20..29.
        int j = 0;
        for(int i = 0; i < reelValues.length; i++)
        {
            for(int k = 0; k < reelValues[0].length; k++)
            {
                if(i == 0)
                    do
                    {
                        // Top-row columns 0..19 hold 1..6 and later ones start at 7..9. A lowered
                        // value such as 8 - 5 = 3 breaks that run, and once k passes 24 with j
                        // still 0 every try is lowered.
                        if(k < 20)
                            reelValues[i][k] = game.randomInRange(1, 6);
                        else
                        {
                            reelValues[i][k] = game.randomInRange(7, 9);
                            if(j == 0 && game.randomInRange(0, 9) > 7 && k < 25 || j == 0 && k > 24 || j == 1 && game.randomInRange(0, 9) > 7 && k > 24)
                            {
                                j++;
                                reelValues[i][k] -= game.randomInRange(4, 6);
                            }
                        }
                        // Retries until the value differs from the previous column. After a
                        // repeat, a lowered late value with j at 1 resets j to 0, so the retry is
                        // forced to lower again.
                        if(k == 0 || reelValues[i][k] != reelValues[i][k - 1])
                            break;
                        if(k >= 20 && j == 1 && k > 24 && reelValues[i][k] < 7)
                            j = 0;
                    } while(true);
                else
                if(difficulty == 1 || difficulty == 2 && k >= 15)
                    reelValues[i][k] = game.randomInRange(1, 9);
                else
                    reelValues[i][k] = 0;
            }

        }
    }
    public final void releaseResources()
    {
        super.releaseResources();
        labelFrames = null;
        reelFrames = null;
        reelValues = null;
        digitFrames = null;
    }
    public final void setLayoutMode(int session)
    {
        super.setLayoutMode(session);
        // The reel strip spans the full screen width whatever the base layout set.
        originX = 0;
        width = game.screenWidth;
        markX = (originX + (width >> 1)) - (mainSprites[0].width >> 1);
        markY = (originY + height) - mainSprites[0].height - 44;
        offset = digitFrames[0].width;
        // max is the spacing between columns: half the width plus an eighth of a tile.
        max = (width >> 1) + (offset >> 3);
    }
    public final void paint(Graphics graphics)
    {
        super.paint(graphics);
        switch(state)
        {
        case 3: // '\003'
            drawReels(graphics);
            drawBlinkHint(graphics);
            break;

        case 8: // '\b'
            drawReels(graphics);
            break;

        case 7: // '\007'
            drawReels(graphics);
            drawAnswerMark(graphics,markX, markY, pendingCount);
            break;
        }
    }
    private void drawReels(Graphics graphics)
    {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setColor(0xffffff);
        graphics.setClip(originX, originY, width, height);
        graphics.fillRect(originX, originY, width, height);
        int baseX = (originX + (width >> 1)) - (offset >> 1);
        int baseY = ((originY + (height >> 1)) - (offset >> 1)) + 0;
        int midX = originX + (width >> 1);
        int bottomY = (originY + height) - 44;
        int contentOverflow = ((originY + (height >> 1)) + offset) + 2;
        if(contentOverflow > bottomY)
            baseY -= (contentOverflow - bottomY) + 2;
        // Columns are numbered from 1 here; the current column is centred with neighbours max to
        // each side, and a second following column appears while scrolling.
        drawColumn(graphics, baseX, baseY, spinIndex, 0);
        if(spinIndex > 1)
            drawColumn(graphics, baseX, baseY, spinIndex - 1, -max);
        if(spinIndex < 30)
            drawColumn(graphics, baseX, baseY, spinIndex + 1, max);
        if(contentY != 0 && spinIndex < 29)
            drawColumn(graphics, baseX, baseY, spinIndex + 2, max << 1);
        game.setFont(arrowFrames);
        int textYOffset = 22 - (game.fontHeight() >> 1);
        // Two-digit targets get a tens box left of centre and a units box right of it, each 44
        // wide with a 2-pixel gap.
        if(targetSum >= 10)
        {
            BrainGameCanvas.drawBorderedBox(graphics, reelFrames,reelData, 2, midX - 44 - 1, bottomY, 44, 44);
            BrainGameCanvas.drawBorderedBox(graphics, reelFrames,reelData, 2, midX + 1, bottomY, 44, 44);
            if(rightValue != -1)
                game.drawText(graphics,new StringBuffer().append(rightValue).toString(), (midX - (game.stringWidth(new StringBuffer().append(rightValue).toString()) >> 1)) + 22 + 1, bottomY + textYOffset, 0x14);
            if(leftValue != -1)
                game.drawText(graphics,new StringBuffer().append(leftValue).toString(), (midX - (game.stringWidth(new StringBuffer().append(leftValue).toString()) >> 1)) - 22 - 1, bottomY + textYOffset, 0x14);
        } else
        {
            BrainGameCanvas.drawBorderedBox(graphics, reelFrames,reelData, 2, midX - 22, bottomY, 44, 44);
            if(rightValue != -1)
                game.drawText(graphics,new StringBuffer().append(rightValue).toString(), midX - (game.stringWidth(new StringBuffer().append(rightValue).toString()) >> 1), bottomY + textYOffset, 0x14);
        }
        // Restores the caller's clip before drawProgress, which draws outside the reel area.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        drawProgress(graphics);
    }
    private void drawColumn(Graphics graphics, int x, int y, int col, int dx)
    {
        // Two-tile columns place the tiles half a tile plus 2 pixels above and below baseY.
        int stackOffset = (offset >> 1) + 2;
        if(reelValues[1][col - 1] == 0)
        {
            // contentY is fixed-point with fixedShift fraction bits, so contentY >> 6 is the
            // scroll in pixels.
            drawTile(graphics, (x + dx) - (contentY >> fixedShift), y, reelValues[0][col - 1]);
            return;
        } else
        {
            drawTile(graphics, (x + dx) - (contentY >> fixedShift), y - stackOffset, reelValues[0][col - 1]);
            drawTile(graphics, (x + dx) - (contentY >> fixedShift), y + stackOffset, reelValues[1][col - 1]);
            return;
        }
    }
    private void drawTile(Graphics graphics, int s, int v, int i)
    {
        digitFrames[i - 1].paint(graphics, s, v, 0);
        game.setFont(labelFrames);
        game.drawText(graphics, String.valueOf(i), (s + (offset >> 1)) - (game.stringWidth(String.valueOf(i)) >> 1) + 0, (v + (offset >> 1)) - (game.fontHeight() >> 1) + 0, 0x14);
    }
    public final void setState(int n)
    {
        super.setState(n);
        switch(state)
        {
        case 3: // '\003'
            setLayoutMode(1);
			// The preview shows a random column from 16..29 and its target.
			spinIndex=game.randomInRange(16, 29);
            targetSum = reelValues[0][spinIndex - 1] + reelValues[1][spinIndex - 1] + 3;
            break;

        case 5: // '\005'
            spinIndex = 0;
            setLayoutMode(2);
            duration = spinDuration;
            resetTimer();
            break;

        case 7: // '\007'
            // The pause shortens as the game advances: spinIndex 1 gives 4096 / 30 >> 10 = 0 and
            // 500; 10 gives 1 and 400; 30 gives 4, capped at 3, and 200.
            stopDelay = 200 + (3 - Math.min(3, (spinIndex << 12) / 30 >> 10)) * 100;
            // Marks when feedback began, since elapsed is not reset here.
            speedTime = elapsed;
            playAnswerSound(pendingCount);
			break;

        case 6: // '\006'
            contentY = 0;
            leftValue = -1;
            rightValue = -1;
            break;
        }
    }
    public final void update()
    {
        super.update();
        handleKey(BrainGameCanvas.keyFlags);
        switch(state)
        {
        case 5: // '\005'
            setState(6);
            break;

        case 6: // '\006'
            // Uses the 0-based index of the column that becomes current after the increment; tiles
            // 4 and 7 give 4 + 7 + 3 = 14.
            targetSum = reelValues[0][spinIndex] + reelValues[1][spinIndex] + 3;
            spinIndex++;
            setState(8);
            break;

        case 7: // '\007'
            if(complete == false)
            {
                int lastY = contentY;
                // Each tick adds max / (stopDelay / frameTime) in fixed point, so the strip moves
                // one spacing over the pause; the shifts on the divisor cancel, and a zero step
                // count skips movement.
                if(spinIndex != 30 && ((stopDelay << fixedShift) / (BrainGameCanvas.frameTime << fixedShift)) != 0L)
                    contentY = (int)(contentY + ((max << fixedShift) / ((stopDelay << fixedShift) / (BrainGameCanvas.frameTime << fixedShift))));
                // Stops scrolling once a full spacing is reached, so the next column rests at
                // centre.
                if(contentY >> fixedShift > max)
                    contentY = lastY;
            }
            if(elapsed - speedTime >= stopDelay)
            {
                setState(6);
                // State 6 is entered first and is replaced by 9 at the end, with timeSpent taken
                // from the single game timer.
                if(spinIndex == 30 || complete)
                {
                    timeSpent = elapsed;
                    setState(9);
                }
            }
            break;

        case 8: // '\b'
            if(complete)
            {
                timeSpent = elapsed;
                pendingCount = 0;
                setState(7);
            }
            break;

        case 12: // '\f'
            game.exitCurrent();
            break;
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
            // Same two-step entry as a keypad answer: for 14 the first key must be 1, then 4 gives
            // 4 + 10 = 14.
            if(targetSum >= 10)
                if(leftValue == -1)
                {
                    leftValue = j - 16;
                    if(leftValue != targetSum / 10)
                    {
                        pendingCount = 0;
                        setState(7);
                    }
                } else
                if((j - 16) + leftValue * 10 == targetSum)
                {
                    bonus++;
                    pendingCount = 1;
                    rightValue = j - 16;
                    setState(7);
                } else
                {
                    pendingCount = 0;
                    rightValue = j - 16;
                    setState(7);
                }
            else
            if(j - 16 == targetSum)
            {
                bonus++;
                pendingCount = 1;
                rightValue = j - 16;
                setState(7);
            } else
            {
                pendingCount = 0;
                rightValue = j - 16;
                setState(7);
            }
            break;
        }
    }

    public static long spinDuration = 90000L;
    public long stopDelay = 500L;
    private SpriteFrame labelFrames[];
    private SpriteFrame arrowFrames[];
    private SpriteFrame reelFrames[];
    private SpriteFrame digitFrames[];
    private byte reelData[];
    private int reelValues[][];
    private int spinIndex = 0;
    private int contentY = 0;
    /**
     * Number of fraction bits in contentY.
     */
    private int fixedShift = 6;
    private int offset;
    private int leftValue;
    private int rightValue;
    private int targetSum;
    private long speedTime;
    private int max;
}
