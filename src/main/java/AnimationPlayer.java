// Reads the entry and frame tables from resources, moves a cursor over them
// and records the frames that get chosen.
public class AnimationPlayer
{

    public AnimationPlayer()
    {
        totalFrames = 0;
        entryIndex = 0;
        frameOffset = 0;
        entryBase = 0;
        entryFrameCount = 0;
        maxFrameCount = 0;
        flags = 0;
        currentTime = 0;
        currentId = 0;
        currentParam = 0;
        removedCount = 0;
    }

    /**
     * Points the shared GameDisplay reader at the resource bytes and offset, then fills one table:
     * 0 reads frame rows and 1 reads entry rows. Entry rows must be loaded first, because reading
     * frames looks entries up by id to lower their frame counts and then rebuilds their frame
     * bases.
     */
    public final void loadTable(int which, int pos, int addr)
    {
        GameDisplay.readBuffer = ResourceLoader.loadBytes(pos);
        GameDisplay.readPos = addr;
        switch(which)
        {
        case 0: // '\0'
            int table[] = readTable(0, 5, 5);
            // Skipped records store nothing, so the last removedCount rows of the read table stay
            // zero; trimming them leaves only real rows. removedCount is a running total on the
            // instance and is not cleared here.
            frames = new int[table.length - removedCount * 5];
            System.arraycopy(table, 0, frames, 0, frames.length);
            accumulateOffsets();
            break;

        case 1: // '\001'
            entries = readTable(1, 4, 6);
            break;
        }
        // readTable and readInt only work while this buffer is set, so it is dropped once the
        // table is read.
        GameDisplay.readBuffer = null;
    }

    /**
     * Skips one leading byte, reads a count int and divides it by size to get the record count,
     * then reads each record of size ints into a row of expanded ints. Example: count 48, size 4,
     * expanded 6 gives 12 records in a 72-int table. A zero pos selects frame parsing, where a
     * record whose id is skippable is passed over.
     */
    private int[] readTable(int pos, int size, int expanded)
    {
        GameDisplay.nextByte();// skip the leading byte
        int table[] = new int[(readInt() / size) * expanded];
        boolean flag = false;
        int i = 0;
        int out = 0;
        for(; i < table.length / expanded; i++)
        {
            flag = false;
            for(int j = 0; j < size; j++)
                if(pos != 0)
                {
                    table[out++] = readInt();
                } else
                if(j == 0)
                {
                    // The id and entry id are read together so the id can be tested before
                    // anything is stored; the extra j++ below makes the loop go on at the third
                    // column.
                    int id = readInt();
                    int entryId = readInt();
                    // a frame whose feature is missing is skipped with the rest of its record
                    if(isSkippableId(id))
                    {
                        // The owning entry loses one frame so its count matches the rows kept; the
                        // remaining three ints (12 bytes) are stepped over, and out is left as is,
                        // so the next record is written into this row.
                        entries[indexOfId(entryId) * 6 + 2]--;
                        removedCount++;
                        GameDisplay.readPos += 12;
                        flag = true;
                        break;
                    }
                    j++;
                    table[out++] = id;
                    table[out++] = entryId;
                } else
                {
                    table[out++] = readInt();
                }

            // Zero-fills the widened columns; frames have size equal to expanded, so they get
            // none, and skipped records get no padding either.
            if(!flag)
                for(int p = 0; p < expanded - size; p++)
                    table[out++] = 0;

        }

        return table;
    }

    /**
     * Ids 708 and 1202 are skippable when the game has no saveWriter, and 203 when it has no
     * gallery; every other id is kept.
     */
    public final boolean isSkippableId(int i)
    {
        switch(i)
        {
        case 708: 
            return game.saveWriter == null;

        case 1202: 
            return game.saveWriter == null;

        case 203: // '\313'
            return game.gallery == null;
        }
        return false;
    }

    /**
     * Linear scan of the id column; returns the row index of the first entry whose id equals i.
     */
    public final int indexOfId(int i)
    {
        int j;
        for(j = 0; j < entries.length && entries[j * 6 + 0] != i; j++);
        return j;
    }

