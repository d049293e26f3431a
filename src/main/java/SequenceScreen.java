/*
 * Runs a 25-level comparison game in which each level shows two short arithmetic expressions from
 * choiceTable. The player presses a key for '>' or '<' to say which side is larger. pickRows fills
 * order with row indices drawn from blocks of the table by difficulty, and setExpectedSign stores
 * the correct sign in labels. handleKey scores the key against that sign and overwrites labels
 * with the player's choice. update cycles through states 6 (prepare), 8 (wait for key or timeout),
 * 7 (result pause) and 17 (scroll one row) until level 24 or a timeout leads to state 9, while
 * drawChoiceRow paints the rows inside a clipped band.
 */
import javax.microedition.lcdui.Graphics;

public final class SequenceScreen extends GameScene {

    /**
     * Total play time, 80000; it is used as timeLimit and as the state-5 duration.
     */
    public long playDuration = 60000 + 20000;
    /**
     * Value of elapsed when the result pause or scroll began; both delays are measured from it.
     */
    public long startTime;
    /**
     * Display characters '+', '-', '*' and ':' for operator codes 0-3, matching evaluate.
     */
    public char[] operators = { 43, 45, 42, 58 };
    public SpriteFrame[] digitImages;
    public SpriteFrame[] highlightImages;
    public SpriteFrame[] cellImages;
    public SpriteFrame[] cellHighlightImages;
    /**
     * Palettes passed to drawBorderedBox together with the cell image sets.
     */
    public byte[] cellPalette;
    public byte[] highlightPalette;
    /**
     * visibleCount is the number of rows drawn from the current one onward, cut near the end so
     * order is never read past index 24; stepSize is the scroll per frame in 1/64 pixel.
     */
    public int visibleCount = 0, stepSize;
    /**
     * progress is the scroll offset in 1/64 pixel; targetProgress is 54 pixels, one row.
     */
    public int progress, targetProgress;
    /**
     * Result pause before scrolling starts.
     */
    public long pauseDelay = 300;
    /**
     * Wait before the scroll moves; it also sets the scroll speed in update.
     */
    public long stepDelay = 200;
    /**
     * Set when the timer runs out; the game then ends after the result pause.
     */
    public boolean timedOut = false;
    // знаки сравнения (>, <) по уровням
    public char[] labels = new char[25];
    // порядок уровней
    public int[] order = new int[25];

    /**
     * Correct sign for the current level; a tie also gives '<'.
     */
    public char expectedChoice = ' ';
    public char chosenChoice = ' ';
    /**
     * Level being answered; it indexes order and labels.
     */
    public int currentIndex = 0;
    // осталось уровней
    public int remaining = 25;
    // выражения: левое (число, знак, число), правое (число, знак, число)
    public int[][] choiceTable;

    public SequenceScreen( BrainGameCanvas game, byte mode ) {
        super( game, mode );

        title = "- " + game.getText( 24 ) + " -" + '\n' + game
                .getText( 278 );
        message = game.getText( 57 );
        gameName = game.getText( 24 );

        keyMode = 4;

        choiceTable = ( int[][] ) game
                .loadSpriteSet( 6146, 0, 0, 0 );

        computeLayout();
    }

    public final void releaseResources() {
        super.releaseResources();

        digitImages = null;
        cellImages = null;
        choiceTable = null;

        // Requests collection after the large tables are dropped.
        System.gc();
    }

    public final void computeLayout() {
        super.computeLayout();

        // изображения: цифры, символы, фон клетки, обводка клетки
        digitImages = ResourceLoader.loadSprites( 9217,
                ResourceLoader.loadBytes( 4113 ) );
        highlightImages = ResourceLoader.loadSprites( 9217,
                ResourceLoader.loadBytes( 4122 ) );
        cellImages = ResourceLoader.loadSprites( 5123,
                ResourceLoader.loadBytes( 5136 ) );
        cellHighlightImages = ResourceLoader.loadSprites( 5123,
                ResourceLoader.loadBytes( 3092 ) );
        // Loaded from the same resource ids as the image sets above.
        cellPalette = ResourceLoader.loadBytes( 5136 );
        highlightPalette = ResourceLoader.loadBytes( 3092 );

        scale = 25;
        timeLimit = ( int ) playDuration;

        // order is filled here so the state-3 demo can read rows 0 and 1 before state 5 redraws
        // it.
        pickRows();

        setState( 0 );
    }

