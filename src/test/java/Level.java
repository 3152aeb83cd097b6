/** Starts level 1 from the main menu and reads the player and the level's actors. */
final class Level {
    /** Main menu, NEW GAME, the difficulty (0 normal, 1 hard), loading, play. */
    static void start(int difficulty) {
        Phone.toMenu();
        Phone.tap("SELECT");
        if (difficulty > 0) {
            Phone.tap("DOWN");
        }
        Phone.tap("SELECT");
        Phone.until(() -> Game.i("state") == 10);
    }

    static Object player() {
        return Game.get("player");
    }

    static int x() {
        // Positions are fixed point with 8 fraction bits: posX 10240 is pixel 40.
        return Game.i(player(), "posX") >> 8;
    }

    static int y() {
        return Game.i(player(), "posY") >> 8;
    }

    static int sub() {
        return Game.i(player(), "subAction");
    }

    static int health() {
        return Game.i(player(), "health");
    }

    static boolean facingLeft() {
        // Bit 0 of flags is set while the player faces left.
        return (Game.i(player(), "flags") & 1) != 0;
    }

    /** Puts the player's feet at (x, y), as a test's shortcut to a place of the level. */
    static void place(int x, int y) {
        Game.setField(player(), "posX", x << 8);
        Game.setField(player(), "posY", y << 8);
        Phone.until(() -> {                               // the camera has caught up with the player
            short[] view = (short[]) Game.get("viewRect");
            // This needs a 40 px margin inside both edges of the view, so the player is not at a
            // screen edge when the test goes on.
            return view[0] + 40 <= x && x <= view[2] - 40;
        });
        Phone.frames(2);
    }

    /** The actor of an entity of the level, or null while it is not spawned. */
    static Object actor(int entity) {
        short slot = ((short[]) Game.get("entitySlots"))[entity];
        // A negative slot in entitySlots means the entity has no actor.
        return slot < 0 ? null : ((Object[]) Game.get("actors"))[slot];
    }

    static int entityFlags(int entity) {
        short[] data = (short[]) Game.get("entityData");
        // An entity's flags are the second short of its record, which starts at
        // entityOffsets[entity].
        return data[((short[]) Game.get("entityOffsets"))[entity] + 1];
    }

    static void walkTo(int x) {
        // The key is chosen once, so passing the target does not flip the direction while waiting.
        String key = x > x() ? "RIGHT" : "LEFT";
        Phone.press(key);
        Phone.until(() -> key.equals("RIGHT") ? x() >= x : x() <= x);
        Phone.release(key);
        // One more frame lets the game see the release before the caller looks again.
        Phone.frames(1);
    }
}