    /**
     * Rebuilds each entry's frame base as the previous base plus the previous frame count, so
     * bases match the trimmed frames table after skips; entry 0 keeps its stored base. Example:
     * counts 3 and 2 after base 0 give bases 0, 3 and 5. Each sum is stored through a byte cast,
     * so it is held in -128..127.
     */
    private void accumulateOffsets()
    {
        for(int i = 1; i < entries.length / 6; i++)
            entries[i * 6 + 1] = (byte)(entries[(i - 1) * 6 + 1] + entries[(i - 1) * 6 + 2]);

    }

    private static int readInt()
    {
        // Big-endian 32-bit value; the first byte is left unmasked so its sign fills the top of
        // the result.
        return (GameDisplay.nextByte() << 24) + ((GameDisplay.nextByte() & 0xff) << 16) + ((GameDisplay.nextByte() & 0xff) << 8) + (GameDisplay.nextByte() & 0xff);
    }

    // Continues the record kept by the game, or starts an empty one.
    public final void preparePath()
    {
        // Resuming needs mode 3, no multiplayer and a saved record; the arrays are assigned, not
        // copied, so later recordFrame calls write into the game's own arrays.
        if(game.pathSaved && mode == 3 && !game.multiplayerActive)
        {
            totalFrames = game.savedPathEntryIds.length;
            pathEntryIds = game.savedPathEntryIds;
            pathFrameIds = game.savedPathFrameIds;
            pathStamps = game.savedPathStamps;
            // Backs up one place so the next recordFrame overwrites the last saved frame instead
            // of appending after it.
            pathLength = game.savedPathLength - 1;
        } else
        {
            // One slot per entry row; recordFrame writes at pathLength without growing the arrays,
            // so this size is the capacity.
            totalFrames = entries.length / 6;
            pathEntryIds = new int[totalFrames];
            pathFrameIds = new int[totalFrames];
            pathStamps = new int[totalFrames];
            pathLength = 0;
        }
    }

    /**
     * Applies one tick of key bits j to the cursor and reports through flags and the current
     * fields, which are cleared first. Bits 0x1000a0 set flag 0x10 even for an empty entry, 0x2050
     * acts on the current frame, and 0x10002 and 0x401 step forward and back with wraparound,
     * setting flag 4.
     */
    public void updateCursor(int j)
    {
        flags = 0;
        currentTime = 0;
        currentId = 0;
        currentParam = 0;
        if((j & 0x1000a0) != 0)
            flags |= 0x10;
        // An entry with no frames has no row to read, so only flag 0x10 can be reported.
        if(entryFrameCount == 0)
            return;
        if((j & 0x2050) != 0)
            if(frames[(entryBase + frameOffset) * 5 + 2] == 1)
            {
                recordFrame();
                seekToEntry(frames[(entryBase + frameOffset) * 5 + 3]);
            } else
            if(frames[(entryBase + frameOffset) * 5 + 2] == 0)
            {
                // Kind 0 frames record only the listed ids, but every kind 0 frame sets flag 1 and
                // exposes its columns.
                switch(currentFrameId())
                {
                case 200: // '\310'
                case 201: // '\311'
                case 203: // '\313'
                case 206: // '\316'
                case 209: // '\321'
                case 700: // '\u02BC'
                case 701: // '\u02BD'
                case 702: // '\u02BE'
                case 703: // '\u02BF'
                case 704: // '\u02C0'
                case 705: // '\u02C1'
                case 706: // '\u02C2'
                case 707: // '\u02C3'
                case 708: // '\u02C4'
                case 1202: // '\u04B2'
                    recordFrame();
                    break;
                }
                flags |= 1;
                currentTime = frames[(entryBase + frameOffset) * 5 + 1];
                currentId = frames[(entryBase + frameOffset) * 5 + 0];
                currentParam = frames[(entryBase + frameOffset) * 5 + 3];
            }
        if((j & 0x10002) != 0)
        {
            // Example: with 3 frames, offset 2 steps forward to 0, and stepping back from 0 below
            // gives 2.
            if(frameOffset < entryFrameCount - 1)
                frameOffset++;
            else
                frameOffset = 0;
            flags |= 4;
            currentTime = frames[(entryBase + frameOffset) * 5 + 1];
            currentId = frames[(entryBase + frameOffset) * 5 + 0];
            currentParam = frames[(entryBase + frameOffset) * 5 + 3];
        }
        if((j & 0x401) != 0)
        {
            if(frameOffset > 0)
                frameOffset--;
            else
                frameOffset = entryFrameCount - 1;
            flags |= 4;
            currentTime = frames[(entryBase + frameOffset) * 5 + 1];
            currentId = frames[(entryBase + frameOffset) * 5 + 0];
            currentParam = frames[(entryBase + frameOffset) * 5 + 3];
        }
    }

