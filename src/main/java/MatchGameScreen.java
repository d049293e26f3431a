/*
 * Runs a ten-round memory game on the GameScene state machine: each round builds three cards of
 * four attributes, shows three text labels built from the answer card one after another, then lets
 * the player pick a card by number. setupRound fills cardGrid and labelTexts, setState prepares
 * each phase, update advances it by elapsed time, handleKey records the pick and paint draws the
 * current phase. From state 5 the cycle runs 6 (labels), 8 (answer), 7 (feedback) and back to 6,
 * ending in state 9 after the tenth round. setLayoutMode reads sprite sizes, so computeLayout,
 * which the constructor calls, has to load them first.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class MatchGameScreen extends GameScene
{

    /**
     * labelIndexTable is read as an int[][] and indexed [variant][attribute value] to give a text
     * id in setupRound; the closing computeLayout call loads every sprite on creation.
     */
    public MatchGameScreen(BrainGameCanvas brainGameCanvas, byte sceneId)
    {
        super(brainGameCanvas, sceneId);
        roundsPlayed = 0;
        correctIndex = 0;
        labelTexts = new String[4];
        cardGrid = new int[3][4];
        cardRevealed = new boolean[3];
        selectedCard = -1;
        rng = new Random();
        title = new StringBuffer("- ").append(game.getText(35)).append(" -").append('\n').append(game.getText(284)).toString();
        message = game.getText(64);
        gameName = game.getText(35);
        keyMode = 3;
        labelIndexTable = (int[][])game.loadSpriteSet(21504, 0, 0, 0);
        computeLayout();
    }

    /**
     * Drops sprite references after the base class releases its own; computeLayout loads them
     * again.
     */
    public final void releaseResources()
    {
        super.releaseResources();
        cardFaceA = null;
        cardFaceB = null;
        cardFaceC = null;
        cardFaceD = null;
        cardFaceE = null;
        cardFrame = null;
        markerA = null;
        markerB = null;
        markerC = null;
        markerD = null;
        markerE = null;
        digitSprites = null;
        overlaySprites = null;
        labelFont = null;
        textFont = null;
        normalFont = null;
        highlightFont = null;
        messageFont = null;
        buttonFrames = null;
        buttonHighlightFrames = null;
        spacerSprites = null;
    }

    /**
     * Several sets share a base sprite id and differ only in the byte array passed with it, giving
     * five face and five marker variants from two ids. Afterwards the round count, bonus and scale
     * are reset and state 0 entered.
     */
    public final void computeLayout()
    {
        super.computeLayout();
        cardFaceA = ResourceLoader.loadSprites(21506);
        cardFaceB = ResourceLoader.loadSprites(21506, ResourceLoader.loadBytes(21519));
        cardFaceC = ResourceLoader.loadSprites(21506, ResourceLoader.loadBytes(21520));
        cardFaceD = ResourceLoader.loadSprites(21506, ResourceLoader.loadBytes(21521));
        cardFaceE = ResourceLoader.loadSprites(21506, ResourceLoader.loadBytes(21522));
        cardFrame = ResourceLoader.loadSprites(21508);
        markerA = ResourceLoader.loadSprites(21510);
        markerB = ResourceLoader.loadSprites(21510, ResourceLoader.loadBytes(21524));
        markerC = ResourceLoader.loadSprites(21510, ResourceLoader.loadBytes(21525));
        markerD = ResourceLoader.loadSprites(21510, ResourceLoader.loadBytes(21526));
        markerE = ResourceLoader.loadSprites(21510, ResourceLoader.loadBytes(21527));
        digitSprites = ResourceLoader.loadSprites(21509);
        overlaySprites = ResourceLoader.loadSprites(21507);
        labelBytes = ResourceLoader.loadBytes(21517);
        spacerSprites = ResourceLoader.loadSprites(21505, labelBytes);
        labelFont = ResourceLoader.loadSprites(1026, labelBytes);
        messageFont = ResourceLoader.loadSprites(4099, ResourceLoader.loadBytes(4121));
        textFont = ResourceLoader.loadSprites(4099, ResourceLoader.loadBytes(4107));
        normalFont = ResourceLoader.loadSprites(9217, ResourceLoader.loadBytes(4113));
        highlightFont = ResourceLoader.loadSprites(9217, ResourceLoader.loadBytes(4121));
        buttonBytes = ResourceLoader.loadBytes(5136);
        buttonHighlightBytes = ResourceLoader.loadBytes(3091);
        buttonFrames = ResourceLoader.loadSprites(5123, buttonBytes);
        buttonHighlightFrames = ResourceLoader.loadSprites(5123, buttonHighlightBytes);
        backdropBytes = ResourceLoader.loadBytes(3091);
        backdropSprites = ResourceLoader.loadSprites(3075, backdropBytes);
        roundsPlayed = 0;
        bonus = 0;
        scale = 10;
        // Ten answer windows: 10 × 6000 = 60000 with the default answerTimeout.
        timeLimit = 10 * (int) answerTimeout;
        setState(0);
    }

    /**
     * Places the three label rows around the vertical centre of the play area and the answer
     * buttons along its bottom. card1Y sits two and a half frame heights above centre, card2Y at
     * centre and card3Y a similar distance below, measured with cardFrame[2]'s height.
     */
    public final void setLayoutMode(int i)
    {
        super.setLayoutMode(i);
        game.setFont(textFont);
        textOffsetY = cardFrame[0].height - (game.fontHeight()<<1) - backdropSprites[0].height;
        card1X = originX;
        card1Y = originY + (height >> 1) - (cardFrame[0].height << 1) - (cardFrame[0].height >> 1) - 0 + 0;
        card2X = originX;
        card2Y = originY + (height >> 1) + 0;
        card3X = originX;
        card3Y = originY + (height >> 1) + (cardFrame[2].height << 1) + (cardFrame[0].height >> 1) + 0 + 0;
        // Three 40-pixel buttons take 120 pixels and the rest is split into four gaps; with width
        // 240, cardSlot is 30 and buttons start 30, 100 and 170 pixels from originX.
        cardSlot = (width - 120) >> 2;
        // Buttons are 30 pixels tall, so they end at the bottom of the area.
        buttonY = originY + height - 30;
        screenRight = game.screenWidth - 6;
        // innerRight and textWidth leave room for the card frame and spacer beside each label box.
        innerRight = (screenRight - cardFrame[0].width) - spacerSprites[0].width;
        textWidth = innerRight - (backdropSprites[0].width << 1);
    }

    /**
     * State 3 adds progress and hint over the cards, 6 draws the labels, 7 the cards with the
     * result mark, 8 the cards alone.
     */
    public final void paint(Graphics g)
    {
        super.paint(g);
        switch (state)
        {
        case 3:
            drawProgress(g);
            drawCards(g);
            drawBlinkHint(g);
            return;

        case 6:
            drawWitnesses(g);
            return;

        case 7:
            drawCards(g);
            drawAnswerMark(g, markX, markY, pendingCount);
            break;

        case 8:
            drawCards(g);
            return;
        }
    }

    /**
     * Each card is centred over its button, since buttonX + 20 is the middle of a 40-pixel button;
     * selectedCard is 1-based, hence the comparison with selectedCard - 1.
     */
    private void drawCards(Graphics g)
    {
        drawFramed(g, backdropSprites, backdropBytes);
        for (int i = 0; i < 3; i++)
        {
            int buttonX = originX + cardSlot + i * (cardSlot + 40);
            drawCard(g, buttonX + 20, originY + (height >> 1), cardGrid[i][0], cardGrid[i][1], cardGrid[i][2], cardGrid[i][3]);
            if (i == selectedCard - 1)
            {
                BrainGameCanvas.drawBorderedBox(g, buttonHighlightFrames, buttonHighlightBytes, 2, buttonX, buttonY, 40, 30);
                game.setFont(highlightFont);
            } else
            {
                BrainGameCanvas.drawBorderedBox(g, buttonFrames, buttonBytes, 2, buttonX, buttonY, 40, 30);
                game.setFont(normalFont);
            }
            // number of the card on its button
            game.drawText(g, (new StringBuffer()).append(i + 1).toString(), buttonX + 20, (buttonY + 15) - (game.fontHeight()>> 1), 17);
        }

    }

    /**
     * Layers one card from its four attribute values, matching the ranges in setupRound:
     * overlayKind 0 or 1 puts the overlay under or over the face, while faceKind 7–11, markerKind
     * 2–6 and digitKind 12–16 each choose one sprite. A value outside these ranges, such as the -1
     * set by setupRound's reset, draws nothing for that layer.
     */
    private void drawCard(Graphics g, int x, int y, int overlayKind, int faceKind, int markerKind, int digitKind)
    {
        // overlay drawn behind the face
        if (overlayKind == 0)
        {
        for (int i = 0; i < overlaySprites.length; i++)
            overlaySprites[i].paint(g, x, y, 0);
        }

        //card types
        switch (faceKind)
        {
        case 7:
            cardFaceA[0].paint(g, x, y, 0);
            break;

        case 8:
            cardFaceB[0].paint(g, x, y, 0);
            break;

        case 9:
            cardFaceC[0].paint(g, x, y, 0);
            break;

        case 10:
            cardFaceD[0].paint(g, x, y, 0);
            break;

        case 11:
            cardFaceE[0].paint(g, x, y, 0);
            break;
        }

        // overlay drawn over the face
        if (overlayKind == 1)
            for (int i = 0; i < overlaySprites.length; i++)
            overlaySprites[i].paint(g, x, y, 0);

        switch (markerKind)
        {
        case 2:
            markerA[0].paint(g, x, y, 0);
            break;

        case 3:
            markerB[0].paint(g, x, y, 0);
            break;

        case 4:
            markerC[0].paint(g, x, y, 0);
            break;

        case 5:
            markerD[0].paint(g, x, y, 0);
            break;

        case 6:
            markerE[0].paint(g, x, y, 0);
            break;
        }

        switch (digitKind)
        {
        case 12:
            digitSprites[0].paint(g, x, y, 0);
            return;

        case 13:
            digitSprites[1].paint(g, x, y, 0);
            return;

        case 14:
            digitSprites[2].paint(g, x, y, 0);
            return;

        case 15:
            digitSprites[3].paint(g, x, y, 0);
            return;

        case 16:
            digitSprites[4].paint(g, x, y, 0);
            return;
        }
    }

    /**
     * Draws each label once update has revealed it; rows 1 and 3 put the frame on the left with
     * the box beside it, row 2 puts the box left and the frame at innerRight. Each box starts an
     * eighth of a font height above its text and is a quarter of a font height taller.
     */
    private void drawWitnesses(Graphics g)
    {
        clearScreen(g);
        drawFramed(g, backdropSprites, backdropBytes);
        game.setFont(textFont);
        if (cardRevealed[0])
        {
            cardFrame[0].paint(g, card1X, card1Y, 0);
            BrainGameCanvas.drawBorderedBox(g, labelFont, labelBytes, 1, card1X + cardFrame[0].width + spacerSprites[0].width, cardTextA.originY - (game.fontHeight() >> 3), innerRight, cardTextA.height + (game.fontHeight()>> 2));
            spacerSprites[0].paint(g, (card1X + cardFrame[0].width) + 1, card1Y, 0);
            cardTextA.paint(g);
        }
        if (cardRevealed[1])
        {
            cardFrame[1].paint(g, card2X + innerRight + spacerSprites[0].width, card2Y, 0);
            BrainGameCanvas.drawBorderedBox(g, labelFont, labelBytes, 1, card2X, cardTextB.originY - (game.fontHeight()>> 3), innerRight, cardTextB.height + (game.fontHeight()>> 2));
            spacerSprites[1].paint(g, (card2X + innerRight) - 1, card2Y, 0);
            cardTextB.paint(g);
        }
        if (cardRevealed[2])
        {
            cardFrame[2].paint(g, card3X, card3Y, 0);
            BrainGameCanvas.drawBorderedBox(g, labelFont, labelBytes, 1, card3X + cardFrame[2].width + spacerSprites[0].width, cardTextC.originY - (game.fontHeight()>> 3), innerRight, cardTextC.height + (game.fontHeight()>> 2));
            spacerSprites[0].paint(g, (card3X + cardFrame[2].width) + 1, card3Y, 0);
            cardTextC.paint(g);
        }
    }

    /**
     * The base transition runs first, then the entry work for the new state.
     */
    public final void setState(int i)
    {
        super.setState(i);
        switch (state)
        {
        case 3:
            setLayoutMode(1);
            setupRound();
            showText(game.getText(104), messageFont);
            return;

        case 6:
            game.setFont(textFont);
            // State 6 starts a new round: selection cleared, grid and labels rebuilt, and only
            // labelTexts[0..2] laid out, since setupRound moves the shared column's label to index
            // 3.
            int offset = (card1X + cardFrame[0].width) + backdropSprites[0].width;
            selectedCard = -1;
            setupRound();
            cardTextA = new TextPager(game, textFont, labelTexts[0], offset + spacerSprites[0].width, card1Y + textOffsetY + (backdropSprites[0].height >> 1), textWidth, 0, 3);
            cardTextB = new TextPager(game, textFont, labelTexts[1], card2X + backdropSprites[0].width, card2Y + textOffsetY + (backdropSprites[0].height >> 1), textWidth, 0, 3);
            cardTextC = new TextPager(game, textFont, labelTexts[2], offset + spacerSprites[0].width, card3Y + textOffsetY + (backdropSprites[0].height >> 1), textWidth, 0, 3);
            showText(game.getText(103), messageFont);
            // Labels stay up for statementTimeout, 7000 ms by default.
            duration = statementTimeout;
            resetTimer();
            return;

        case 5:
            setLayoutMode(2);
            return;

        case 7:
            // Adds this answer's elapsed time to timeSpent and plays the sound for pendingCount (1
            // correct, 0 wrong) for shortTimeout.
            timeSpent += elapsed;
            playAnswerSound(pendingCount);
            duration = shortTimeout;
            resetTimer();
            break;

        case 8:
            duration = answerTimeout;
            resetTimer();
            showText(game.getText(104), messageFont);
            return;
        }
    }

    public final void update()
    {
        super.update();
        // Keys are handled before the state step, so a pick in state 8 switches to 7 within the
        // same frame.
        handleKey(BrainGameCanvas.keyFlags);
        switch (state)
        {
        case 5:
            setState(6);
            return;

        case 6: {
            // the three labels appear one after another
            int time;
            // Thresholds are over 1000, 2500 and 4000 ms; each frame sets only the flag for the
            // highest one passed, and flags are cleared only in setupRound.
            if ((time = elapsed) > 4000)
                cardRevealed[2] = true;
            else if (time > 2500)
                cardRevealed[1] = true;
            else if (time > 1000)
                cardRevealed[0] = true;
            if (time >= duration)
            {
                // The round counts as played when the label phase times out, before the answer
                // phase.
                roundsPlayed++;
                setState(8);
                return;
            }
            break; }

        case 7:
            if (elapsed >= duration)
            {
                // A new round is set up first; after the tenth, state 9 replaces it at once.
                setState(6);
                if (roundsPlayed == 10)
                {
                    setState(9);
                    return;
                }
            }
            break;

        case 8:
            if (complete)
            {
                // When the inherited complete flag is set while still waiting for a pick, the
                // round is recorded as wrong.
                pendingCount = 0;
                setState(7);
                return;
            }
            break;

        case 12:
            game.exitCurrent();
            break;
        }
    }

    /**
     * Picks the answer row, draws one true value per attribute column plus a neighbouring
     * alternative, fills the cards so only the answer card holds every true value, then builds the
     * four labels from the answer card.
     */
    private void setupRound()
    {
        // round from which labels may describe a differing card
        int alteredFromRound;
        // Difficulty 0 alters labels from round 7, 2 from round 5 and anything else from round 3;
        // roundsPlayed counts from 0.
        if (difficulty == 0)
            alteredFromRound = 7;
        else if (difficulty == 2)
            alteredFromRound = 5;
        else
            alteredFromRound = 3;
        for (int row = 0; row < cardGrid.length; row++)
        {
            for (int col = 0; col < cardGrid[row].length; col++)
                cardGrid[row][col] = -1;

            cardRevealed[row] = false;
        }

        // The unsigned shift clears the sign bit, so the remainder is never negative and
        // correctIndex is 0–2.
        correctIndex = (rng.nextInt() >>> 1) % 3;
        int values[];
        (values = new int[4])[0] = game.randomInRange(0, 1);
        values[1] = game.randomInRange(7, 11);
        values[2] = game.randomInRange(2, 6);
        values[3] = game.randomInRange(12, 16);
        int altValues[];
        (altValues = new int[4])[0] = values[0] != 1 ? 1 : 0;
        // Each alternative is one step inside the same range, downward unless the value is the
        // lower bound: 9 gives 8, 7 gives 8, and column 0 flips between 0 and 1, so it always
        // differs from the true value.
        altValues[1] = values[1] != 7 ? values[1] - 1 : values[1] + 1;
        altValues[2] = values[2] != 2 ? values[2] - 1 : values[2] + 1;
        altValues[3] = values[3] != 12 ? values[3] - 1 : values[3] + 1;
        int sharedColumn = (rng.nextInt() >>> 1) % 4;
        int toggle = (rng.nextInt() >>> 1) % 2;
        // The answer row and sharedColumn always get true values; every other cell alternates
        // alternative/true with toggle carried across rows, so each wrong card has one or two
        // alternatives. Example: toggle 1, correctIndex 0, sharedColumn 2 give row 1 (alt, true,
        // true, alt) and row 2 (true, alt, true, true).
        for (int row = 0; row < cardGrid.length; row++)
        {
            for (int col = 0; col < cardGrid[row].length; col++)
                if (row == correctIndex || col == sharedColumn)
                    cardGrid[row][col] = values[col];
                else if (toggle == 1)
                {
                    cardGrid[row][col] = altValues[col];
                    toggle--;
                } else
                {
                    cardGrid[row][col] = values[col];
                    toggle++;
                }

        }

        int alterMask[];
        (alterMask = new int[4])[0] = 1;
        alterMask[1] = 1;
        alterMask[2] = 0;
        alterMask[3] = 0;
        shuffle(alterMask, 5);
        String s = "";
        for (int col = 0; col < labelTexts.length; col++)
        {
            byte variant = 0;
            int value = cardGrid[correctIndex][col];
            // From alteredFromRound on, marked columns describe the alternative value and use row
            // 1 of labelIndexTable instead of row 0.
            if (roundsPlayed >= alteredFromRound && alterMask[col] == 1)
            {
                value = altValues[col];
                variant = 1;
            }
            labelTexts[col] = game.getText(labelIndexTable[variant][value]);
            // Remembers the label of the column whose value every card shares.
            if (col == sharedColumn)
                s = labelTexts[col];
        }

        // the shared column's label ends up last
        do
            shuffle(labelTexts, 1);
        while (!labelTexts[3].equals(s));
    }

    /**
     * flagToIndex gives -1 for unmapped flags. In state 8 any mapped key ends the answer phase:
     * selectedCard = index - 16 is the 1-based card number, so index 17 picks card 1, and any
     * number other than correctIndex + 1 scores as wrong.
     */
    public final void handleKey(int i)
    {
        super.handleKey(i);
        if (i == 0)
            return;
        int index;
        if ((index = GameScene.flagToIndex(i)) == -1)
            return;
        switch (state)
        {
        case 8:
            selectedCard = index - 16;
            if (selectedCard == correctIndex + 1)
            {
                // bonus counts correct picks; pendingCount carries the result to the sound and
                // mark of state 7.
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

    private SpriteFrame cardFaceA[];
    private SpriteFrame cardFaceB[];
    private SpriteFrame cardFaceC[];
    private SpriteFrame cardFaceD[];
    private SpriteFrame cardFaceE[];
    private SpriteFrame cardFrame[];
    private SpriteFrame markerA[];
    private SpriteFrame markerB[];
    private SpriteFrame markerC[];
    private SpriteFrame markerD[];
    private SpriteFrame markerE[];
    private SpriteFrame overlaySprites[];
    private SpriteFrame digitSprites[];
    private SpriteFrame labelFont[];
    private SpriteFrame messageFont[];
    private SpriteFrame normalFont[];
    private SpriteFrame highlightFont[];
    private SpriteFrame textFont[];
    private SpriteFrame backdropSprites[];
    private SpriteFrame buttonFrames[];
    private SpriteFrame buttonHighlightFrames[];
    private SpriteFrame spacerSprites[];
    private byte backdropBytes[];
    private byte buttonBytes[];
    private byte buttonHighlightBytes[];
    private byte labelBytes[];
    /**
     * Row 0 for true labels, row 1 for altered ones; the inner index is an attribute value from 0
     * to 16.
     */
    private final int labelIndexTable[][];
    /**
     * One label per attribute column; after setupRound index 3 holds the shared column's label and
     * is never laid out.
     */
    private String labelTexts[];
    /**
     * Rows are the three cards, columns the four attributes in drawCard's parameter order; -1
     * until setupRound fills them.
     */
    private int cardGrid[][];
    /**
     * Incremented as each label phase ends; reaching 10 ends the game.
     */
    private int roundsPlayed;
    private int correctIndex;
    /**
     * Milliseconds; being static, these are shared by every instance.
     */
    public static long answerTimeout = 6000L;
    public static long statementTimeout = 7000L;
    public static long shortTimeout = 1000L;
    private Random rng;
    private int card1X;
    private int card1Y;
    private int card2X;
    private int card2Y;
    private int card3X;
    private int card3Y;
    /**
     * Which of the three labels are visible in state 6; cleared each round.
     */
    private boolean cardRevealed[];
    private TextPager cardTextA;
    private TextPager cardTextB;
    private TextPager cardTextC;
    private int textWidth;
    /**
     * 1-based picked card, -1 when none.
     */
    private int selectedCard;
    private int cardSlot;
    private int buttonY;
    private int textOffsetY;
    private int screenRight;
    private int innerRight;
}
