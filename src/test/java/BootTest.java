/*
 * Boots a fresh phone to the main menu and checks its state, menu texts, two loaded sprite sheets
 * and the cursor, which DOWN moves.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BootTest {
    @Test
    public void startsToTheMainMenuWithTextsAndSprites() {
        Phone.toMenu();
        assertEquals(7, Game.i("state"));
        String[] texts = (String[]) Game.get("texts");
        assertEquals("NEW GAME", texts[7]);
        assertTrue(texts[38].contains("|VERSION 1.0.0|"));
        Object[] sprites = (Object[]) Game.get("sprites");
        byte[] kinds = (byte[]) Game.get("spriteIndex");
        // spriteIndex maps a sprite kind to its slot in sprites, so kinds 10 and 24 must both have
        // a sheet.
        assertNotNull(Game.get(sprites[kinds[10]], "sheet"));
        assertNotNull(Game.get(sprites[kinds[24]], "sheet"));
        assertEquals(0, Game.i("cursor"));
        Phone.tap("DOWN");
        assertEquals(1, Game.i("cursor"));
    }
}
