/*
 * Plays level 1 through the Level and Phone helpers and checks game fields read by reflection
 * after each step. The steps cover a health and a collectible pick-up, the power-up offer, a
 * checkpoint and continue, the character switch, a cutscene, a death answered No, and hard-mode
 * lives. They also cover every pause-menu entry and the exit's results, saving and story. Each
 * test boots a new phone whose saved records are deleted, so no test depends on another's results.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Level 1 around the moves: pick-ups, checkpoint, switch, cutscene, lost life, pause, exit, results, story. */
public class LevelTest {
    @Test
    public void healthPickUpRestoresAndTheCollectibleCounts() {
        Level.start(0);
        // Health is lowered first so the pick-up's restore can be seen: 20 must climb to 60.
        Game.setField(Level.player(), "health", 20);
        Level.place(390, 223);
        Level.walkTo(430);
        assertEquals(60, Level.health());
        // Taking the pick-up sets bit 0x02 in entity 3's flags word, which Level.entityFlags reads
        // at the entity's offset plus 1.
        assertEquals(0x02, Level.entityFlags(3) & 0x02);
        Level.place(480, 95);                             // on the high platform
        Level.walkTo(500);
        // Waited for rather than asserted, so the count may update on any later frame up to
        // Phone's frame timeout.
        Phone.until(() -> (Integer) Game.get("PlayerController", "collectedCount") == 1);
    }

    @Test
    public void powerUpArmsStarForSlowMotionAndIsOfferedAgainWhenItRunsOut() {
        Level.start(0);
        Level.place(945, 223);
        Level.walkTo(975);
        // pauseRequest 1 is the offer. Setting the timer to 2 makes it run out, so the request
        // drops to 0 and is then raised again.
        Phone.until(() -> (Integer) Game.get("PlayerController", "pauseRequest") == 1);
        Game.set("GameScreen", "powerUpTimer", 2);        // unused, it runs out
        Phone.until(() -> (Integer) Game.get("PlayerController", "pauseRequest") == 0);
        Phone.until(() -> (Integer) Game.get("PlayerController", "pauseRequest") == 1);   // offered again and taken
        // ASTERISK takes the offer, setting scriptFlag and clearing the request; a second ASTERISK
        // clears scriptFlag.
        Phone.tap("ASTERISK");
        assertTrue(Game.b("scriptFlag"));
        assertEquals(0, Game.get("PlayerController", "pauseRequest"));
        Phone.tap("ASTERISK");
        assertFalse(Game.b("scriptFlag"));
    }

    @Test
    public void checkpointStoresTheRespawnAndContinueStartsThere() {
        Level.start(0);
        Level.place(640, 223);
        Level.walkTo(670);
        short[] data = (short[]) Game.get("entityData");
        // Entity 0's offset into entityData; the word four past it holds the respawn x, 664 once
        // the checkpoint is touched.
        int player = ((short[]) Game.get("entityOffsets"))[0];
        assertEquals(664, data[player + 4]);
        Game.setField(Level.player(), "health", 1);
        // With health at 1, one hit from the brawler (entity 8) ends the life, and the game moves
        // to state 24.
        Phone.until(() -> Level.actor(8) != null);
        Phone.press("RIGHT");                             // into the brawler's swing
        Phone.until(() -> Game.i("state") == 24);
        Phone.release("RIGHT");
        Phone.tap("SOFT2");                               // Yes: continue from the checkpoint
        Phone.until(() -> Game.i("state") == 10);
        assertTrue(Math.abs(Level.x() - 664) <= 3);
        assertEquals(60, Level.health());
        // Continuing keeps the death count, so one death on normal difficulty reads 1.
        assertEquals(1, Game.i("deaths"));
    }

    @Test
    public void switchPickUpsTurnThePlayerIntoTheSecondCharacterAndBack() {
        Level.start(0);
        Level.place(850, 223);
        Level.walkTo(875);
        Phone.until(() -> (Boolean) Game.get("PlayerController", "isSecondary"));
        assertEquals(8, Game.i(Level.player(), "kind"));
        Level.place(905, 223);
        Level.walkTo(935);
        Phone.until(() -> !(Boolean) Game.get("PlayerController", "isSecondary"));
        assertEquals(0, Game.i(Level.player(), "kind"));
    }

    @Test
    public void cutsceneShowsItsLineAndIsSkipped() {
        Level.start(0);
        Level.place(240, 223);
        Phone.press("RIGHT");
        // cutscene is -1 while none runs, so a value of 0 or more means walking right has started
        // one.
        Phone.until(() -> Game.i("cutscene") >= 0);
        Phone.release("RIGHT");
        Phone.frames(3);
        assertEquals(((String[]) Game.get("storyTexts"))[0], Game.get("message"));
        int x = Level.x();
        Phone.frames(5);
        assertEquals(x, Level.x());                       // the player waits while the text shows
        assertTrue(Game.i("cutscene") >= 0);
        Phone.tap("SOFT2");                               // Skip
        // Skip ends the cutscene at once; these asserts run right after the tap with no wait, and
        // the message is cleared too.
        assertEquals(-1, Game.i("cutscene"));
        assertNull(Game.get("message"));
    }

