/*
 * Runs a counting game over two side-by-side panels: each turn items drop onto the left and right
 * panels, some play an animation, and the player keys in a count. update drives the states, 5 to
 * 6, 6 to 17, 17 to 8, 8 to 7 and 7 back to 6, or to 9 once turn reaches 12. pickQuestion and
 * setupItem fill the shared slots table and the side counters that give target, and handleKey
 * scores the answer in state 8. paint draws each state from the same slots and layout fields,
 * which setLayoutMode derives from sprites loaded in computeLayout.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class DiceGameScreen extends GameScene
{

    public DiceGameScreen(BrainGameCanvas brainGameCanvas, byte kind)
    {
        super(brainGameCanvas, kind);
        tickCount = 0;
        turn = 0;
        selectedNumber = -1;
        evenLeftCount = 0;
        oddLeftCount = 0;
        evenRightCount = 0;
        oddRightCount = 0;
        leftCount = 0;
        rightCount = 0;
        revealedCount = 0;
        target = 0;
        itemCount = 0;
        roll = 0;
        rng = new Random();
        animating = false;
        // Slot i waits i * 400 of the round's elapsed time before it starts falling.
        spawnInterval = 400;
        // Ten slots of seven ints: state (0 waiting, 1 unused, 2 falling, 3 animating), spawn
        // time, variant, side, reveal mark, x, and y in fixed point.
        slots = new int[10][7];
        // Y positions and fall speed carry 6 fractional bits, so 20 << 6 = 1280 stands for y 20.
        shiftBits = 6;
        title = new StringBuffer("- ").append(game.getText(27)).append(" -").append('\n').append(game.getText(282)).toString();
        message = game.getText(61);
        gameName = game.getText(27);
        keyMode = 1;
        computeLayout();
    }

    public final void releaseResources()
    {
        super.releaseResources();
        icons = null;
        alternateSprites = null;
        normalSprites = null;
        panelSprites = null;
        backgroundSprites = null;
        portraitData = null;
        portraitSprites = null;
    }

    public final void computeLayout()
    {
        super.computeLayout();
        backgroundSprites = ResourceLoader.loadSprites(9216);
        labelImages = ResourceLoader.loadSprites(4099, ResourceLoader.loadBytes(4121));
        portraitData = ResourceLoader.loadBytes(3092);
        portraitSprites = ResourceLoader.loadSprites(5123, portraitData);
        normalSprites = ResourceLoader.loadSprites(2054);
        alternateSprites = ResourceLoader.loadSprites(2054, ResourceLoader.loadBytes(2089));
        panelSprites = ResourceLoader.loadSprites(2055);
        icons = ResourceLoader.loadSprites(2053);
        game.loadAnimation(2049);
        shadowData = ResourceLoader.loadBytes(3091);
        shadowImages = ResourceLoader.loadSprites(3075, shadowData);
        turn = 0;
        bonus = 0;
        scale = 12;
        // Answer time for all 12 turns; with the default roundDuration this is 12 * 6000 = 72000.
        timeLimit = 12 * (int)roundDuration;
        setState(0);
    }

    public final void setLayoutMode(int i)
    {
        super.setLayoutMode(i);
        // The two panels touch at the screen centre: the left one starts one panel width left of
        // centre, the right one at centre.
        leftX = originX + (width >> 1) - panelSprites[0].width;
        centerX = originX + (width >> 1);
        // baseY is the top of the panel row, leaving room for the bottom strip of panelSprites[1]
        // beneath it.
        baseY = originY + height - panelSprites[0].height - panelSprites[1].height;
        // Icons are centred across each panel, and iconTopY places the marker icon 5 pixels above
        // the panels.
        iconOffsetX = (panelSprites[0].width >> 1) - (icons[0].width >> 1);
        iconY = baseY + panelSprites[0].height + (panelSprites[1].height >> 1) - (icons[0].height >> 2);
        iconLeftX = leftX + (panelSprites[0].width >> 1) - (icons[2].width >> 1);
        iconTopY = baseY - icons[2].height - 5;
    }

    public final void paint(Graphics g)
    {
        super.paint(g);
        // State 3 is the intro, 17 the drop animation, 8 waiting for the answer and 7 the feedback
        // with its mark.
        switch(state)
        {
        case 3: // '\003'
            drawProgress(g);
            drawAnswerView(g);
            drawBlinkHint(g);
            return;

        case 7: // '\007'
            drawAnswerView(g);
            drawAnswerMark(g, markX, markY, pendingCount);
            break;

        case 8: // '\b'
            drawAnswerView(g);
            return;

        case 17: // '\021'
            clearScreen(g);
            drawDropView(g);
            return;
        }
    }

    private void drawAnswerView(Graphics g)
    {
        drawFramed(g, shadowImages, shadowData);
        int i = originX + (width >> 1);
        // The number box is 44 by 44, centred horizontally with its top 44 pixels above the
        // vertical centre; k centres one text line inside it.
        int j = originY + (height >> 1) - 44;
        game.setFont(backgroundSprites);
        int k = 22 - (game.fontHeight() >> 1);
        BrainGameCanvas.drawBorderedBox(g, portraitSprites, portraitData, 2, i - 22, j, 44, 44);
        // selectedNumber stays -1 until a key answers, so the box is empty while waiting.
        if(selectedNumber != -1)
            game.drawText(g, (new StringBuffer()).append(selectedNumber).toString(), i - (game.stringWidth((new StringBuffer()).append(selectedNumber).toString()) >> 1), j + k, 20);
        short shift = 0;
        // Moves the marker under the right panel when the question asks about the right side.
        if(choice == 1)
            shift = panelSprites[0].width;
        drawPanels(g);
        icons[2].paint(g, iconLeftX + shift, iconTopY, 0);
        drawBottomStrip(g);
    }

    private void drawDropView(Graphics g)
    {
        drawPanels(g);
        for(int i = 0; i < itemCount; i++)
            drawSlot(g, i, slots[i][5], slots[i][6] >> shiftBits, slots[i][2]);

        drawBottomStrip(g);
    }

    private void drawBottomStrip(Graphics g)
    {
        panelSprites[1].paint(g, leftX, baseY + panelSprites[0].height, 0);
        panelSprites[1].paint(g, centerX, baseY + panelSprites[0].height, 0);
        icons[0].paint(g, leftX + iconOffsetX, iconY, 0);
        icons[1].paint(g, centerX + iconOffsetX, iconY, 0);
    }

    private void drawPanels(Graphics g)
    {
        panelSprites[0].paint(g, leftX, baseY, 0);
        panelSprites[0].paint(g, centerX, baseY, 0);
    }

    /**
     * Draws slot i at x j and y k, with l choosing normal or alternate sprites: falling slots as a
     * still sprite, animating ones through animation 2 + i; waiting and unused slots draw nothing.
     */
    private void drawSlot(Graphics g, int i, int j, int k, int l)
    {
        if(slots[i][0] == 2)
        {
            if(l == 0)
                normalSprites[0].paint(g, j, k, 0);
            else
                alternateSprites[0].paint(g, j, k, 0);
            return;
        }
        if(slots[i][0] == 3)
        {
            int spriteSet = 2 + i;
            // slots on the right side are drawn shifted back by one panel width
            if(slots[i][3] == 1)
                j -= panelSprites[0].width;
            if(l == 0)
                game.drawAnimation(g, normalSprites, spriteSet, j, k, 0);
            else
                game.drawAnimation(g, alternateSprites, spriteSet, j, k, 0);
            return;
        }
    }

    public final void setState(int i)
    {
        super.setState(i);
        switch(state)
        {
        case 3: // '\003'
            setLayoutMode(1);
            showText(game.getText(265), labelImages);
            return;

        case 8: // '\b'
            duration = roundDuration;
            resetTimer();
            return;

        case 17: // '\021'
            animating = true;
            resetTimer();
            return;

        case 5: // '\005'
            setLayoutMode(2);
            return;

        case 6: // '\006'
            target = 0;
            tickCount = 0;
            selectedNumber = -1;
            return;

        case 7: // '\007'
            // Adds the time taken on this answer before the feedback step restarts the timer.
            timeSpent += elapsed;
            playAnswerSound(pendingCount);
            duration = stepDuration;
            resetTimer();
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
            return;

        case 6: // '\006'
        {
            // pickQuestion runs with the turn count before this increment, so the first question
            // sees turn 0.
            pickQuestion();
            showText(game.getText(265 + roll), labelImages);
            turn++;
            setState(17);
            break;
        }

        case 12: // '\f'
            game.exitCurrent();
            break;

        // After the feedback time state 6 starts the next turn, but at turn 12 state 9 is set
        // straight after and replaces it.
        case 7: // '\007'
            if(elapsed >= duration)
            {
                setState(6);
                if(turn == 12)
                {
                    setState(9);
                    return;
                }
            }
            break;

        case 8: // '\b'
            // When the superclass marks the answer time complete without a key, the turn counts as
            // wrong.
            if(complete)
            {
                pendingCount = 0;
                setState(7);
                return;
            }
            break;

        case 17: // '\021'
            boolean flag = false;
            int i = 0;
            // Fall speed per tick in fixed point, so a drop from y 20 to baseY takes 2000 /
            // frameTime ticks. Example: baseY 200 and frameTime 50 give (12800 - 1280) / (128000 /
            // 3200) = 11520 / 40 = 288, that is 4.5 pixels a tick.
            scrollSpeed = ((baseY << shiftBits) - (20 << shiftBits)) / ((2000 << shiftBits) / (BrainGameCanvas.frameTime << shiftBits));
            // flag stays true while any slot is waiting, falling or animating; once none is, the
            // round moves to answering.
            for(i = 0; i < itemCount; i++)
                if(slots[i][0] == 0)
                {
                    if(slots[i][1] < elapsed)
                        slots[i][0] = 2;
                    flag = true;
                } else
                if(slots[i][0] == 2 && (slots[i][6] >> shiftBits) <= baseY + panelSprites[0].height)
                {
                    slots[i][6] += scrollSpeed;
                    flag = true;
                } else
                if(slots[i][4] == 2)
                {
                    slots[i][0] = 3;
                    if(game.tick(2 + i, BrainGameCanvas.frameTime))
                        flag = true;
                }

            tickCount++;
            if(!flag)
                animating = false;
            if(!animating)
            {
                setState(8);
                return;
            }
            break;
        }
    }

    // Picks the question of the round, sets up the slots and works out the
    // number the player has to answer.
    private void pickQuestion()
    {
        // The simple rule holds for difficulty 0 and 2 before turn 9 and for any other value but
        // 1; difficulty 1 always, and 0 or 2 from turn 9, use the split rule with even and odd
        // counters.
        if(difficulty != 1 && (difficulty != 2 || turn < 9) && (difficulty != 0 || turn < 9))
        {
            // Rolls 0 and 1 name the side directly and also pick question text 265 + roll in
            // update.
            roll = game.randomInRange(0, 1);
            leftCount = rightCount = 0;
        } else
        {
            roll = game.randomInRange(2, 5);
            evenLeftCount = oddLeftCount = evenRightCount = oddRightCount = 0;
        }
        revealedCount = 0;
        // All ten slots are reset each turn, including those beyond itemCount.
        for(int i = 0; i < 10; i++)
            setupItem(i);

        // Split rolls 2 to 5 encode side and parity: (roll - 2) >> 1 gives left for 2 and 3 and
        // right for 4 and 5, while (roll - 2) % 2 gives even for 2 and 4 and odd for 3 and 5.
        if(difficulty != 1 && (difficulty != 2 || turn < 9) && (difficulty != 0 || turn < 9))
            choice = roll;
        else
            choice = roll - 2 >> 1;
        target = 0;
        if(choice == 0)
        {
            if(difficulty != 1 && (difficulty != 2 || turn < 9) && (difficulty != 0 || turn < 9))
            {
                target = leftCount;
                return;
            }
            if((roll - 2) % 2 == 0)
                target = evenLeftCount;
            else
                target = oddLeftCount;
            return;
        }
        if(choice == 1)
            if(difficulty == 1 || difficulty == 2 && turn >= 9 || difficulty == 0 && turn >= 9)
            {
                if((roll - 2) % 2 == 0)
                    target = evenRightCount;
                else
                    target = oddRightCount;
            } else
            {
                target = rightCount;
            }
    }

    // Sets up one slot for the round; the number of used columns and of
    // revealed slots grows with the turn.
    private void setupItem(int index)
    {
        int groupSize = 0;
        int tier;
        // tier is the share of 12 turns done, in percent: turns 0 to 2 give 3 items with 1
        // revealed, turn 3 gives 25 (4 items, 2), turn 6 gives 50 (5, 3) and turn 9 gives 75 (6,
        // 4).
        if((tier = turn * 100 / 12) >= 75)
        {
            itemCount = 6;
            groupSize = 4;
        } else
        if(tier >= 50)
        {
            itemCount = 5;
            groupSize = 3;
        } else
        if(tier >= 25)
        {
            itemCount = 4;
            groupSize = 2;
        } else
        {
            itemCount = 3;
            groupSize = 1;
        }
        if(index < itemCount)
        {
            slots[index][0] = 0;
            slots[index][1] = index * spawnInterval;
            slots[index][3] = 0 + game.randomInRange(0, 1);
            // The first slot is always revealed; later ones only while fewer than groupSize are
            // revealed and randomInRange(0, 4) gives at most 3.
            if(revealedCount == 0 || revealedCount < groupSize && game.randomInRange(0, 4) <= 3)
            {
                slots[index][4] = 2;
                revealedCount++;
                if(slots[index][3] == 0)
                    game.setAnimation(2 + index, 2049, 0);
                else
                if(slots[index][3] == 1)
                    game.setAnimation(2 + index, 2049, 1);
            } else
            {
                slots[index][4] = 1;
            }
            int i = 0;
            if(slots[index][3] == 0)
                i = leftX + (panelSprites[0].width >> 2);
            else
            if(slots[index][3] == 1)
                i = centerX + (panelSprites[0].width >> 2);
            // x falls in the middle half of its panel: a quarter panel width in, plus a
            // non-negative random offset below half a panel width minus the sprite width.
            slots[index][5] = i + (rng.nextInt() >>> 1) % ((panelSprites[0].width >> 1) - normalSprites[0].width);
        } else
        {
            // Slots past itemCount are marked unused with side 2, so no counter includes them and
            // the drop loops never reach them.
            slots[index][0] = 1;
            slots[index][1] = 0;
            slots[index][3] = 2;
            slots[index][4] = 0;
            slots[index][5] = leftX;
        }
        // Variant stays 0 under the simple rule; the split rule picks 0 for the even counters or 1
        // for the odd ones at random.
        if(difficulty != 1 && (difficulty != 2 || turn < 9) && (difficulty != 0 || turn < 9))
            slots[index][2] = 0;
        else
            slots[index][2] = game.randomInRange(0, 1);
        slots[index][6] = 20 << shiftBits;
        // Unrevealed slots count for their own side and revealed ones for the opposite side: a
        // left slot with mark 2 adds to the right counters, a right slot with mark 2 to the left
        // ones.
        if(slots[index][3] == 0)
        {
            if(slots[index][4] == 1)
                if(difficulty != 1 && (difficulty != 2 || turn < 9) && (difficulty != 0 || turn < 9))
                {
                    leftCount++;
                    return;
                } else
                if(slots[index][2] == 0)
                {
                    evenLeftCount++;
                    return;
                } else
                {
                    oddLeftCount++;
                    return;
                }
            if(slots[index][4] == 2)
                if(difficulty != 1 && (difficulty != 2 || turn < 9) && (difficulty != 0 || turn < 9))
                {
                    rightCount++;
                    return;
                } else
                if(slots[index][2] == 0)
                {
                    evenRightCount++;
                    return;
                } else
                {
                    oddRightCount++;
                    return;
                }
        } else
        if(slots[index][3] == 1)
            if(slots[index][4] == 1)
            {
                if(difficulty != 1 && (difficulty != 2 || turn < 9) && (difficulty != 0 || turn < 9))
                {
                    rightCount++;
                    return;
                }
                if(slots[index][2] == 0)
                {
                    evenRightCount++;
                    return;
                } else
                {
                    oddRightCount++;
                    return;
                }
            } else
            if(slots[index][4] == 2)
                if(difficulty == 1 || difficulty == 2 && turn >= 9 || difficulty == 0 && turn >= 9)
                {
                    if(slots[index][2] == 0)
                    {
                        evenLeftCount++;
                        return;
                    } else
                    {
                        oddLeftCount++;
                        return;
                    }
                } else
                {
                    leftCount++;
                }
    }

    /**
     * Key flags map to an index, and only state 8 takes an answer, with index 16 meaning 0, so
     * index 19 answers 3. A match adds to bonus and sets pendingCount 1, which drives the feedback
     * mark and sound.
     */
    public final void handleKey(int i)
    {
        super.handleKey(i);
        if(i == 0)
            return;
        int j;
        if((j = GameScene.flagToIndex(i)) == -1)
            return;
        switch(state)
        {
        case 8: // '\b'
            selectedNumber = j - 16;
            if(selectedNumber == target)
            {
                bonus++;
                pendingCount = 1;
            } else
            {
                pendingCount = 0;
            }
            setState(7);
            break;
        }
    }

    /**
     * Answer time per turn, in the units of elapsed; timeLimit is twelve of these.
     */
    public static long roundDuration = 6000L;
    /**
     * How long the feedback of state 7 stays up before the next turn.
     */
    public static long stepDuration = 1000L;
    private SpriteFrame panelSprites[];
    private SpriteFrame icons[];
    private SpriteFrame normalSprites[];
    private SpriteFrame alternateSprites[];
    private SpriteFrame labelImages[];
    private SpriteFrame shadowImages[];
    private SpriteFrame backgroundSprites[];
    private SpriteFrame portraitSprites[];
    private byte shadowData[];
    private byte portraitData[];
    /**
     * Counts update ticks in state 17 and is reset when a turn starts.
     */
    private int tickCount;
    /**
     * Side the question asks about: 0 left, 1 right.
     */
    private int choice;
    private int turn;
    private int selectedNumber;
    public int evenLeftCount;
    public int oddLeftCount;
    public int evenRightCount;
    public int oddRightCount;
    public int leftCount;
    public int rightCount;
    public int revealedCount;
    /**
     * Correct count for the current question, taken from one of the side counters.
     */
    public int target;
    public int itemCount;
    public int roll;
    private int leftX;
    private int centerX;
    private int baseY;
    private int iconOffsetX;
    private int iconY;
    private int iconLeftX;
    private int iconTopY;
    private Random rng;
    /**
     * Cleared once no slot is active, which moves state 17 to answering.
     */
    private boolean animating;
    private int spawnInterval;
    private int slots[][];
    private int shiftBits;
    private int scrollSpeed;
}