    // Appends the current frame to the record; in mode 3 the listed frame ids
    // also hand the record over to the game.
    public final void recordFrame()
    {
        pathEntryIds[pathLength] = entries[entryIndex * 6];
        pathFrameIds[pathLength] = frames[(entryBase + frameOffset) * 5 + 0];
        pathStamps[pathLength] = frameStamp;
        pathLength++;
        if(mode == 3 && !game.multiplayerActive)
        {
            // These ids publish the record by handing the same arrays and the length to the game,
            // which preparePath can later resume from.
            switch(frames[(entryBase + frameOffset) * 5 + 0])
            {
            case 200: // '\310'
            case 201: // '\311'
            case 203: // '\313'
            case 204: // '\314'
            case 206: // '\316'
            case 209: // '\321'
            case 300: // '\u012C'
            case 301: // '\u012D'
            case 302: // '\u012E'
            case 303: // '\u012F'
            case 304: // '\u0130'
            case 305: // '\u0131'
            case 306: // '\u0132'
            case 307: // '\u0133'
            case 308: // '\u0134'
            case 309: // '\u0135'
            case 310: // '\u0136'
            case 311: // '\u0137'
            case 312: // '\u0138'
            case 313: // '\u0139'
            case 314: // '\u013A'
            case 501: // '\u01F5'
            case 700: // '\u02BC'
            case 701: // '\u02BD'
            case 702: // '\u02BE'
            case 703: // '\u02BF'
            case 704: // '\u02C0'
            case 705: // '\u02C1'
            case 706: // '\u02C2'
            case 707: // '\u02C3'
            case 708: // '\u02C4'
            case 1202: // '\u04B2'
                game.pathSaved = true;
                game.savedPathEntryIds = pathEntryIds;
                game.savedPathFrameIds = pathFrameIds;
                game.savedPathStamps = pathStamps;
                game.savedPathLength = pathLength;
                break;
            }
        }
    }

    public final void seekToEntry(int i)
    {
        selectEntry(i, 0);
    }

    /**
     * Searches the first totalFrames entry rows for id i and loads that entry's count and base
     * with frameOffset set to j; with no match the cursor is unchanged, and with duplicate ids the
     * last match wins.
     */
    public void selectEntry(int i, int j)
    {
        for(int k = 0; k < totalFrames; k++)
            if(entries[k * 6] == i)
            {
                entryIndex = k;
                entryFrameCount = entries[k * 6 + 2];
                entryBase = entries[k * 6 + 1];
                frameOffset = j;
                if(j >= entryFrameCount)
                    j = entryFrameCount - 1;
            }

    }

    public final int currentEntryId()
    {
        // -1 means the entry table is not loaded yet.
        if(entries != null)
            return entries[entryIndex * 6 + 0];
        else
            return -1;
    }

    public final int currentFrameId()
    {
        if(frames != null)
            return frames[(entryBase + frameOffset) * 5 + 0];
        else
            return -1;
    }

    /**
     * Id of frame i of the current entry, counted from entryBase without a range check; -1 before
     * frames are loaded.
     */
    public final int frameIdAt(int i)
    {
        if(frames != null)
            return frames[(entryBase + i) * 5 + 0];
        else
            return -1;
    }

    /**
     * Position of frame id j among the frame rows whose entry id column equals i, counted from the
     * first such row. Example: rows 7, 8 and 9 have entry id i and row 9 has id j, giving 2. Not
     * found also returns 0, the same as the first position.
     */
    public final int indexOfFrame(int i, int j)
    {
        int first = -1;
        for(int row = 0; row < frames.length / 5; row++)
            if(frames[row * 5 + 1] == i)
            {
                if(first == -1)
                    first = row;
                if(frames[row * 5 + 0] == j)
                    return row - first;
            }

        return 0;
    }

    public final Object[] currentObjects()
    {
        return objectsFor(entryIndex);
    }