    private void pickRows() {

        // Offsets of 25, 50 and 77 below put each draw into a successive block of the table (25,
        // 25, 27 and 48 rows).
        int[] r1 = ( int[] ) game.shuffleIndices( 25, 3, 25 );
        int[] r2 = ( int[] ) game.shuffleIndices( 25, 3, 25 );
        int[] r3 = ( int[] ) game.shuffleIndices( 27, 3, 27 );
        int[] r4 = ( int[] ) game.shuffleIndices( 48, 3, 48 );
        

        // Difficulty 0 takes 12 rows from the first block and 13 from the second. Difficulty 1
        // takes 12 entries of r2 with no offset and 13 from the last block. Difficulty 2 takes 6,
        // 6, 6 and 7 rows from the four blocks; any other value leaves order unchanged.
        switch ( difficulty ) {
            case 0:{
                for ( int i = 0; i < 12; i++ ) {
                    order[i] = r1[i];
                }
                for ( int i = 0; i < 13; i++ ) {
                    order[i + 12] = r2[i] + 25;
                }
                break;
            }
            case 1:{
                for ( int i = 0; i < 12; i++ ) {
                    order[i] = r2[i];
                }
                for ( int i = 0; i < 13; i++ ) {
                    order[i + 12] = r4[i] + 25 + 25 + 27;
                }
                break;
            }
            case 2:{
                for ( int i = 0; i < 6; i++ ) {
                    order[i] = r1[i];
                }
                for ( int i = 0; i < 6; i++ ) {
                    order[i + 6] = r2[i] + 25;
                }
                for ( int i = 0; i < 6; i++ ) {
                    order[i + 6 + 6] = r3[i] + 25 + 25;
                }
                for ( int i = 0; i < 7; i++ ) {
                    order[i + 6 + 6 + 6] = r4[i] + 25 + 25 + 27;
                }
                break;
            }
            default:
                break;
        }
    }

    public final void setLayoutMode( int layout ) {
        super.setLayoutMode( layout );
    }

    /*
     * переопределение paint interface Canvas анимация основных кадров
     */
    public final void paint( Graphics g ) {
        super.paint( g );

        // State 3 shows a demo at row 1 with the compact highlight; state 17 clears the screen and
        // scrolls by progress >> 6 pixels.
        switch ( state ) {
            case 3: {
                drawProgress( g );
                drawChoiceRow( g, 1, 0, true, false );
                drawBlinkHint( g );
                break;
            }
            case 7: {
                drawProgress( g );
                drawChoiceRow( g, currentIndex, 0, true, false );
                drawAnswerMark( g, markX, markY, pendingCount );
                break;
            }
            case 8: {
                drawChoiceRow( g, currentIndex, 0, false, false );
                break;
            }
            case 17: {
                clearScreen( g );
                drawProgress( g );
                drawChoiceRow( g, currentIndex, progress >> 6, false, true );
                break;
            }
        }
    }

    /*
     * переводит игру из одного состояния в другое скрывает/отображает вьюшки
     * инициализация игровых отображает экран ожидания/паузы выводит экран
     * результата при переходе на новый уровень инициализирует новый уровень
     */
    public final void setState( int state ) {
        super.setState( state );

        switch ( this.state ) {
            case 3: {
                setLayoutMode( 1 );
                // Signs for levels 0 and 1 are stored so the demo rows show their answers.
                for ( int i = 0; i <= 1; i++ ) {
                    setExpectedSign( i );
                }
                break;
            }
            case 5: {
                // Starts the whole-game timer and draws a fresh level order.
                duration = playDuration;
                resetTimer();
                pickRows();
                setLayoutMode( 2 );
                break;
            }
            case 6: {
                break;
            }
            case 8: {
                break;
            }
            case 7: {
                // The result pause starts from here.
                startTime = elapsed;
                playAnswerSound( pendingCount );
                break;
            }
            case 17: {
                // The scroll restarts from zero, timed from now.
                progress = 0;
                startTime = elapsed;
                break;
            }
        }
    }

