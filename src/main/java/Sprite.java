import javax.microedition.lcdui.Image;

public final class Sprite
{

    public Sprite()
    {
        m_imageId = -1;
    }

    public final void paint(int frame, int x, int y, boolean mirroring)
    {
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
        byte i[] = partData;
        int idx = frameStarts[frame] << 2;
        int len = idx + ((frameCounts[frame] & 0xff) << 2);
        for(int j = idx; j < len; j += 4)
        {
            int k = (i[j] & 0xff) << 2;
            int m = i[j + 1];
            int u = 0;
            int t = 0;
            int w = frameInfo[k + 2] & 0xff;
            int h = frameInfo[k + 3] & 0xff;
            int x2 = x;
            int y2 = y;
            if(mirroring)
            {
                x2 -= i[j + 2];
                m ^= 2;
            } else
            {
                x2 += i[j + 2];
            }
            y2 += i[j + 3];
            if((m & 2) != 0)
                x2 -= w;
            if((m & 1) != 0)
                y2 -= h;
            if(x2 + w > 0 && x2 < 176 && y2 + h > 0 && y2 < 204)
            {
                sheet.drawFrame(GameScreen.gfx, k >> 2, x2, y2, m, 20);
            }
        }

    }

    public final void load()
        throws Exception
    {
        m_imageId = GameScreen.readShort();
        image = GameScreen.images[m_imageId];
        sheet = GameScreen.sheets[m_imageId];
        (new StringBuffer()).append("( m_image == null ) == ( m_gli == null ) !! m_imageId = ").append(m_imageId).toString();
        frameInfo = new byte[GameScreen.readShort() * 4];
        GameScreen.readBytes(frameInfo);
        short frames = GameScreen.readShort();
        frameBounds = new byte[frames * 2];
        GameScreen.readBytes(frameBounds);
        partData = new byte[(GameScreen.readShort() & 0xffff) << 2];
        frameCounts = new byte[frames];
        frameStarts = new short[frames];
        GameScreen.readBytes(partData);
        GameScreen.readBytes(frameCounts);
        frameStarts[0] = 0;
        for(int il = 0; il < frames - 1; il++)
        {
            frameStarts[il + 1] = frameStarts[il];
            frameStarts[il + 1] += frameCounts[il] & 0xff;
        }

        offsetData = new byte[GameScreen.readShort() * 4];
        GameScreen.readBytes(offsetData);
        rectData = new byte[GameScreen.readShort() * 4];
        GameScreen.readBytes(rectData);
        short cbr = GameScreen.readShort();
        groupSizes = new byte[cbr];
        groupIndices = new short[cbr][];
        groupFlags = new byte[cbr];
        for(int cb = 0; cb < cbr; cb++)
        {
            int n = GameScreen.readByte() & 0xff;
            groupSizes[cb] = (byte)n;
            groupIndices[cb] = new short[n];
            for(int cbri = 0; cbri < n; cbri++)
                groupIndices[cb][cbri] = GameScreen.readShort();

            groupFlags[cb] = GameScreen.readByte();
        }

        byte ebr = GameScreen.readByte();
        extraOffsets = new short[ebr * 4];
        for(int eb = 0; eb < ebr * 4; eb++)
            extraOffsets[eb] = GameScreen.readShort();

        clipDirty = false;
    }

    public int m_imageId;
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
