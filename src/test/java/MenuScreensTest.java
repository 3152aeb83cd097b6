/*
 * Boots to the main menu and drives its screens with key taps, checking state numbers and the
 * fields each screen changes. It covers the more-games badge surviving a restart, the sound
 * toggles and the menu music's player, the help pages and the about credits. It also covers the
 * more-games pages and their URL requests, the level-select cheat and the exit prompt. select
 * moves down from the top item and confirms; LevelTest and the scrolling tests use it too.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu's screens: sound, help, about, more games, exit. Items: NEW GAME, CHALLENGE, SOUND, ABOUT, HELP,
 *  MORE GAMES, EXIT. */
public class MenuScreensTest {
    /**
     * Assumes the cursor is on item 0, as it is after Phone.menu; from any other item it lands on
     * a different one.
     */
    static void select(int item) {
        for (int i = 0; i < item; i++) {
            Phone.tap("DOWN");
        }
        Phone.tap("SELECT");
    }

    @Test
    public void moreGamesBadgeStaysGoneAfterARestart() {
        Phone.toMenu();
        Phone.frames(12);
        assertNotNull(Game.get(Game.get("CMidlet", "canvas"), "newBadge"));
        select(5);
        assertEquals(42, Game.i("state"));
        // restart keeps the record stores, so having opened that screen once (state 42) is
        // remembered and the badge is no longer made.
        Phone.restart();
        Phone.menu();
        Phone.frames(12);
        assertNull(Game.get(Game.get("CMidlet", "canvas"), "newBadge"));
    }

    @Test
    public void soundTogglesAndTheMenuMusicPlays() {
        Phone.toMenu();
        select(2);
        assertEquals(18, Game.i("state"));
        Phone.tap("SELECT");
        assertTrue(Game.b("sfxEnabled"));
        Phone.tap("DOWN");
        Phone.tap("SOFT2");
        assertTrue(Game.b("musicEnabled"));
        Phone.tap("SOFT1");
        assertEquals(7, Game.i("state"));
        Phone.frames(2);
        Object[] players = (Object[]) Game.get("players");
        assertEquals(6, Game.i("currentMusic"));
        // 400 is Player.STARTED in the MIDP media API: track 6 plays once music is on and the menu
        // has painted two frames.
        assertEquals(400, ((javax.microedition.media.Player) players[6]).getState());
        select(2);
        // Opening the sound screen stops the track, and turning music off there keeps it stopped
        // after returning to the menu.
        assertNotEquals(400, ((javax.microedition.media.Player) players[6]).getState());
        Phone.tap("DOWN");
        Phone.tap("SELECT");
        assertFalse(Game.b("musicEnabled"));
        Phone.tap("SOFT1");
        Phone.frames(2);
        assertNotEquals(400, ((javax.microedition.media.Player) players[6]).getState());
    }

    @Test
    public void helpTurnsItsThreePagesAndGoesBack() {
        Phone.toMenu();
        select(4);
        assertEquals(22, Game.i("state"));
        // The three help pages wrap around: RIGHT from page 2 goes to 0, and LEFT from page 0 goes
        // to 2.
        Phone.tap("RIGHT");
        assertEquals(1, Game.i("helpPage"));
        Phone.tap("RIGHT");
        Phone.tap("RIGHT");
        assertEquals(0, Game.i("helpPage"));
        Phone.tap("LEFT");
        assertEquals(2, Game.i("helpPage"));
        Phone.tap("SOFT1");
        assertEquals(7, Game.i("state"));
    }

    @Test
    public void aboutScrollsTheCreditsWithTheVersion() {
        Phone.toMenu();
        select(3);
        assertEquals(6, Game.i("state"));
        assertTrue(((String[]) Game.get("texts"))[38].contains("|VERSION 1.0.0|"));
        Phone.frames(5);
        assertTrue(Game.i("frame") > 5);
        Phone.tap("SOFT1");
        assertEquals(7, Game.i("state"));
    }

    @Test
    public void moreGamesTurnsPagesAndRequestsTheirUrls() {
        java.util.List<String> shown = new java.util.ArrayList<>();
        // The emulator reports each URL the MIDlet asks the device to open as a message, and the
        // listener records its text in order.
        org.microemu.app.ui.Message.addListener((level, title, text, e) -> shown.add(text));
        Phone.toMenu();
        select(5);
        Object canvas = Game.get("CMidlet", "canvas");
        assertEquals(1, Game.i(canvas, "adPage"));
        Phone.tap("SELECT");
        Phone.tap("RIGHT");
        Phone.tap("RIGHT");
        assertEquals(3, Game.i(canvas, "adPage"));
        // Three SELECTs across the pages yield just the two requests asserted below.
        Phone.tap("SELECT");
        Phone.tap("RIGHT");
        Phone.tap("SELECT");
        Phone.tap("RIGHT");
        assertEquals(1, Game.i(canvas, "adPage"));
        assertEquals(java.util.Arrays.asList(
            "MIDlet requests that the device handle the following URL: http://localhost/games/sky-runner",
            "MIDlet requests that the device handle the following URL: http://localhost/games"), shown);
        Phone.tap("SOFT2");
        Phone.tap("DOWN");
        Phone.tap("SELECT");
        assertEquals(7, Game.i("state"));
    }

    @Test
    public void levelSelectCheatListsTheLevels() {
        Phone.toMenu();
        // Tapping 7, 9, 7, 9 on the menu sets allLevelsUnlocked, so item 1 opens the level list
        // (state 8). DOWN then picks currentLevel 1.
        for (String key : new String[] {"7", "9", "7", "9"}) {
            Phone.tap(key);
        }
        assertTrue(Game.b("allLevelsUnlocked"));
        select(1);
        assertEquals(8, Game.i("state"));
        Phone.tap("DOWN");
        Phone.tap("SELECT");
        assertEquals(21, Game.i("state"));
        assertEquals(1, Game.i("currentLevel"));
        Phone.tap("SELECT");
        assertEquals(9, Game.i("state"));
    }

    @Test
    public void exitYesClosesTheMidlet() {
        Phone.toMenu();
        select(6);
        assertEquals(3, Game.i("state"));
        // SOFT1 answers No and returns to the menu; SOFT2 below answers Yes.
        Phone.tap("SOFT1");
        assertEquals(7, Game.i("state"));
        select(6);
        // A press without tap, because tap would wait for frames the ended game never paints. The
        // sleep gives the emulator time to destroy the MIDlet.
        Phone.press("SOFT2");
        Phone.sleep(1500);
        assertNotEquals("CMidlet", MIDletBridge.getCurrentMIDlet().getClass().getName());
    }
}
