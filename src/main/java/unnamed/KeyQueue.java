package unnamed;

/**
 * Ring buffer of up to 50 key events, filled by pressKey and releaseKey and emptied by next().
 * Every public method is synchronized, so input callbacks and the game loop can share one
 * instance.
 */
public final class KeyQueue 
{
        
    /**
     * codes and chars are parallel arrays: slot n holds the kind of event (0 press, 1 release) and
     * the character it produced.
     */
    private byte[] codes = new byte[50];
    private char[] chars = new char[50];
    private int readIndex;
    private int writeIndex = 0;
    /**
     * Written by next(): the kind of the event just returned, 0 for a press and 1 for a release.
     */
    public int lastCode;
    private char lastChar;
    public boolean hasNext;

    public KeyQueue()
    {
        readIndex = 0;
        hasNext = false;
    }

    public final synchronized char next()
    {
        if(!hasNext)
        {
            return '\uFFFF';
        }
        // Read state advances only after both arrays are read, so lastCode and the returned char
        // always come from the same slot.
        lastCode = codes[readIndex];
        lastChar = chars[readIndex];
        readIndex++;
        if(readIndex == 50)
        {
            readIndex = 0;
        }
        // The queue counts as empty once the read index catches up with the write index.
        hasNext = readIndex != writeIndex;
        return lastChar;
    }

    public final synchronized void rewind()
    {
        // Drops every pending event without reading it.
        readIndex = writeIndex;
        hasNext = false;
    }

    /**
     * Not synchronized itself; every caller is, so the index update and hasNext stay consistent.
     */
    private void push(byte type, char c)
    {
        chars[writeIndex] = c;
        codes[writeIndex] = type;
        writeIndex++;
        if(writeIndex == 50)
        {
            writeIndex = 0;
        }
        hasNext = true;
    }

    public final synchronized void pressKey(int i)
    {
        int j;
        if((j = keyCodeToDigit(i)) != -1)
        {
            // keyCodeToDigit returns 0..11 as an index into this string, e.g. code 42 gives 10 and
            // queues '*'.
            push((byte)0, "0123456789*#".charAt(j));
            return;
        }
        
        char c;
        if((c = keyCodeToGameKey(i)) != '\uFFFF')
        {
            push((byte)0, c);
        }
    }

    public final synchronized void releaseKey(int i)
    {
        int j;
        if((j = keyCodeToDigit(i)) != -1)
        {
            push((byte)1, "0123456789*#".charAt(j));
            return;
        }
        
        char c;
        if((c = keyCodeToGameKey(i)) != '\uFFFF')
        {
            push((byte)1, c);
        }
    }

    /**
     * Codes 48..57 are the character values of '0'..'9', 42 is '*' and 35 is '#'. Any other code
     * returns -1 so the game-key table is tried next.
     */
    private static int keyCodeToDigit(int i)
    {
        switch(i)
        {
        case 48: // '0'
            return 0;

        case 49: // '1'
            return 1;

        case 50: // '2'
            return 2;

        case 51: // '3'
            return 3;

        case 52: // '4'
            return 4;

        case 53: // '5'
            return 5;

        case 54: // '6'
            return 6;

        case 55: // '7'
            return 7;

        case 56: // '8'
            return 8;

        case 57: // '9'
            return 9;

        case 42: // '*'
            return 10;

        case 35: // '#'
            return 11;
        }
        return -1;
    }

    private static char keyCodeToGameKey(int i)
    {
        switch(i)
        {
        case -1:
            return '\005';

        case -2:
            return '\006';

        case -3:
            return '\003';

        case -4:
            return '\004';

        case -5:
            return '\002';

        case -7:
            return '\001';

        case -6:
            return '\0';

        case -8:
            return '\007';
        }
        return '\uFFFF';
    }
}
