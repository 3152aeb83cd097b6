/*
 * Decodes palette-indexed frames from GameScreen's stream and draws them through a bounded image
 * cache. load reads flags, palettes and index data, then builds per-frame offsets; decodePixels
 * expands a frame into ARGB pixels with the current palette, one byte per pixel for fixed-size
 * sheets or run-length coded otherwise. drawFrame uses one of three static cache slots shared by
 * all sheets; buildFrames must reserve a sheet's key range before resetCache sizes the slot.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{

    public SpriteSheet()
    {
        currentPalette = -1;
    }

    public final void drawFrame(Graphics g, int id, int x, int y, int trans, int anchor)
    {
        loadFrameSize(id);
        // Keys are unique within a slot: frame id, plus frameCount times the palette, plus the
        // range reserved by buildFrames.
        int key = id + paletteOffset + cacheBase;
        if(imageCache[cacheSlot][key] == null)
        {
            // On a miss the next ring position is reused and the key it held is evicted; with
            // cacheSize 4 and next 3, the pointer wraps to 0.
            int idx = cacheNext[cacheSlot];
            int old = cacheKeys[cacheSlot][idx];
            if(old >= 0)
                imageCache[cacheSlot][old] = null;
            cacheKeys[cacheSlot][idx] = (short)key;
            cacheNext[cacheSlot] = (cacheNext[cacheSlot] + 1) % cacheSize[cacheSlot];
            decodePixels(id, curWidth * curHeight);
            imageCache[cacheSlot][key] = Image.createRGBImage(pixels, curWidth, curHeight, true);
        }
        g.drawRegion(imageCache[cacheSlot][key], 0, 0, curWidth, curHeight, trans, x, y, anchor);
        // Drops the scratch reference, which may point at the shared 3600-int buffer.
        pixels = null;
    }

    public final Image[] buildFrames(int paletteId, int cachePercent)
    {
        // Zero means no caching: images for each frame of the chosen palette are built now, at
        // indices 0..frameCount-1.
        if(cachePercent == 0)
        {
            Image result[] = new Image[palettes.length * frameCount];
            // Forcing -1 makes selectPalette accept the id even if it is already current.
            currentPalette = -1;
            selectPalette(paletteId);
            for(int i = 0; i < frameCount; i++)
            {
                loadFrameSize(i);
                if(curWidth > 0 && curHeight > 0)
                {
                    decodePixels(i, curWidth * curHeight);
                    result[i] = Image.createRGBImage(pixels, curWidth, curHeight, true);
                }
            }

            return result;
        } else
        {
            // A negative percent keeps every frame of every palette; with 2 palettes, 10 frames
            // and 50 percent, 20 keys are reserved but the ring holds 5 images.
            if(cachePercent < 0)
                cachePercent = 100 * palettes.length;
            cacheBase = cacheAllocated[cacheSlot];
            cacheAllocated[cacheSlot] += palettes.length * frameCount;
            cacheSize[cacheSlot] += (cachePercent * frameCount) / 100;
            return null;
        }
    }

    public final void loadFrameSize(int id)
    {
        // Flag 0x400 marks sheets whose frames share one size; otherwise sizes are two bytes per
        // frame.
        if((flags & 0x400) != 0)
        {
            curWidth = frameWidth;
            curHeight = frameHeight;
            return;
        } else
        {
            id <<= 1;
            curWidth = frameSizes[id] & 0xff;
            curHeight = frameSizes[id + 1] & 0xff;
            return;
        }
    }

    public final void load()
    {
        try
        {
            flags = GameScreen.readInt();
            readPalettes();
            if((flags & 0x80000) != 0)
            {
                frameCount = GameScreen.readShort();
                frameSizes = new byte[frameCount * 2];
                GameScreen.readBytes(frameSizes);
            }
            frameOffsets = new int[frameCount];
            int off = 0;
            // Offsets are a running sum of per-frame data lengths, byte or short wide by flag
            // 0x200000; lengths 5, 7 give offsets 0, 5.
            for(int i = 0; i < frameCount; i++)
            {
                frameOffsets[i] = off;
                if((flags & 0x400) != 0)
                    off += frameWidth * frameHeight;
                else
                if(0 == (flags & 0x200000))
                    off += GameScreen.readByte() & 0xff;
                else
                    off += GameScreen.readShort();
            }

            selectPalette(0);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        System.gc();
    }

    private void decodePixels(int frame, int numPixels)
    {
        int pos = 0;
        // Frames up to 3600 pixels reuse the shared buffer instead of allocating.
        if(numPixels > 3600)
            pixels = new int[numPixels];
        else
            pixels = pixelBuffer;
        int p[] = palettes[currentPalette];
        int src = frameOffsets[frame];
        if((flags & 0x400) != 0)
        {
            pos--;
            src--;
            while(++pos < numPixels)
                pixels[pos] = p[indices[++src] & 0xff];
        } else
        {
            // Each byte holds run length minus one above bitShift and a palette index below it;
            // with bitShift 5, byte 0x43 gives 3 pixels of color 3.
            while(pos < numPixels) 
            {
                int r = ((indices[src] & 0xff) >> bitShift) + 1;
                int c = p[indices[src++] & indexMask];
                while(--r >= 0)
                    pixels[pos++] = c;
            }
        }
    }

    private void readPalettes()
    {
        try
        {
            if((flags & 0x400) != 0)
            {
                frameWidth = GameScreen.readByte() & 0xff;
                frameHeight = GameScreen.readByte() & 0xff;
                frameCount = GameScreen.readShort();
            } else
            {
                bitShift = GameScreen.readByte() & 0xff;
                // Subtraction binds before the shift, so bitShift 5 gives mask 31.
                indexMask = 255 >> 8 - bitShift;
            }
            dataSize = GameScreen.readInt();
            byte numPalettes = GameScreen.readByte();
            palettes = new int[numPalettes][];
            int palSize = GameScreen.readByte() & 0xff;
            for(int i = 0; i < numPalettes; i++)
            {
                palettes[i] = new int[palSize];
                for(int j = 0; j < palSize; j++)
                    if(0 != (flags & 0x400000))
                    {
                        palettes[i][j] = GameScreen.readInt();
                    } else
                    {
                        // 16-bit colors are ARGB 4444; each nibble is repeated into a byte, so
                        // 0xF80F becomes 0xFF8800FF.
                        int v = GameScreen.readShort() & 0xffff;
                        palettes[i][j] = ((v & 0xf000) >>> 12) * 0x11000000 & 0xff000000 | ((v & 0xf00) >>> 8) * 1114112 & 0xff0000 | ((v & 0xf0) >>> 4) * 4352 & 0xff00 | (v & 0xf) * 17;
                    }

            }

            indices = new byte[dataSize];
            GameScreen.readBytes(indices);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        System.gc();
    }

    public final boolean selectPalette(int id)
    {
        // Returns false for an out-of-range id or the current palette, leaving the offset
        // unchanged.
        if(id < palettes.length && currentPalette != id)
        {
            currentPalette = id;
            paletteOffset = frameCount * currentPalette;
            return true;
        } else
        {
            return false;
        }
    }

    public static final void resetCache(int slot, int size)
    {
        // Size 0 frees the slot and forgets its reservations.
        if(size == 0)
        {
            imageCache[slot] = null;
            cacheKeys[slot] = null;
            cacheAllocated[slot] = 0;
            cacheNext[slot] = 0;
            cacheSize[slot] = 0;
            return;
        }
        // Arrays are rebuilt when missing or when size differs and is not -1; only a positive size
        // replaces cacheSize, and the image array spans all reserved keys.
        if(imageCache[slot] == null || cacheKeys[slot] == null || cacheSize[slot] != size && size != -1)
        {
            if(size > 0)
                cacheSize[slot] = size;
            cacheKeys[slot] = new short[cacheSize[slot]];
            imageCache[slot] = new Image[cacheAllocated[slot]];
        }
        for(int j = 0; j < imageCache[slot].length; j++)
            imageCache[slot][j] = null;

        // A key of -1 marks an empty ring position that needs no eviction.
        for(int j = 0; j < cacheKeys[slot].length; j++)
            cacheKeys[slot][j] = -1;
    }

    private static int pixelBuffer[];
    static int pixels[];
    byte indices[];
    int frameOffsets[];
    int palettes[][];
    int currentPalette;
    int paletteOffset;
    int flags;
    int frameWidth;
    int frameHeight;
    int dataSize;
    int bitShift;
    int indexMask;
    int frameCount;
    byte frameSizes[];
    static int curWidth;
    static int curHeight;
    static Image imageCache[][] = new Image[3][];
    static short cacheKeys[][] = new short[3][];
    static int cacheAllocated[] = new int[3];
    static int cacheNext[] = new int[3];
    static int cacheSize[] = new int[3];
    int cacheBase;
    int cacheSlot;

    static 
    {
        pixelBuffer = new int[3600];
    }
}