    @Test
    public void lostLifeNoReturnsToTheMenu() {
        Level.start(0);
        Level.place(570, 223);
        Phone.press("RIGHT");                             // onto the red floor
        Phone.until(() -> Game.i("state") == 24);
        Phone.release("RIGHT");
        // SOFT1 answers No to continuing, and the game goes straight back to the main menu, state
        // 7.
        Phone.tap("SOFT1");
        assertEquals(7, Game.i("state"));
    }

    @Test
    public void hardModeCountsLivesDownAndTheFourthDeathRestartsTheLevel() {
        Level.start(1);
        assertEquals(1, Game.i("difficulty"));
        // On hard, the death count reads 1, 2 and 3 after the first three continues. The fourth
        // death resets it to 0 and restarts the level, so the player ends near the start.
        for (int death = 1; death <= 4; death++) {
            Level.place(570, 223);
            Phone.press("RIGHT");
            Phone.until(() -> Game.i("state") == 24);
            Phone.release("RIGHT");
            Phone.tap("SOFT2");
            Phone.until(() -> Game.i("state") == 10);
            assertEquals(death < 4 ? death : 0, Game.i("deaths"));
        }
        assertTrue(Level.x() < 50);                       // back at the start
    }

    @Test
    public void pauseMenuContinuesRestartsTogglesHelpsAndQuits() {
        Level.start(0);
        // Walks away from the start first, so the restart's return to x 40 can be seen.
        Level.walkTo(100);
        Phone.tap("SOFT1");
        assertEquals(11, Game.i("state"));
        Phone.tap("SELECT");                              // CONTINUE
        assertEquals(10, Game.i("state"));
        // SOFT2 also opens the pause menu from play. Its cursor starts on CONTINUE, so two DOWNs
        // reach RESTART LEVEL.
        Phone.tap("SOFT2");
        Phone.tap("DOWN");
        Phone.tap("DOWN");
        Phone.tap("SELECT");                              // RESTART LEVEL: the question, No
        assertEquals(12, Game.i("state"));
        Phone.tap("SOFT1");
        assertEquals(11, Game.i("state"));
        Phone.tap("DOWN");
        Phone.tap("DOWN");
        Phone.tap("SELECT");                              // again, Yes
        Phone.tap("SOFT2");
        Phone.until(() -> Game.i("state") == 10);
        assertEquals(40, Level.x());
        Phone.tap("SOFT1");
        for (int i = 0; i < 3; i++) {
            Phone.tap("DOWN");
        }
        Phone.tap("SELECT");                              // SOUND FX
        // Both toggles start off because Phone.menu answered the sound prompt with No, so one
        // SELECT turns each on.
        assertTrue(Game.b("sfxEnabled"));
        Phone.tap("DOWN");
        Phone.tap("SELECT");                              // MUSIC
        assertTrue(Game.b("musicEnabled"));
        Phone.tap("DOWN");
        Phone.tap("SELECT");                              // HELP and back
        assertEquals(22, Game.i("state"));
        Phone.tap("SOFT1");
        assertEquals(11, Game.i("state"));
        Phone.tap("DOWN");
        Phone.tap("SELECT");                              // MAIN MENU: the question, Yes
        assertEquals(27, Game.i("state"));
        Phone.tap("SOFT2");
        assertEquals(7, Game.i("state"));
    }

    @Test
    public void exitGivesResultsSavesThemThenStoryAndLevelTwo() {
        Level.start(0);
        Level.place(1200, 223);
        Phone.press("RIGHT");                             // into the exit
        Phone.until(() -> Game.i("state") == 19);
        Phone.release("RIGHT");
        // On the results screen (state 19), entries 0 and 1 are zero for this run, and entry 6 is
        // the score written to levelScores[0].
        int[] stats = (int[]) Game.get("scoreStats");
        assertEquals(0, stats[0]);
        assertEquals(0, stats[1]);
        int score = stats[6];
        assertEquals(score, ((int[]) Game.get("levelScores"))[0]);
        Phone.frames(30);
        Phone.tap("5");
        Phone.until(() -> Game.i("state") == 16);
        assertNotNull(Game.get("messageImage"));          // the picture page
        // SOFT2 is tapped inside the condition, so each check turns one page until the story gives
        // way to state 9.
        Phone.until(() -> {
            Phone.tap("SOFT2");                           // Next, through the pages
            return Game.i("state") == 9;
        });
        assertEquals(1, Game.i("currentLevel"));
        assertEquals(2, Game.i("unlockedLevels"));
        // restart keeps the record stores, so the score and the two unlocked levels must be read
        // back after a new boot.
        Phone.restart();
        Phone.menu();
        assertEquals(score, ((int[]) Game.get("levelScores"))[0]);
        MenuScreensTest.select(1);                        // SELECT LEVEL offers level 2
        assertEquals(8, Game.i("state"));
        assertEquals(2, Game.i("unlockedLevels"));
    }
}