    /**
     * Copies the entry's slice of objects using its objectOffset and objectCount columns, so
     * prepareObjects must have run first.
     */
    public final Object[] objectsFor(int i)
    {
        Object result[] = new Object[entries[i * 6 + 5]];
        System.arraycopy(objects, entries[i * 6 + 4], result, 0, entries[i * 6 + 5]);
        return result;
    }

    public final int labelIndexAt(int i)
    {
        // After prepareObjects this column holds the frame's slot within its entry run, not a
        // string id.
        return frames[(entryBase + i) * 5 + 4];
    }

    public final int countRemaining(int i)
    {
        return countUpTo(entryIndex, 0, i);
    }

    /**
     * Counts frames of entry i from offset j but stops at k, so the result is min(count - j, k),
     * and 0 when j is at or past the end or k is below 1. Example: 5 frames, j 0, k 3 gives 3.
     */
    public final int countUpTo(int i, int j, int k)
    {
        int count = 0;
        int taken = 0;
        for(int n = j; n < entries[i * 6 + 2]; n++)
        {
            taken++;
            if(taken > k)
                return count;
            count++;
        }

        return count;
    }

    public final int entryParam(int i)
    {
        return entries[i * 6 + 3];
    }

    // Resolves each frame's string id into objects, renumbers the string ids
    // per entry and fills in each entry's object offset and count.
    public final int prepareObjects()
    {
        // Run tracking starts at the first row's entry id; slot restarts at 0 whenever that column
        // changes, so numbering follows runs of consecutive rows.
        int owner = frames[1];
        int slot = 0;
        objects = new Object[frames.length / 5];
        for(int k = 0; k < frames.length / 5; k++)
        {
            int l;
            if((l = frames[k * 5 + 1]) != owner)
            {
                owner = l;
                slot = 0;
            }
            // The text is fetched before the column is overwritten with the slot number.
            objects[k] = game.getText(frames[k * 5 + 4]);
            frames[k * 5 + 4] = slot;
            slot++;
        }

        // Offsets are running totals of object counts in entry order, so they line up with objects
        // only when frame rows are grouped by entry in that same order. Counts are added onto
        // column 5, which readTable zero-fills.
        for(int k = 0, l = 0; l < entries.length / 6; l++)
        {
            entries[l * 6 + 4] = (byte)k;
            for(int row = 0; row < frames.length / 5; row++)
                if(frames[row * 5 + 1] == entries[l * 6 + 0])
                    entries[l * 6 + 5]++;

            k += entries[l * 6 + 5];
        }

        maxFrameCount = 0;
        for(int l = 0; l < entries.length / 6; l++)
        {
            int count = entries[l * 6 + 5];
            if(maxFrameCount < count)
                maxFrameCount = count;
        }

        // Returns the object count of the current entry.
        return entries[entryIndex * 6 + 5];
    }

    // -------------------- fields --------------------
    public int totalFrames = 0; // number of entries searched by selectEntry
    public int[] pathEntryIds; // recorded entry ids
    public int[] pathFrameIds; // recorded frame ids
    public int[] pathStamps; // recorded stamps
    public int pathLength; // number of recorded frames

    public int entryIndex = 0; // index of the current entry
    public int frameStamp; // stamp stored with each recorded frame
    public int frameOffset = 0; // current frame within the current entry
    public int entryBase = 0; // first frame row of the current entry
    public int entryFrameCount = 0; // number of frames of the current entry
    public int maxFrameCount = 0; // largest object count of any entry
    public int flags = 0; // result flags of the last updateCursor call
    public int currentTime = 0; // entry id column of the selected frame
    public int currentId = 0; // id of the selected frame
    public int currentParam = 0; // param of the selected frame
    public Object[] objects; // decoded strings of all frames

    /**
     * Mode 3 turns on resuming and publishing the record when not in multiplayer.
     */
    public int mode;
    /**
     * Supplies texts, the optional saveWriter and gallery, and the saved record fields.
     */
    public BrainGameCanvas game;
    private int[] entries; // 6-wide rows {id, frameBase, frameCount, param, objectOffset, objectCount}
    private int[] frames; // 5-wide rows {id, entryId, kind, param, stringId}
    private int removedCount; // number of frame records skipped while reading
}
