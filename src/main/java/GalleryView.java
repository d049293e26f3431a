/*
 * Shows a paged gallery of up to eight entries read from application properties, each with an
 * optional image, caption and link. loadEntries fills entryTexts as image/caption/link triples,
 * and reset then per-frame calls to update drive a mode and an eased horizontal slide between
 * entries. handleKeys, called from update, moves the target, scrolls the caption or switches to a
 * notice. paintView draws from the shared index, scroll and clip fields that update and
 * loadCurrentItem keep current. Leaving goes through setMode, which either drops the images and
 * hands the canvas state 9, or opens the entry's link and exits.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GalleryView
{

    /**
     * Starts the horizontal scroll at a fixed 240; reset replaces these values with ones taken
     * from canvas.screenWidth.
     */
    public GalleryView(BrainGameCanvas brainGameCanvas)
    {
        elapsedTime = 0L;
        currentIndex = 0;
        targetIndex = 0;
        scrollX = 240;
        previousScrollX = 240;
        scrollDirection = 0;
        scrollY = 0;
        scrollRange = 0;
        clipWidth = 0;
        clipHeight = 0;
        scrollStep = 0;
        captionOffset = 0;
        canvas = brainGameCanvas;
    }

    /**
     * Returns to the first entry in image view and re-enters mode 0, which puts scrollPos two
     * screen widths out with its target one width out, so the first item slides in. Soft keys are
     * cleared here and set again per item by loadCurrentItem.
     */
    public final void reset()
    {
        idleTime = 0;
        viewMode = 0;
        currentIndex = 0;
        targetIndex = 0;
        scrollX = canvas.screenWidth;
        previousScrollX = canvas.screenWidth;
        scrollPos = 0;
        scrollTarget = 0;
        scrollDirection = 0;
        scrollY = 0;
        scrollRange = 0;
        clipWidth = 0;
        clipHeight = 0;
        scrollStep = 0;
        captionOffset = 0;
        canvas.setSoftKeys(-1, -1);
        setMode((byte) 0);
    }

    // variant-specific property first, then the generic one
    private String findAttribute(String key, String variant)
    {
        String value;
        // The variant key puts the upper-cased variant between the prefix and the key; null from
        // both lookups means the attribute is absent.
        if ((value = canvas.readAppProperty((new StringBuffer()).append("NAMCO-AD-").append(variant.toUpperCase()).append("-").append(key).toString())) == null)
            value = canvas.readAppProperty((new StringBuffer()).append("NAMCO-AD-").append(key).toString());
        return value;
    }

    /**
     * Reads entries from index 0 into triples at entryCount*3: +0 image path, +1 caption, +2 link.
     * Scanning stops at the first index with neither image nor caption, so a gap ends the list and
     * a link alone does not count. Returns false only when entry 0 is absent, leaving entryTexts
     * untouched. Example: Img0 and Desc1 with nothing at index 2 give entryCount 2 and a
     * six-element entryTexts.
     */
    public final boolean loadEntries()
    {
        String variant = canvas.getText(468);
        String found[] = new String[24];
        entryCount = 0;
        do
        {
            if (entryCount >= 8)
                break;
            found[entryCount * 3 + 0] = findAttribute((new StringBuffer()).append("Img").append(entryCount).toString(), variant);
            found[entryCount * 3 + 1] = findAttribute((new StringBuffer()).append("Desc").append(entryCount).toString(), variant);
            if (found[entryCount * 3 + 0] == null && found[entryCount * 3 + 1] == null)
            {
                if (entryCount == 0)
                    return false;
                break;
            }
            found[entryCount * 3 + 2] = findAttribute((new StringBuffer()).append("URL").append(entryCount).toString(), variant);
            entryCount++;
        } while (true);
        // Trims the 24-slot scratch array so entryTexts holds exactly entryCount triples.
        entryTexts = new String[entryCount * 3];
        System.arraycopy(found, 0, entryTexts, 0, entryCount * 3);
        return true;
    }

    /**
     * Adds the frame time to elapsedTime, which drives the arrow swing in paintView, applies
     * pressed keys, then advances the mode. Mode 0 only switches to 1, so sliding starts one frame
     * after reset.
     */
    public final void update()
    {
        elapsedTime += BrainGameCanvas.frameTime;
        if (BrainGameCanvas.keyFlags != 0)
            handleKeys(BrainGameCanvas.keyFlags);
        switch (mode)
        {
        case 0:
            setMode((byte) 1);
            return;

        case 1:
            // Direction 2 means settled; moveIndex sets 0 or 1 and shifts scrollTarget, which
            // unsettles it again.
            if (scrollTarget == scrollPos)
                scrollDirection = 2;
            switch (scrollDirection)
            {
            case 0:
                // Each frame closes a fifth of the gap plus one, which never passes the target and
                // always lands on it exactly. A gap of 240 becomes 191, then 152, and once under 5
                // it closes by 1 per frame.
                scrollPos -= 1 + (scrollPos - scrollTarget) / 5;
                // While sliding, the caption clip collapses by a quarter of the screen height per
                // frame, clamped at 0.
                clipWidth -= canvas.screenHeight >> 2;
                if (clipWidth < 0)
                    clipWidth = 0;
                clipHeight = clipWidth;
                break;

            case 1:
                scrollPos += 1 + (scrollTarget - scrollPos) / 5;
                clipWidth -= canvas.screenHeight >> 2;
                if (clipWidth < 0)
                    clipWidth = 0;
                clipHeight = clipWidth;
                break;

            case 2:
                // Once settled the clip reopens by a fiftieth of the screen width per frame; the
                // last step may overshoot the width, which only widens the clip. Its height runs
                // from the caption's top to the bottom of the view.
                if (clipWidth < canvas.screenWidth)
                    clipWidth += canvas.screenWidth / 50;
                clipHeight = viewHeight() - scrollY - captionOffset;
                break;
            }
            // With W the screen width, scrollX lies in [-W, W) for non-negative scrollPos and is 0
            // at odd multiples of W, where every scrollTarget sits.
            scrollX = scrollPos % (canvas.screenWidth << 1) - canvas.screenWidth;
            // the item changes when the scroll crosses the screen centre
            if (previousScrollX * scrollX < 0)
            {
                // The sign flip happens when scrollPos passes a multiple of 2W and scrollX jumps
                // between near +W and -W, so the item changes at that wrap point; a product of 0,
                // as when scrollX lands on 0, does not count.
                currentIndex = targetIndex;
                loadCurrentItem();
            }
            previousScrollX = scrollX;
            if (scrollPos >= 0)
                break;
            // Moving back past 0 adds entryCount whole cycles to both scrollPos and scrollTarget,
            // keeping them non-negative without changing their gap.
            scrollPos += entryCount * (canvas.screenWidth << 1);
            scrollTarget += entryCount * (canvas.screenWidth << 1);
            scrollX = scrollPos % (canvas.screenWidth << 1) + canvas.screenWidth;
            return;

        case 3:
            // Mode 3 accumulates frame time and exits once it passes 1500 ms.
            idleTime += BrainGameCanvas.frameTime;
            if (idleTime > 1500)
                canvas.exitApp(3);
            break;
        }
    }

    /**
     * Mode 0 loads the arrow sprites and current item, 3 opens the current link and exits, 4 frees
     * the images and sets canvas state 9; other values such as 1 only set mode.
     */
    private void setMode(byte newMode)
    {
        mode = newMode;
        switch (mode)
        {
        case 0:
            scrollPos = canvas.screenWidth << 1;
            scrollTarget = canvas.screenWidth;
            arrowSprites = ResourceLoader.loadSprites(17408);
            fontData = canvas.uiSprites;
            loadCurrentItem();
            return;

        case 3:
            // Only handleKeys calls this, and only when the current entry's link slot is non-null.
            canvas.openUrl(entryTexts[currentIndex * 3 + 2]);
            canvas.exitApp(3);
            return;

        case 4:
            releaseImages();
            elapsedTime = 0L;
            canvas.setState((byte) 9);
            break;
        }
    }

    private void releaseImages()
    {
        images = null;
        arrowSprites = null;
        fontData = null;
        captionText = null;
    }

    /**
     * Sets targetIndex with wrap-around and the slide direction, and moves scrollTarget one 2W
     * cycle; currentIndex changes later, in update. With 3 entries, +1 from 2 gives 3 % 3 = 0 and
     * -1 from 0 gives 2.
     */
    private void moveIndex(byte step)
    {
        targetIndex = currentIndex + step;
        switch (step)
        {
        case -1: 
            if (targetIndex < 0)
                targetIndex = entryCount - 1;
            scrollDirection = 0;
            break;

        case 1:
            targetIndex %= entryCount;
            scrollDirection = 1;
            break;
        }
        scrollTarget += step * (canvas.screenWidth << 1);
    }

    /**
     * Rebuilds caption and image layout for currentIndex in the current viewMode, then recomputes
     * the vertical range, which also resets scrollY. The image array is allocated once and filled
     * lazily; releaseImages drops it.
     */
    private void loadCurrentItem()
    {
        if (images == null)
            images = new Image[entryCount];
        switch (viewMode)
        {
        case 0:
            if (entryTexts[currentIndex * 3 + 1] != null)
            {
                // Caption is laid out in seven-eighths of the screen width; each scroll step is
                // one text line.
                captionText = new TextPager(canvas, fontData, entryTexts[currentIndex * 3 + 1], 0, 0, (canvas.screenWidth * 7) >> 3, canvas.screenHeight << 1, 0, false);
                scrollStep = captionText.lineHeight;
            } else
            {
                captionText = null;
                scrollStep = 0;
            }
            try
            {
                if (entryTexts[currentIndex * 3 + 0] != null)
                {
                    // Each image is created once and cached; captionOffset is its height so the
                    // caption starts below it. A failed load leaves the slot null, so it is
                    // retried next time, and the caption moves to the top.
                    if (images[currentIndex] == null)
                        images[currentIndex] = Image.createImage(entryTexts[currentIndex * 3 + 0]);
                    captionOffset = images[currentIndex].getHeight();
                } else
                {
                    captionOffset = 0;
                }
            }
            catch (Exception exception) { captionOffset = 0; }
            // The first soft key is -1 without a link and 1 with one, matching the select test in
            // handleKeys.
            canvas.setSoftKeys(entryTexts[currentIndex * 3 + 2] == null ? -1 : 1, 0);
            break;

        case 1:
            // Notice view: text 369 replaces the caption, with no image above it.
            captionText = new TextPager(canvas, fontData, canvas.getText(369), 0, 0, (canvas.screenWidth * 7) >> 3, canvas.screenHeight << 1, 0);
            scrollStep = captionText.lineHeight;
            captionOffset = 0;
            break;
        }
        computeScrollRange();
    }

    /**
     * scrollY stays within [-scrollRange, 0] and moves one caption line per press; nothing happens
     * when the content fits.
     */
    private void scrollUp()
    {
        if (scrollRange > 0)
        {
            scrollY += scrollStep;
            if (scrollY > 0)
                scrollY = 0;
        }
    }

    /**
     * Mirror of scrollUp, clamped at -scrollRange.
     */
    private void scrollDown()
    {
        if (scrollRange > 0)
        {
            scrollY -= scrollStep;
            if (scrollY < -scrollRange)
                scrollY = -scrollRange;
        }
    }

    /**
     * Each mask matches any of several key bits and every test runs in the same call, so one
     * frame's flags can trigger several actions. Paging needs several entries, image view and a
     * settled slide, so presses mid-slide are ignored.
     */
    private void handleKeys(int keys)
    {
        if ((keys & 0x1000a0) != 0)
            goBack();
        if (entryCount > 1 && scrollDirection == 2 && viewMode == 0)
        {
            if ((keys & 0x4008) != 0)
                moveIndex((byte) 1);
            if ((keys & 0x1004) != 0)
                moveIndex((byte) -1);
        }
        // select on an entry with a link: the notice (text 369); select there opens the link
        if ((keys & 0x2050) != 0 && entryTexts[currentIndex * 3 + 2] != null)
        {
            if (viewMode == 1)
                setMode((byte) 3);
            // viewMode is set after the check, so the first select only shows the notice and a
            // second one opens the link.
            viewMode = 1;
            loadCurrentItem();
        }
        if ((keys & 0x401) != 0)
            scrollUp();
        if ((keys & 0x10002) != 0)
            scrollDown();
    }

    /**
     * In image view leaves the gallery through mode 4; in the notice view returns to the entry's
     * image and caption.
     */
    private void goBack()
    {
        switch (viewMode)
        {
        case 0:
            setMode((byte) 4);
            return;

        case 1:
            viewMode = 0;
            loadCurrentItem();
            break;
        }
    }

    public final void paintView(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
        if (viewMode == 0 && images[currentIndex] != null)
            g.drawImage(images[currentIndex], (canvas.screenWidth >> 1) + scrollX, scrollY, 17);
        if (captionText != null)
        {
            canvas.setFont(fontData);
            // The clip is centred and 2·clipWidth wide, so the shrinking and growing clipWidth
            // from update hides and reveals the caption from the middle outward.
            g.setClip((canvas.screenWidth >> 1) - clipWidth, scrollY + captionOffset, clipWidth << 1, clipHeight);
            for (int i = 0; i < captionText.getLineCount(); i++)
                if (scrollDirection == 2 || scrollDirection == 1)
                    canvas.drawText(g, captionText.getLine(i), canvas.screenWidth >> 1, scrollY + captionOffset + i * captionText.lineHeight, 17);

        }
        g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
        // scroll bar
        if (scrollRange > 0)
        {
            int trackHeight = viewHeight();
            // Thumb length is the visible share of the track plus one, and its top scales with the
            // scrolled distance. Example: track 300, range 300 gives a thumb of 90000/600 + 1 =
            // 151, whose top at scrollY -300 is 300*300/600 = 150.
            int thumbHeight = ((((trackHeight * trackHeight) / (scrollRange + trackHeight)) + 1) | 0) / 1;
            int thumbY = (trackHeight * -scrollY) / (scrollRange + trackHeight);
            if (scrollDirection == 2)
            {
                g.setColor(0x3388);
                g.fillRect(canvas.screenWidth - 2, 0, 2, trackHeight);
                g.setColor(0xbbff);
                g.fillRect(canvas.screenWidth - 2, thumbY, 2, thumbHeight);
            }
        }
        // swinging arrows at both sides
        if (viewMode == 0 && entryCount > 1)
        {
            int time = ((int)elapsedTime) + 5;
            // Keeps the 2-pixel scroll-bar strip free on the right when the content scrolls.
            int rightEdge = canvas.screenWidth - (scrollRange > 0 ? 2 : 0);
            int amplitude = 0;
            if (images[currentIndex] != null)
                amplitude = (canvas.screenWidth - images[currentIndex].getWidth()) / 3;
            if (amplitude > arrowSprites[0].height)
                amplitude = arrowSprites[0].height;
            if (amplitude <= 0)
                amplitude = 2;
            // Triangle wave: time >> 7 steps every 128 ms and |n % 2a - a| with a = 4 runs
            // 4,3,2,1,0,1,2,3 and repeats; the right arrow mirrors the left one's offset.
            int leftArrowX = (1 + Math.abs(((time >> 7) % (amplitude << 1)) - amplitude)) | 0 / 1;
            int rightArrowX = (rightEdge - 1 - Math.abs(((time >> 7) % (amplitude << 1)) - amplitude)) | 0 / 1;
            arrowSprites[0].paint(g, leftArrowX, canvas.screenHeight >> 1, 0);
            arrowSprites[2].paint(g, 0, (canvas.screenHeight >> 1) - arrowSprites[0].height, 0);
            arrowSprites[1].paint(g, rightArrowX, canvas.screenHeight >> 1, 0);
            arrowSprites[4].paint(g, rightEdge, (canvas.screenHeight >> 1) - arrowSprites[0].height, 0);
        }
    }

    /**
     * scrollRange is how far image plus caption exceed the view height; scrollY restarts at 0 so
     * each item opens at the top.
     */
    private void computeScrollRange()
    {
        scrollY = 0;
        int imageHeight = 0;
        if (viewMode == 0 && images != null && images[currentIndex] != null)
            imageHeight = images[currentIndex].getHeight();
        int contentHeight = imageHeight + (captionText != null ? captionText.getLineCount() * captionText.lineHeight : 0);
        scrollRange = contentHeight - viewHeight();
        if (scrollRange >= 0)
            return;
        // content fits: centre it vertically
        scrollRange = 0;
        // Example: view 300 and content 200 give scrollRange 0 and scrollY 50.
        scrollY = (viewHeight() - contentHeight) >> 1;
    }

    private int viewHeight()
    {
        // Screen height adjusted by an offset taken from the first soft-key sprite.
        return canvas.screenHeight + canvas.softKeySprites[0].offsetFor(0);
    }

    private BrainGameCanvas canvas;
    /**
     * Image path, caption and link per entry; any may be null, but image and caption are never
     * both null.
     */
    private String entryTexts[];
    private int entryCount;
    private long elapsedTime;
    /**
     * 0 start, 1 running, 3 opening a link, 4 leaving; see setMode.
     */
    private byte mode;
    private Image images[];
    private SpriteFrame fontData[];
    private SpriteFrame arrowSprites[];
    private TextPager captionText;
    private int idleTime;
    /**
     * 0 shows the entry's image and caption, 1 the notice text.
     */
    private int viewMode;
    private int currentIndex;
    /**
     * Where a slide is heading; it becomes currentIndex at the wrap point in update.
     */
    private int targetIndex;
    private int scrollX;
    private int previousScrollX;
    /**
     * Eases toward scrollTarget; both move 2·screenWidth per item and scrollX is derived from
     * scrollPos.
     */
    private int scrollPos;
    private int scrollTarget;
    /**
     * 0 sliding back, 1 sliding forward, 2 settled.
     */
    private int scrollDirection;
    /**
     * Zero or negative while scrolling long content, positive when short content is centred.
     */
    private int scrollY;
    private int scrollRange;
    private int clipWidth;
    private int clipHeight;
    private int scrollStep;
    /**
     * Height of the current image, so the caption's top is scrollY plus this.
     */
    private int captionOffset;
}
