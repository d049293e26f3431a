import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameScene {
    /**
     * Value of the answered question counter at which the game ends.
     */
    private static final int ROUND_COUNT = 12;
    /**
     * Number of item categories.
     */
    private static final int CATEGORY_COUNT = 6;
    /**
     * Shuffled category order of the current round; index 0 stays category 0.
     */
    private int[] shuffled = new int[CATEGORY_COUNT];
    /**
     * Categories in play in the current round.
     */
    private int[] candidates;

    /**
     * Sprites of the items on the board.
     */
    public SpriteFrame[] answerSprites;

    /**
     * Sprites shown above the three answer options.
     */
    public SpriteFrame[] choiceSprites;

    /**
     * Sprites of the number answer box.
     */
    public SpriteFrame[] numberSprites;

    /**
     * Font for the option labels.
     */
    public SpriteFrame[] highlightSprites;

    /**
     * Font for the selected option label.
     */
    public SpriteFrame[] selectSprites;

    /**
     * Sprites used with the prompt messages.
     */
    public SpriteFrame[] backgroundSprites;

    /**
     * Board frame sprites.
     */
    public SpriteFrame[] boardSprites;

    /**
     * Answer option box sprites.
     */
    public SpriteFrame[] cellSprites;

    /**
     * Selected answer option box sprites.
     */
    public SpriteFrame[] cellHighlightSprites;

    /**
     * Font for the entered number.
     */
    public SpriteFrame[] buttonSprites;

    /**
     * Data for the board frame.
     */
    public byte[] maskA;

    /**
     * Data for the unselected answer option boxes.
     */
    public byte[] maskB;

    /**
     * Data for the selected answer option box.
     */
    public byte[] maskC;

    /**
     * Data for the number answer box.
     */
    public byte[] maskD;

    /**
     * Item sprite ids per category and variant.
     */
    public final int[][] stringIdPairs = {
            {20481, 20483},
            {20496, 20498},
            {20493, 20495},
            {20484, 20486},
            {20487, 20489},
            {20490, 20492}
    };

    /**
     * Option sprite ids per category.
     */
    public final int[] stringIds = { 20482, 20497, 20494, 20485, 20488, 20491};

    /**
     * Data ids of the three colour variants.
     */
    public final int[] answerStringIds = {20519, 20518, 20517};

    /**
     * Category name string ids for count questions.
     */
    public final int[] rowLabelIds = {152, 156, 155, 154, 157, 153};

    /**
     * Category name string ids for colour questions.
     */
    public final int[] columnLabelIds = { 158, 162, 161, 160, 163, 159};

    /**
     * Duration of the phase in which the items are shown.
     */
    public long idleDelay = 5000;

    /**
     * Time allowed to answer a question.
     */
    public long resultDelay = 8000;

    /**
     * The delay between answer selection and next question.
     */
    public long answerDelay = 1000;

    /**
     * The number of questions answered from the start of the game.
     */
    private int answeredCount = 0;

    /**
     * The number of questions shown in the current round.
     */
    private int questionIndex = 0;

    /**
     * True when the answer time ran out without a choice.
     */
    private boolean timedOut = false;

    /**
     * The option number last chosen by the player.
     */
    private int selectedChoice = 0;

    /**
     * The randomizer.
     */
    private Random random2;

    /**
     * Number of categories in play in the current round.
     */
    private int choiceCount = 2;

    /**
     * Type of the current question.
     */
    public int stage;
    /**
     * Sort key per category.
     */
    public final int[] scores = { 0, 1, 2, 3, 4, 5};

    /**
     * Category of each item on the board.
     */
    private int[] order = new int[ROUND_COUNT - 2];

    /**
     * Layout table offset of each item.
     */
    private int[] offsets = new int[ROUND_COUNT - 2];

    /**
     * Colour variant of each category.
     */
    private int[] variants = new int[CATEGORY_COUNT];

    /**
     * Number of items of each category.
     */
    private int[] usage = new int[CATEGORY_COUNT];

    /**
     * First candidate index picked per question type, or -1.
     */
    private int[] chosenIndex;

    /**
     * Question types of the current round, in order.
     */
    private int[] answerOrder;

    /**
     * Layout table base row per category.
     */
    public final int[] baseRows = { 0, 10, 20, 30, 40, 50};

    /**
     * Category, detail and correct option number of the current question.
     */
    private int[] currentTask;

    /**
     * Categories in play per round, by difficulty.
     */
    private int[] choicesEasy = {2, 2, 3, 4};

    private int[] choicesHard = { 3, 4, 5, 5};

    private int[] choicesNormal = { 2, 3, 4, 5};

    /**
     * Number of items on the board.
     */
    private int totalItems;

    /**
     * Questions per round.
     */
    private int[] questionsPerRound = {2, 3, 4, 4};

    /**
     * Layout table: sprite variant, x and y per entry.
     */
    private int[][] answerTable;

    /**
     * Sprite reuse table: category, variant and item index.
     */
    private int[][] placements;

    /**
     * Number of entries in placements.
     */
    private int placementCount = 0;

    /**
     * Index of the current round.
     */
    private int roundIndex = 0;

    /**
     * Constructor.
     */
    public GameScreen(BrainGameCanvas display, byte bLoadData) {
        super(display, bLoadData);
        this.title = new StringBuffer("- ").append(game.getText(33)).append(" -").append('\n').append(game.getText(280)).toString();
        this.message = game.getText(66);
        this.gameName = game.getText(33);
        keyMode = 1;
        answerTable = (int[][]) game.loadSpriteSet(20480, 0, 0, 0);
        random2 = new Random();
        computeLayout();
    }

    /**
     * Releases the sprites and data of this screen.
     */
    public final void releaseResources() {
        super.releaseResources();
        answerSprites = null;
        choiceSprites = null;
        numberSprites = null;
        highlightSprites = null;
        selectSprites = null;
        backgroundSprites = null;
        boardSprites = null;
        cellSprites = null;
        cellHighlightSprites = null;
        buttonSprites = null;
        maskD = null;
        maskA = null;
        maskB = null;
        maskC = null;
    }

    /**
     * Loads the sprites and resets the score.
     */
    public final void computeLayout() {
        super.computeLayout();
        backgroundSprites = ResourceLoader.loadSprites(4099);
        buttonSprites = ResourceLoader.loadSprites(9216);
        highlightSprites = ResourceLoader.loadSprites(9217, ResourceLoader.loadBytes(4113));
        selectSprites = ResourceLoader.loadSprites(9217, ResourceLoader.loadBytes(4121));
        numberSprites = ResourceLoader.loadSprites(5123, ResourceLoader.loadBytes(3092));
        // maskD comes from the same id as the data given to numberSprites, so drawBorderedBox gets
        // matching sprites and data. The same pairing holds for maskB with cellSprites and maskC
        // with cellHighlightSprites.
        maskD = ResourceLoader.loadBytes(3092);
        boardSprites = ResourceLoader.loadSprites(3075);
        maskA = ResourceLoader.loadBytes(3091);
        maskB = ResourceLoader.loadBytes(5136);
        maskC = ResourceLoader.loadBytes(3091);
        cellSprites = ResourceLoader.loadSprites(5123, ResourceLoader.loadBytes(5136));
        cellHighlightSprites = ResourceLoader.loadSprites(5123, ResourceLoader.loadBytes(3091));
        bonus = 0;
        // bonus gains at most one point per question, so 13 is the highest reachable score.
        // timeLimit is 13 * 5000 = 65000.
        scale = ROUND_COUNT + 1;
        timeLimit = (ROUND_COUNT + 1) * (int) idleDelay;
        keyMode = 1;
        setState(0);
    }

    /*
     * (non-Javadoc)
     * @see GameScene#setLayoutMode(int)
     */
    public final void setLayoutMode(int layoutMode) {
        super.setLayoutMode(layoutMode);
    }

    /*
     * (non-Javadoc)
     * @see GameScene#paint(javax.microedition.lcdui.Graphics)
     */
    public final void paint(Graphics g) {
        super.paint(g);
        switch (state) {
            case 7: // answer feedback
                drawItems(g);
                // After a time-out no choice was made, so the board is drawn without a selection.
                drawQuestion(g, !timedOut);
                drawAnswerMark(g, markX, markY, pendingCount);
                break;
            case 3:
                drawProgress(g);
                drawItems(g);
                drawQuestion(g, false);
                drawBlinkHint(g);
                break;
            case 8: // items are shown
                drawFramed(g, boardSprites, maskA);
                drawItems(g);
                break;
            case 22: // question is asked
                clearScreen(g);
                drawProgress(g);
                drawItems(g);
                drawQuestion(g, false);
                break;
        }
    }

    /**
     * Draws the board and the answer area for the current question type.
     * @param g the graphics context of the canvas
     * @param active whether the player's choice is shown
     */
    private void drawQuestion(Graphics g, boolean active) {
        switch (stage) {
            case 0:// option question by colour
                {
                    drawFramed(g, boardSprites, maskA);
                    game.setFont(highlightSprites);
                    drawChoices(g, active);
                }
                break;
            case 2:// option question by count
                {
                    drawFramed(g, boardSprites, maskA);
                    game.setFont(highlightSprites);
                    drawChoices(g, active);
                }
                break;
            case 1:// number answer
                {
                    drawFramed(g, boardSprites, maskA);
                    // Draws the number box
                    int x = originX + ((width - 44) >> 1);
                    // The 44 by 44 box is centred horizontally and rests on the bottom of the
                    // area.
                    int y = originY + (height - 44);
                    BrainGameCanvas.drawBorderedBox(g, numberSprites, maskD, 2, x, y, 44, 44);
                    // Draws the entered number
                    if (active) {
                        game.setFont(buttonSprites);
                        game.drawText(g, selectedChoice + "", originX + (width >> 1), y + ((44 - game.fontHeight()) >> 1), Graphics.HCENTER | Graphics.TOP);
                    }
                }
                break;
        }
    }

    /**
     * Draws the three answer options and the sprites above them.
     * @param g the graphics context of the canvas
     * @param active whether the selected option is highlighted
     */
    private void drawChoices(Graphics g, boolean active) {
        // gap between the option boxes
        int cellX = ((width - 120) >> 2);
        // Three 40 pixel boxes take 120 pixels and the rest is split into four equal gaps. With
        // width 240 each gap is 30, and the boxes start at 30, 100 and 170 from originX.
        int x = originX + cellX;
        int y = originY + height - 30;
        if (state == 3) {
        }
        y += 0;
        for (int i = 0; i < 3; i++) {
            /* Draws back box */
            if (active) {
                BrainGameCanvas.drawBorderedBox(g, selectedChoice == i + 1 ? cellHighlightSprites : cellSprites, selectedChoice == i + 1 ? maskC : maskB, 2, x, y, 40, 30);
            } else {
                BrainGameCanvas.drawBorderedBox(g, cellSprites, maskB, 2, x, y, 40, 30);
            }
            // Draws number
            if (active) {
                // The selected label switches to selectSprites and back to highlightSprites after
                // drawing, so the later labels keep the font set in drawQuestion.
                if (selectedChoice == i + 1) {
                    game.setFont(selectSprites);
                }
            }
            game.drawText(g, (i + 1) + "", x + 20, y + 15 - (game.fontHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
            if (active) {
                if (selectedChoice == i + 1) {
                    game.setFont(highlightSprites);
                }
            }
            x += 40 + cellX;
        }
        // Draws the option sprites
        x = originX + cellX;
        for (int i = 0; i < 3; i++) {
            // Centres each option sprite over its box, with its bottom 7 pixels above the box top.
            choiceSprites[i].paint(g, x + 20 - (choiceSprites[i].width >> 1), y - (choiceSprites[i].height + 7), 0);
            x += 40 + cellX;
        }
    }

    /**
     * Draws the item sprites at their layout table positions.
     * @param g the graphics context of the canvas
     */
    private void drawItems(Graphics g) {
        for (int i = 0; i < answerSprites.length; i++) {
            // Layout row is baseRows[category] + offset. Category 2 with offset 4 reads
            // answerTable row 24. Column 1 is x and column 2 is y, in 240 by 320 reference units.
            int x = scaleToScreen(answerTable[baseRows[order[i]] + offsets[i]][1], true);
            int y = scaleToScreen(answerTable[baseRows[order[i]] + offsets[i]][2], false);
            // Pulls an item that would overhang the right edge of the area back inside it. The
            // left edge and y are not clamped.
            if ((x + answerSprites[i].width) > (originX + width)) {
                x = originX + width - answerSprites[i].width;
            }
            answerSprites[i].paint(g, x, y, 0);
        }
    }

    /**
     * Scale coords.
     * @param refValue the coordinate value to scale
     * @param isX true to scale horizontally, false to scale vertically
     *
     * @return the scaled value
     */
    private int scaleToScreen(int refValue, boolean isX) {
        if (isX) {
            // Multiplies before dividing so integer division loses less. On a 176 pixel wide
            // screen, a reference x of 120 becomes 176 * 120 / 240 = 88.
            return (game.screenWidth * refValue) / 240;
        }
        return (game.screenHeight * refValue) / 320;
    }

    /*
     * (non-Javadoc)
     * @see GameScene#setState(int)
     */
    public final void setState(int state) {
        super.setState(state);
        switch (this.state) {
            case 5:
                setLayoutMode(2);
                break;
            case 6: // start new round
                setupRound();
                break;
            case 22: // question
                // Cleared for each new question so the feedback in state 7 shows the player's
                // choice unless this question times out.
                timedOut = false;
                setupQuestion();
                // sets timer
                duration = resultDelay;
                resetTimer();
                break;
            case 7: // answer feedback
                {
                    // counts questions asked in this round
                    questionIndex++;
                    timeSpent += elapsed;
                    playAnswerSound(pendingCount);
                    // sets timer
                    duration = answerDelay;
                    resetTimer();
                }
                break;
            case 3:
                setLayoutMode(1);
                setupRound();
                setupQuestion();
                break;
            case 8: // items are shown
                {
                    // The question index restarts each round because answerOrder is rebuilt per
                    // round and read from its start.
                    questionIndex = 0;
                    // sets timer
                    duration = idleDelay;
                    resetTimer();
                }
                break;
        }
    }

    /*
     * (non-Javadoc)
     * @see GameScene#update()
     */
    public final void update() {
        super.update();
        handleKey(BrainGameCanvas.keyFlags);
        switch (state) {
            case 3:
                break;
            case 5:
                setState(6);
                break;
            case 6:
                setState(8);
                break;
            case 7: // answer feedback
                if (elapsed >= duration) {
                    // answeredCount is checked before it is incremented, so the game ends on the
                    // 13th answer, when it already holds 12. That equals the 13 questions in
                    // questionsPerRound (2 + 3 + 4 + 4), so roundIndex never passes 3.
                    if (answeredCount == ROUND_COUNT) {
                        // goes to the end state
                        setState(9);
                    } else {
                        answeredCount++;
                        if (questionIndex == questionsPerRound[roundIndex]) {
                            roundIndex++;
                            // goes to next round
                            setState(6);
                        } else {
                            // goes to next question
                            setState(22);
                        }
                    }
                }
                break;
            case 8: // items are shown
                if (complete) {
                    // The placement table must be emptied first. Otherwise every lookup would find
                    // the entries from the coloured build, and the items would keep their coloured
                    // sprites instead of loading the 20520 data.
                    clearPlacements();
                    buildHiddenItemSprites();
                    setState(22);
                }
                break;
            case 22: // question, time ran out
                if (complete) {
                    // A time-out scores nothing and sets timedOut, so the feedback does not show
                    // the previous selectedChoice.
                    pendingCount = 0;
                    timedOut = true;
                    setState(7);
                }
                break;
            case 12:
                game.exitCurrent();
                break;
        }
    }

    /**
     * Sets up a new round: item categories, positions, variants and question order.
     */
    private void setupRound() {
        // The arrays are recreated so counts start at zero and chosenIndex at -1 in each round.
        order = new int[ROUND_COUNT - 2];
        shuffled = new int[CATEGORY_COUNT];
        offsets = new int[ROUND_COUNT - 2];
        variants = new int[CATEGORY_COUNT];
        usage = new int[CATEGORY_COUNT];
        chosenIndex = new int[3];
        for (int i = 0; i < chosenIndex.length; i++) {
            chosenIndex[i] = -1;
        }
        // shuffles categories 1 to 5
        int h[] = new int[CATEGORY_COUNT - 1];
        for (int i = 0; i < h.length; i++) {
            h[i] = i + 1;
        }
        shuffle(h, CATEGORY_COUNT - 1);
        for (int i = 1; i < CATEGORY_COUNT; i++) {
            shuffled[i] = h[i - 1];
        }
        // layout offsets
        for (int i = 1; i < offsets.length; i++) {
            offsets[i] = i;
        }
        shuffle(offsets, CATEGORY_COUNT - 1);
        // assigns colour variants
        for (int i = 0; i < variants.length; i++) {
            variants[i] = game.randomInRange(0, 2);
        }
        // decides categories in play
        switch (difficulty) {
            // A difficulty other than 0 to 2 keeps the previous choiceCount, which starts at 2.
            case 0:
                choiceCount = choicesEasy[roundIndex];
                break;
            case 1:
                choiceCount = choicesHard[roundIndex];
                break;
            case 2:
                choiceCount = choicesNormal[roundIndex];
                break;
        }
        // decides item quantity
        totalItems = (5 + roundIndex + ((random2.nextInt() >>> 1) % (CATEGORY_COUNT - roundIndex)));
        answerOrder = new int[questionsPerRound[roundIndex]];
        // items of the first category
        int initial = game.randomInRange(2, 3);
        int c = 0;
        // Category 0 is shuffled[0], which is never moved, so the first initial items are always
        // category 0.
        for (int i = 0; i < initial; i++) {
            order[i] = shuffled[c];
        }
        usage[c] = initial;
        // one item of each other category in play
        c = initial;
        // Gives each category from shuffled[1] to shuffled[choiceCount - 1] exactly one item, so
        // every category in play has a count of at least 1.
        for (int i = 1; c < initial + choiceCount - 1; i++) {
            order[c] = shuffled[i];
            usage[order[c]] += 1;
            c++;
        }
        // remaining items
        for (int i = initial + choiceCount - 1; i < totalItems; i++) {
            order[i] = shuffled[game.randomInRange(1, choiceCount - 1)];
            usage[order[i]] += 1;
        }
        // sets categories in play
        candidates = new int[choiceCount];
        // Since shuffled[0] is 0, candidates[0] is always category 0.
        for (int i = 0; i < choiceCount; i++) {
            candidates[i] = shuffled[i];
        }
        // question types of the round
        for (int i = 0; i < answerOrder.length; i++) {
            // Entries 0 to 2 get types 0, 1 and 2 and only entry 3 is random. Before the shuffle,
            // round 0's two questions hold types 0 and 1.
            if (i > 2) {
                answerOrder[i] = game.randomInRange(0, 2);
            } else {
                answerOrder[i] = i;
            }
        }
        shuffle(answerOrder, CATEGORY_COUNT - 1);
        // sorts items by category sort key
        for (int i = 0; i < totalItems - 1; i++) {
            for (int j = i; j < totalItems; j++) {
                if (scores[order[j]] < scores[order[i]]) {
                    int g = order[j];
                    order[j] = order[i];
                    order[i] = g;
                }
            }
        }
        showText(game.getText(184), backgroundSprites);
        clearPlacements();
        buildItemSprites();
    }

    /**
     * Clears the sprite reuse table.
     */
    private void clearPlacements() {
        // One row per item. A row with all fields -1 is unused.
        placements = new int[totalItems][3];
        placementCount = 0;
        for (int i = 0; i < placements.length; i++) {
            for (int j = 0; j < placements[i].length; j++) {
                placements[i][j] = -1;
            }
        }
    }

    /**
     * Sets up the next question: its category, prompt text and options.
     */
    private void setupQuestion() {
        stage = answerOrder[questionIndex];
        switch (stage) {
            case 0: // which colour
                currentTask = new int[3];
                int[] d = new int[3];
                currentTask[0] = pickCategory(0);
                currentTask[1] = variants[currentTask[0]];
                for (int i = 0; i < d.length; i++) {
                    d[i] = i;
                }
                shuffle(d, 5);
                // finds the correct option number
                for (int i = 0; i < d.length; i++) {
                    // Option i shows the category in variant d[i], so the correct number is the
                    // position of the category's own variant.
                    if (d[i] == currentTask[1]) {
                        currentTask[2] = i + 1;
                    }
                }
                showText(new StringBuffer(game.getText(148)+" ").append(game.getText(columnLabelIds[currentTask[0]])).append(" ").append(game.getText(149)).toString(), backgroundSprites);
                buildSprites(d);
                break;
            case 1: // how many
                currentTask = new int[3];
                currentTask[0] = pickCategory(1);
                currentTask[2] = usage[currentTask[0]];
                showText(new StringBuffer(game.getText(146)+" ").append(game.getText(rowLabelIds[currentTask[0]])).append(" ").append(game.getText(147)).toString(), backgroundSprites);
                break;
            case 2: // which category has this count
                currentTask = new int[3];
                currentTask[0] = pickCategory(2);
                currentTask[1] = usage[currentTask[0]];
                currentTask[2] = game.randomInRange(1, 3);
                d = new int[3];
                d[0] = currentTask[0];
                int[] ff = new int[CATEGORY_COUNT];
                for (int i = 0; i < ff.length; i++) {
                    ff[i] = i;
                }
                shuffle(ff, CATEGORY_COUNT - 1);
                // picks two other categories with a different count
                int c = 0;
                int answer = 1;
                // ff holds all six categories, including those not in play with a count of 0, so
                // the options may include categories absent from the board.
                while (answer < d.length && c < ff.length) {
                    if ((ff[c] != currentTask[0]) && (usage[ff[c]] != currentTask[1])) {
                        d[answer] = ff[c];
                        answer++;
                    }
                    c++;
                }
                if (answer < d.length) {
                    // every category in play was shown equally often: asks how many instead
                    answerOrder[questionIndex] = 1;
                    // Rewriting answerOrder makes the recursive call take the count question
                    // branch, which returns without recursing again.
                    setupQuestion();
                    return;
                }
                shuffle(d, 5);
                // finds the correct option number
                for (int i = 0; i < d.length; i++) {
                    if (d[i] == currentTask[0]) {
                        currentTask[2] = i + 1;
                    }
                }
                showText(new StringBuffer(game.getText(150)+" ").append(currentTask[1]).append(" ").append(game.getText(151)).toString(), backgroundSprites);
                buildSprites(d);
                break;
        }
    }

    /**
     * Picks a category in play for the given question type, avoiding a repeat of its first pick.
     *
     * @param index the question type
     * @return the picked category
     */
    private int pickCategory(int index) {
        int offset = 0;
        int answer = 0;
        // The first pick of a question type stores its candidate index. Later picks of that type
        // that land on the same candidate step to a neighbour. This needs at least two candidates,
        // and choiceCount is never below 2 in the shown tables.
        if (chosenIndex[index] == -1) {
            offset = game.randomInRange(0, candidates.length - 1);
            answer = candidates[offset];
            chosenIndex[index] = offset;
        } else {
            offset = game.randomInRange(0, candidates.length - 1);
            answer = candidates[offset];
            if (answer == candidates[chosenIndex[index]]) {
                // Steps down unless at index 0, so the neighbour stays within 0 to
                // candidates.length - 1.
                if (offset > 0) {
                    offset--;
                } else {
                    offset++;
                }
                answer = candidates[offset];
            }
        }
        return answer;
    }

    /**
     * Builds the sprites shown above the answer options.
     *
     * @param d the option contents
     */
    private void buildSprites(int[] d) {
        choiceSprites = new SpriteFrame[d.length];
        switch (stage) {
            case 0:// one category in each colour variant
                for (int i = 0; i < d.length; i++) {
                    choiceSprites[i] = ResourceLoader.loadSprites(stringIds[currentTask[0]], ResourceLoader.loadBytes(answerStringIds[d[i]]))[0];
                }
                break;
            case 2:{// categories in their own colour variant
                    int[] ff = new int[3];
                    for (int i = 0; i < ff.length; i++) {
                        ff[i] = i;
                    }
                    shuffle(ff, 5);
                    for (int i = 0; i < d.length; i++) {
                        choiceSprites[i] = ResourceLoader.loadSprites(stringIds[d[i]], ResourceLoader.loadBytes(answerStringIds[variants[d[i]]]))[0];
                    }
                }
                break;
        }
    }

    /**
     * Builds the item sprites in their colour variants, sharing one sprite
     * between items of the same category and sprite variant.
     */
    private void buildItemSprites() {
        answerSprites = new SpriteFrame[totalItems];
        for (int i = 0; i < totalItems; i++) {
            int offset = -1;
            // index of an earlier item with the same sprite
            offset = findPlacement(order[i], answerTable[baseRows[order[i]] + offsets[i]][0], i);
            // Items of the same category and sprite variant share one SpriteFrame object, and only
            // the first of them loads it.
            if (offset == -1) {
                answerSprites[i] = ResourceLoader.loadSprites(stringIdPairs[order[i]][answerTable[baseRows[order[i]] + offsets[i]][0]], ResourceLoader.loadBytes(answerStringIds[variants[order[i]]]))[0];
            } else {
                answerSprites[i] = answerSprites[offset];
            }
        }
    }

    /**
     * Finds an earlier item with the same category and sprite variant, or records this one.
     *
     * @param a category
     * @param b sprite variant
     * @param c item index
     * @return the earlier item index, or -1
     */
    private int findPlacement(int a, int b, int c) {
        int result = -1;
        boolean found = false;
        // Unused rows hold -1 and categories are never negative, so only recorded rows can match.
        // Each category and variant pair is recorded once, so at most one row matches.
        for (int i = 0; i < placements.length; i++) {
            if (placements[i][0] == a) {
                if (placements[i][1] == b) {
                    result = placements[i][2];found = true;
                }
            }
        }
        // placements has totalItems rows and at most one row is added per item, so placementCount
        // stays in range.
        if (!found) {
            placements[placementCount][0] = a;
            placements[placementCount][1] = b;
            placements[placementCount][2] = c;
            placementCount++;
        }
        return result;
    }

    /**
     * Rebuilds the item sprites with the hidden-colour data.
     */
    private void buildHiddenItemSprites() {
        for (int i = 0; i < totalItems; i++) {
            int offset = -1;
            // index of an earlier item with the same sprite
            offset = findPlacement(order[i], answerTable[baseRows[order[i]] + offsets[i]][0], i);
            if (offset == -1) {
                answerSprites[i] = ResourceLoader.loadSprites(stringIdPairs[order[i]][answerTable[baseRows[order[i]] + offsets[i]][0]], ResourceLoader.loadBytes(20520))[0];
            } else {
                answerSprites[i] = answerSprites[offset];
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see GameScene#handleKey(int)
     */
    public final void handleKey(int code) {
        super.handleKey(code);
        if (code == 0) {
            return;
        }
        int answer = -1;
        if ((answer = GameScene.flagToIndex(code)) == -1) {
            return;
        }
        // Keys count only while a question is open. Entering state 7 ends input for that question.
        switch (state) {
            case 22:
                switch (stage) {
                    case 0: // option answer 1 to 3
                    case 2:
                        if ((answer >= 17) && (answer <= 19)) {
                            // Key codes 17 to 19 map to options 1 to 3. Other keys leave the
                            // question open.
                            selectedChoice = answer - 16;
                            if (selectedChoice == currentTask[2]) {
                                pendingCount = (1);
                                bonus += pendingCount;
                            } else {
                                pendingCount = 0;
                            }
                            setState(7);
                        }
                        break;
                    case 1: // number answer 1 to 9
                        // Key codes 17 to 25 give 1 to 9. With at most 10 items and at least 2 of
                        // them in category 0, no count is above 8, so every count answer can be
                        // entered.
                        if ((answer >= 17) && (answer <= 25)) {
                            selectedChoice = answer - 16;
                            if (selectedChoice == currentTask[2]) {
                                pendingCount = (1);
                                bonus += pendingCount;
                            } else {
                                pendingCount = (0);
                            }
                            setState(7);
                        }
                        break;
                }
                break;
        }
    }
}
