import static org.junit.Assert.*;

import org.junit.Test;

/** Level 2, the scrolling level (the lead runs at screen x 12, rocks land at x 88), and the challenge level. */
public class ScrollingAndChallengeTest {
    static void scrollingLevel() {
        Phone.toMenu();
        // 7 9 7 9 unlocks all levels. Item 1 then opens the level list, DOWN picks level 2, and
        // two SELECTs start it.
        for (String key : new String[] {"7", "9", "7", "9"}) {
            Phone.tap(key);
        }
        MenuScreensTest.select(1);
        Phone.tap("DOWN");
        Phone.tap("SELECT");
        Phone.tap("SELECT");
        Phone.until(() -> Game.i("state") == 10);
        assertTrue(Game.b("scrollingLevel"));
        assertEquals(19, Game.i(Level.player(), "kind"));
    }

    static int coins() {
        return (Integer) Game.get("PlayerController", "collectedCount");
    }

    @Test
    public void leadSteersCollectsCoinsAvoidsRocksAndEndsInTheCredits() {
        scrollingLevel();
        Phone.hold("UP", 8);
        assertTrue(Level.y() < 190);                      // 2 steers up
        Phone.hold("DOWN", 12);
        // Twelve frames of DOWN bring the lead back down to y 200.
        assertEquals(200, Level.y());
        Phone.hold("RIGHT", 4);
        assertTrue(Level.x() > 12);
        // Steering left keeps the lead at the left of the screen, away from the rocks landing at x
        // 88.
        Phone.hold("LEFT", 8);
        Phone.until(() -> coins() > 0);
        Phone.until(() -> Game.i("state") == 19);          // off screen left of the rocks' landing spot: no hit
        assertEquals(60, Level.health());
        // scoreStats[4] counts the coins taken in this level.
        assertEquals(coins(), ((int[]) Game.get("scoreStats"))[4]);
        Phone.frames(30);
        Phone.tap("5");
        Phone.until(() -> {
            Phone.tap("SOFT2");                           // the story's text pages
            // SOFT2 is tapped until the game leaves the story's states 16 and 17.
            return Game.i("state") != 16 && Game.i("state") != 17;
        });
        assertEquals(6, Game.i("state"));                 // the credits after the last story level
        // Finishing the last story level leaves unlockedLevels at 2.
        assertEquals(2, Game.i("unlockedLevels"));
        Phone.tap("SOFT1");
        MenuScreensTest.select(1);
        assertEquals(8, Game.i("state"));
    }

    @Test
    public void rocksHurtTheLeadAndContinueRestartsFromTheCheckpoint() {
        scrollingLevel();
        Phone.press("RIGHT");                             // to the rocks' landing spot in lane 2
        Phone.until(() -> Level.x() >= 80);
        Phone.release("RIGHT");
        Phone.until(() -> Level.health() < 60);
        Phone.until(() -> Game.i("state") == 24);
        assertTrue(Game.i("segFirst") >= 10);             // past the checkpoint segment
        Phone.tap("SOFT2");
        Phone.until(() -> Game.i("state") == 10);
        assertEquals(60, Level.health());
        // The continue puts the level back around the checkpoint segment, 9 to 11.
        assertTrue(Game.i("segFirst") >= 9 && Game.i("segFirst") <= 11);
    }

    @Test
    public void challengeKillsAddTimeAndTheBestIsSavedThenRetried() {
        Phone.toMenu();
        Phone.tap("DOWN");
        Phone.tap("SELECT");                              // CHALLENGE
        Phone.until(() -> Game.i("state") == 10);
        assertTrue(Game.b("challengeMode"));
        Phone.until(() -> {
            Phone.tap("5");
            return Game.i("challengeHits") > 0;
        });
        assertTrue(Game.i("challengeTime") > 150);        // a kill gave time back
        Phone.until(() -> Game.i("state") == 19);         // the clock runs out, or the player falls
        int best = Game.i("challengeBestLast");
        // The saved best is challengeStats[4] of this run, and it is at least 10.
        assertEquals(((int[]) Game.get("challengeStats"))[4], best);
        assertTrue(best >= 10);
        Phone.frames(25);
        Phone.tap("5");
        assertTrue(Game.b("confirmPending"));             // try again? No
        Phone.tap("SOFT1");
        assertEquals(7, Game.i("state"));
        Phone.restart();
        Phone.menu();
        // The best survives the restart through the record stores.
        assertEquals(best, Game.i("challengeBestLast"));
        Phone.tap("DOWN");
        Phone.tap("SELECT");
        Phone.until(() -> Game.i("state") == 10);
        Phone.until(() -> Game.i("state") == 19);
        Phone.frames(25);
        Phone.tap("5");
        Phone.tap("SOFT2");                               // try again? Yes
        // Yes goes straight to state 9 with challengeMode still set.
        assertEquals(9, Game.i("state"));
        assertTrue(Game.b("challengeMode"));
    }
}