    /*
     * игровое состояние
     */
    public final void update() {
        super.update();
        // Keys are handled before the state logic each frame.
        handleKey(BrainGameCanvas.keyFlags);

        switch ( state ) {
            case 3: {
                break;
            }
            case 5: {
                setState( 6 );
                break;
            }
            case 6: {
                // The expected sign is computed just before keys are accepted.
                setExpectedSign( currentIndex);
                setState( 8 );
                break;
            }
            case 8: {
                if(complete)
                {
                    timedOut = true;
                    pendingCount = 0;
                    setState( 7 );
                }
                break;
            }
            case 17: {
                // 3456 is 54 << 6, one row in 1/64 pixels, divided by the number of frames in
                // stepDelay. With frameTime 50, 200 * 64 / 50 = 256, so stepSize is 864 (13.5 px)
                // and 54 px is reached after 4 frames.
                stepSize = ( int ) ( ( 3456L << 6 ) / ( ( stepDelay << 6 ) / BrainGameCanvas.frameTime ) );
                targetProgress = 54;
                // startTime is not moved, so once stepDelay has passed progress grows on every
                // frame.
                if ( elapsed - startTime >= stepDelay ) {
                    progress += stepSize;
                    if ( ( progress >> 6 ) >= targetProgress ) {
                        currentIndex++;
                        remaining--;
                        setState( 6 );
                    }
                }
                break;
            }
            case 7: {
                if ( elapsed - startTime >= pauseDelay ) {
                    // Level 24 is the 25th and last; a timeout also ends here and records
                    // timeSpent before state 9.
                    if ( timedOut || ( currentIndex == 24 ) ) {
                        timeSpent = elapsed;
                        setState( 9 );
                        break;
                    }
                    setState( 17 );
                }
                break;
            }
            case 12: {
                game.exitCurrent();
                break;
            }
        }
    }

    /**
     * рисует выражения уровней и ячейки ответов между ними
     */
    private void drawChoiceRow( Graphics g, int startIdx, int scrollOffset,
            boolean compactLayout, boolean animateLastAnswer ) {

        // Saves the caller's clip, restored at the end.
        int px = g.getClipX();
        int py = g.getClipY();
        int pw = g.getClipWidth();
        int ph = g.getClipHeight();
        // The band starts at (screenHeight - 198) / 2 and is 216 pixels tall, room for four
        // 54-pixel rows.
        g.setClip(originX, (game.screenHeight - 198) >> 1, width, 216);

        // Places row startIdx one row below the band top, minus the scroll. Example: screenHeight
        // 320 puts the top at 61, so startIdx 3 gives row 0 at y -47 and row 3 at y 115.
        int y = ( ( game.screenHeight - 198 ) >> 1 ) + 54 - startIdx * 54 - scrollOffset;

        int e = startIdx;

        switch ( e ) {
            case 22: {
                visibleCount = 3;
                break;
            }
            case 23: {
                visibleCount = 2;
                break;
            }
            case 24: {
                visibleCount =1;
                break;
            }
            default: {
                visibleCount = 4;
                break;
            }
        }

        // Drawing starts at row 0; rows above the band are clipped away, and e + visibleCount
        // never exceeds 25.
        for (int i = 0 ; i < e + visibleCount; i++) {
            // String
            String prefix = "";
            String str = "";
            
            // 255 entries are skipped, so single-number sides print one value.
            if(choiceTable[order[i]][0] != 255)
            {
                prefix += choiceTable[order[i]][0] + " ";
            }
            if(choiceTable[order[i]][1] != 255)
            {
                prefix += operators[choiceTable[order[i]][1]] + " ";
            }
            prefix += choiceTable[order[i]][2] + " ";

            int prevWidth = 18;
            // The left expression is right-aligned 18 pixels left of centre (anchor 24 is
            // RIGHT|TOP).
            int prev1OffsetX = originX + ( width >> 1 ) - prevWidth;
            game.setFont( digitImages );
            game.drawText( g, prefix, prev1OffsetX, y + ( ( ( 18 + 18 ) - game
                .fontHeight() ) >> 1 ), 24 );

            // box 1
            if ( i == e && scrollOffset == 0 && !animateLastAnswer ) {
                BrainGameCanvas.drawBorderedBox( g, cellHighlightImages, highlightPalette,
                        2, originX
                                + ( ( width - ( 18 + 18 ) ) >> 1 ), y,
                        18 + 18,
                        18 + 18 );
            } else {
                BrainGameCanvas.drawBorderedBox( g, cellImages, cellPalette, 2, originX
                        + ( ( width - ( 18 + 18 ) ) >> 1 ), y, 18 + 18,
                        18 + 18 );

                // Signs appear only on rows up to the one being answered.
                if ( i <= currentIndex ) {
                    game.setFont( digitImages );
                    game.drawChar( g, labels[i], originX + ( width >> 1 ), y +
                                (( ( 18 + 18) - game.fontHeight() ) >> 1 ), Graphics.HCENTER | Graphics.TOP );
                }
            }

            // box 2
            if (compactLayout && i == e) {
                // In the compact layout the current row is redrawn highlighted, with its sign in
                // the highlight font.
                BrainGameCanvas.drawBorderedBox( g, cellHighlightImages, highlightPalette,
                        2, originX
                        + ( ( width - ( 18 + 18 ) ) >> 1 ), y,
                        18 + 18, 18 + 18 );
                game.setFont( highlightImages );
                game.drawChar( g, labels[i], originX + ( width >> 1 ), y +
                (( ( 18 + 18) - game.fontHeight() ) >> 1 ), Graphics.HCENTER | Graphics.TOP );
            }
           
            game.setFont( digitImages );
            // String
            str = " ";
            
            int sufOffset = 18;
            // The right expression starts 18 pixels right of centre, left-aligned (anchor 20 is
            // LEFT|TOP).
            int sufOffsetX = originX + ( width >> 1 ) + sufOffset;
            
            str += choiceTable[order[i]][3] + " ";
            if(choiceTable[order[i]][4] != 255)
            {
                str += operators[choiceTable[order[i]][4]] + " ";
            }
            if(choiceTable[order[i]][5] != 255)
            {
                str += choiceTable[order[i]][5];
            }
            game.drawText( g, str, sufOffsetX, y + ( ( ( 18 + 18 ) - game
                .fontHeight() ) >> 1 ), 20 );
        
            // Rows sit 54 pixels apart, matching targetProgress.
            y += 54;
        }
        g.setClip( px, py, pw, ph);
    }

