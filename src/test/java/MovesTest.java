import static org.junit.Assert.*;

import org.junit.Test;

/** The player's moves in level 1 (floor surface y 224, the feet stand at 223). */
public class MovesTest {
    @Test
    public void walkTurnJumpGrabTheLedgeClimbHangAndDrop() {
        Level.start(0);
        // Level 1 starts with the feet at x 40.
        assertEquals(40, Level.x());
        Phone.hold("RIGHT", 8);
        assertTrue(Level.x() > 50);
        // Standing still first makes the LEFT tap a turn on the spot.
        Phone.until(() -> Level.sub() == 0);
        Phone.tap("LEFT");
        assertTrue(Level.facingLeft());
        Phone.hold("RIGHT", 3);
        assertFalse(Level.facingLeft());
        Level.walkTo(150);
        Phone.hold("RIGHT", 20);
        // The wall stops the feet more than 6 px short of x 192.
        assertTrue(Level.x() < 192 - 6);                  // the wall stops the walk
        Phone.tap("UP");                                  // jump, grab the ledge on the wall's top, climb up
        Phone.until(() -> Level.sub() == 0 && Level.y() == 175);
        Phone.press("RIGHT");                             // walk off the far ledge: hang from it
        Phone.until(() -> Level.sub() == 6);
        Phone.release("RIGHT");
        // Three idle frames show that the hang holds by itself: still subAction 6 at y 175.
        Phone.frames(3);
        assertEquals(6, Level.sub());
        assertEquals(175, Level.y());
        Phone.tap("UP");                                  // climb back up
        Phone.until(() -> Level.sub() == 0);
        assertEquals(175, Level.y());
        Phone.press("RIGHT");
        Phone.until(() -> Level.sub() == 6);
        Phone.release("RIGHT");
        Phone.tap("DOWN");                                // let go and fall to the floor
        Phone.until(() -> Level.y() == 223 && Level.sub() == 0);
        // The 48 px drop from the hang (175 to 223) costs no health, while the 128 px fall below
        // costs 15.
        assertEquals(60, Level.health());
        Phone.tap("DOWN");                                // crouch, then stand up with 2
        assertEquals(4, Level.sub());
        Phone.tap("UP");
        assertEquals(0, Level.sub());
    }

    @Test
    public void ladderUpThenTheDropFromThePlatformCostsHealth() {
        Level.start(0);
        Level.place(420, 223);
        Level.walkTo(440);
        Phone.tap("UP");                                  // jump into the ladder zone and hold on
        Phone.until(() -> Level.sub() == 10);
        // The jump goes straight up, so the player holds the ladder at the same x 440.
        assertEquals(440, Level.x());
        Phone.press("UP");
        Phone.until(() -> Level.y() <= 97);
        Phone.release("UP");
        Phone.until(() -> Game.i(Level.player(), "action") == 25);   // holding on at the top
        Phone.tap("3");                                   // jump off forwards onto the platform
        Phone.until(() -> Level.sub() == 0 && Level.y() == 95);
        assertTrue(Level.x() > 448);
        Phone.press("RIGHT");                             // walk off its end: a 128 px fall
        Phone.until(() -> Level.y() > 100);
        Phone.release("RIGHT");
        Phone.until(() -> Level.y() == 223 && Level.sub() != 5);
        Phone.frames(1);                                  // the landing's frame has ended: its damage is dealt
        // The fall from y 95 to 223 takes 60 to 45.
        assertEquals(45, Level.health());
    }

    @Test
    public void runningJumpClearsTheDeadlyFloorAndWalkingOntoItKills() {
        Level.start(0);
        Level.place(520, 223);
        Level.walkTo(546);
        Phone.until(() -> Level.sub() == 0);
        Phone.hold("RIGHT", 10);                          // walk, release: the skid, then 2: the running jump
        Phone.until(() -> Level.sub() == 18);
        Phone.tap("UP");
        Phone.until(() -> Level.sub() == 0 && Level.y() == 223);
        // The landing is past x 624, beyond the red floor at 592-623, and health stays at 60.
        assertTrue(Level.x() > 624);
        assertEquals(60, Level.health());
        Phone.press("LEFT");                              // back onto the red floor at 592-623
        Phone.until(() -> Game.i("state") == 24);
        Phone.release("LEFT");
    }

    @Test
    public void strikesBeatABrawlerWhoStaysDown() {
        Level.start(0);
        Level.place(280, 223);
        Phone.tap("SELECT");                              // skip the cutscene the place starts
        Phone.until(() -> Level.actor(1) != null);
        Object brawler = Level.actor(1);
        // At most 12 rounds of stepping up and striking three times. Rounds stop as soon as the
        // brawler's actor is gone.
        for (int i = 0; i < 12 && Level.actor(1) != null; i++) {
            Phone.hold("RIGHT", 2);                       // step up to it (its body stops the walk)
            for (int k = 0; k < 3; k++) {
                Phone.tap("5");
            }
            Phone.frames(4);
        }
        Phone.until(() -> Level.actor(1) == null);
        assertTrue(Level.health() > 0);
        // The actor object was kept before it was removed, so its last health can still be read.
        assertTrue(Game.i(brawler, "health") <= 1);
        assertEquals(0x22, Level.entityFlags(1) & 0x22);  // defeated and dead: it is not spawned again
        Level.place(380, 223);                            // away and back: it stays down
        // Walking back toward it gives the level a chance to spawn it again.
        Level.walkTo(330);
        assertNull(Level.actor(1));
    }

    @Test
    public void comboGrabAndFinisherOnTheHeavyShowTheStarfield() {
        Level.start(0);
        Level.place(1040, 223);
        Phone.until(() -> {
            // One tap per frame keeps the strikes coming until the grab's subAction 32 or the
            // starfield's state 15.
            Phone.tap("5");                               // combo, grab, then 5 at the prompt over it
            return Level.sub() == 32 || Game.i("state") == 15;
        });
        assertEquals(76, Game.i("noticeText"));           // "Grab!": the combo's second strike landed
        Phone.until(() -> Game.i("state") == 15);         // the starfield, until a key
        Phone.until(() -> Game.i("state") == 10);
        Phone.until(() -> {
            Phone.tap("5");
            return Level.actor(11) == null;
        });
        assertTrue(Level.health() > 0);
    }

    @Test
    public void takedownFromBehind() {
        Level.start(0);
        Level.place(700, 223);
        Phone.until(() -> Level.actor(8) != null);
        Level.walkTo(730);                                // the brawler at 780 faces away
        Phone.until(() -> Game.i(Level.actor(8), "subAction") == 1);
        Phone.tap("5");
        Phone.until(() -> Level.sub() == 17);
        Phone.until(() -> Level.actor(8) == null);
        // The takedown's kill adds 1 to scoreStats[3].
        assertEquals(1, ((int[]) Game.get("scoreStats"))[3]);
    }
}
