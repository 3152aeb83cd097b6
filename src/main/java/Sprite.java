/*
 * Holds one sprite's frame layout, which load reads in a fixed order from GameScreen's stream, and
 * draws frames by composing pieces from the SpriteSheet picked by imageId. Each frame is a run of
 * 4-byte part records in partData, found through frameStarts and frameCounts; paint sizes,
 * offsets, mirrors and culls each part before handing it to SpriteSheet.drawFrame. A one-shot clip
 * rectangle is shared by all sprites through the static clip fields.
 */
import javax.microedition.lcdui.Image;

public final class Sprite
{

    public Sprite()
    {
        imageId = -1;
    }

    public final void paint(int frame, int x, int y, boolean mirroring)
    {
        // A pending clip applies to this call only: it is clamped to x 0..176 and y 0..186, the
        // stored bounds go back to the full int range, and the flag is cleared; left -10 with
        // right 200 gives a clip 176 wide.
        if(clipDirty)
        {
            int l = 0 > clipLeft ? 0 : clipLeft;
            int t = 0 > clipTop ? 0 : clipTop;
            int r = 176 < clipRight ? 176 : clipRight;
            int b = 186 < clipBottom ? 186 : clipBottom;
            clipLeft = 0x80000000;
            clipTop = 0x80000000;
            clipRight = 0x7fffffff;
            clipBottom = 0x7fffffff;
            GameScreen.gfx.setClip(l, t, r - l, b - t);
            GameScreen.gfx.clipRect(l, t, r - l, b - t);
            clipDirty = false;
        }
        else{
            GameScreen.gfx.setClip(0, 0, 176, 204); 
        }
        byte parts[] = partData;
        // frameStarts counts parts, so shifting by 2 gives a byte offset into partData; each part
        // is piece index, transform, x offset, y offset.
        int idx = frameStarts[frame] << 2;
        int len = idx + ((frameCounts[frame] & 0xff) << 2);
        for(int j = idx; j < len; j += 4)
        {
            int k = (parts[j] & 0xff) << 2;
            int m = parts[j + 1];
            int w = frameInfo[k + 2] & 0xff;
            int h = frameInfo[k + 3] & 0xff;
            int x2 = x;
            int y2 = y;
            // Mirroring negates the part's x offset and toggles value 2 of the drawRegion
            // transform, the horizontal mirror.
            if(mirroring)
            {
                x2 -= parts[j + 2];
                m ^= 2;
            } else
            {
                x2 += parts[j + 2];
            }
            y2 += parts[j + 3];
            // Flipped pieces shift back by their width or height, so the top-left anchor (20)
            // still lands on the flipped box.
            if((m & 2) != 0)
                x2 -= w;
            if((m & 1) != 0)
                y2 -= h;
            // Parts wholly outside the 176x204 screen are skipped.
            if(x2 + w > 0 && x2 < 176 && y2 + h > 0 && y2 < 204)
            {
                sheet.drawFrame(GameScreen.gfx, k >> 2, x2, y2, m, 20);
            }
        }

    }

    public final void load()
        throws Exception
    {
        imageId = GameScreen.readShort();
        image = GameScreen.images[imageId];
        sheet = GameScreen.sheets[imageId];
        frameInfo = new byte[GameScreen.readShort() * 4];
        GameScreen.readBytes(frameInfo);
        short frames = GameScreen.readShort();
        frameBounds = new byte[frames * 2];
        GameScreen.readBytes(frameBounds);
        // The part count is read unsigned, four bytes per part.
        partData = new byte[(GameScreen.readShort() & 0xffff) << 2];
        frameCounts = new byte[frames];
        frameStarts = new short[frames];
        GameScreen.readBytes(partData);
        GameScreen.readBytes(frameCounts);
        // frameStarts is a running sum of part counts; counts 3, 2, 4 give starts 0, 3, 5.
        frameStarts[0] = 0;
        for(int i = 0; i < frames - 1; i++)
        {
            frameStarts[i + 1] = frameStarts[i];
            frameStarts[i + 1] += frameCounts[i] & 0xff;
        }

        offsetData = new byte[GameScreen.readShort() * 4];
        GameScreen.readBytes(offsetData);
        rectData = new byte[GameScreen.readShort() * 4];
        GameScreen.readBytes(rectData);
        short groupCount = GameScreen.readShort();
        groupSizes = new byte[groupCount];
        groupIndices = new short[groupCount][];
        groupFlags = new byte[groupCount];
        for(int group = 0; group < groupCount; group++)
        {
            // Each group is a count byte, that many shorts, then a flag byte.
            int n = GameScreen.readByte() & 0xff;
            groupSizes[group] = (byte)n;
            groupIndices[group] = new short[n];
            for(int i = 0; i < n; i++)
                groupIndices[group][i] = GameScreen.readShort();

            groupFlags[group] = GameScreen.readByte();
        }

        byte extraCount = GameScreen.readByte();
        extraOffsets = new short[extraCount * 4];
        for(int i = 0; i < extraCount * 4; i++)
            extraOffsets[i] = GameScreen.readShort();

        // Clearing the static flag here drops any clip set before loading, for every sprite.
        clipDirty = false;
    }

    public int imageId;
    public byte frameInfo[];
    public byte frameBounds[];
    public short frameStarts[];
    public byte frameCounts[];
    public byte partData[];
    public byte offsetData[];
    public byte rectData[];
    public byte groupSizes[];
    public short groupIndices[][];
    public byte groupFlags[];
    public short extraOffsets[];
    public SpriteSheet sheet;
    public Image image;
    static int clipLeft;
    static int clipTop;
    static int clipRight;
    static int clipBottom;
    static boolean clipDirty = false;

    static 
    {
        clipLeft = 0x80000000;
        clipTop = 0x80000000;
        clipRight = 0x7fffffff;
        clipBottom = 0x7fffffff;
    }
}