    private void setExpectedSign( int index ) {
        int left;
        int right;
        int[] p = choiceTable[order[index]];

        left = evaluate( p[0],p[1], p[2] );
        right = evaluate( p[3],p[4], p[5] );
        // Equal sides produce '<'.
        if ( left > right ) {
            expectedChoice = '>';
        } else {
            expectedChoice = '<';
        }
        labels[index] = expectedChoice;
        
    }

    /**
     * Code 255 means a single operand: l if present, else r. Arithmetic is integer, so 7 / 2 gives
     * 3; an unknown code gives 0.
     */
    private static int evaluate( int l, int op, int r)
    {
        int re;
        switch (op) {
            case 255:{
                if(l != 255)
                {
                    re = l;
                }
                else
                {
                    re = r;
                }
                break;
            }
            case 0:{
                re = l + r;
                break;
            }
            case 1:{
                re = l - r;
                break;
            }
            case 2:{
                re = l * r;
                break;
            }
            case 3:{
                re = l / r;
                break;
            }
            default:
                re =0;
                break;
        }
        return re;
    }

    /**
     * обрабатывает нажатия
     * 
     * @param keyCode
     * int
     */
    public final void handleKey(int keyCode) {
        super.handleKey( keyCode );

        if ( keyCode == 0 ) {
            return;
        }

        
        switch ( state ) {
            
            case 8: {

                // Any bit of 0x1004 answers '>' and any bit of 0x4008 answers '<'; a match adds to
                // bonus and sets pendingCount 1, a miss sets 0.
                if (( keyCode & 0x1004 ) != 0) {
                    chosenChoice = '>';
                    if ( chosenChoice == expectedChoice ) {
                        bonus++;
                        pendingCount = 1;
                    } else {
                        pendingCount = 0;
                    }
                    setState( 7 );
                    // The row then shows the player's choice rather than the expected sign.
                    labels[currentIndex] = chosenChoice;
                }
                
                else if (( keyCode & 0x4008 ) != 0) {
                    chosenChoice = '<';
                    if ( chosenChoice == expectedChoice ) {
                        bonus++;
                        pendingCount = 1;
                    } else {
                        pendingCount = 0;
                    }
                    setState( 7 );
                    labels[currentIndex] = chosenChoice;
                }
            break;
            }
        }
    }
}
