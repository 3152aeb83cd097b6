import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/** Starts CMidlet in MicroEmulator's headless mode on the game's phone (emulator/phone.xml) and presses its keys. */
final class Phone {
    static final int TIMEOUT_FRAMES = 1200;

    static {
        // the record stores of this run live in a folder of its own, so every run starts without saved games
        try {
            // user.home is moved before MicroEmulator reads it. The folder is made under target,
            // so a missing target folder fails class set-up.
            System.setProperty("user.home", Files.createTempDirectory(Paths.get("target"), "home").toString());
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** A new phone: no saved games. */
    static void start() {
        stop();
        // Deleting in reverse order removes children before their folder, so each folder is empty
        // when it is deleted.
        try (java.util.stream.Stream<java.nio.file.Path> saved = Files.walk(Paths.get(System.getProperty("user.home"), ".microemulator"))) {
            saved.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            // nothing saved yet
        }
        launch();
    }

    /** The game started again on the same phone: the record stores stay. */
    static void restart() {
        stop();
        launch();
    }

    private static void launch() {
        // "--rms file" keeps record stores on disk under user.home, which lets restart find what
        // the last run saved.
        Headless.main(new String[] {"--device", "program/phone.xml", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF",
            "--rms", "file", "CMidlet"});
        long end = System.currentTimeMillis() + 60000;
        // The loader is only looked up once the current MIDlet is CMidlet, because the check stops
        // early. This way the cache never holds another MIDlet's loader, and canvas must also be
        // set before any test reads the game.
        while (MIDletBridge.getCurrentMIDlet() == null || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("CMidlet")
                || Game.get("CMidlet", "canvas") == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            sleep(10);
        }
        // One painted frame makes frame and state readable before the first wait.
        frames(1);
    }

    /** Ends a running game the way its exit does: the main loop stops, then the MIDlet is destroyed. */
    static void stop() {
        // A game already ended, or a loader from an earlier launch, only clears the cache.
        if (Game.loader != null && MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getClassLoader() == Game.loader) {
            Game.set("GameScreen", "quitRequested", true);
            long end = System.currentTimeMillis() + 10000;
            // The loop waits until the current MIDlet comes from another loader, meaning CMidlet
            // is gone.
            while (MIDletBridge.getCurrentMIDlet().getClass().getClassLoader() == Game.loader) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the MIDlet did not end");
                }
                sleep(10);
            }
        }
        // Cleared in every case, so the next Game.type reads the loader of the next launch.
        Game.loader = null;
    }

    /** Boots to the main menu, answering the sound prompt with No. */
    static void toMenu() {
        start();
        menu();
    }

    /** From the start of the game to the main menu, sound off. */
    static void menu() {
        // Each wait on frame lets a screen run some frames into its state before its key is sent.
        until(() -> Game.i("state") == 0 && Game.i("frame") > 96);
        tap("SOFT1");
        until(() -> Game.i("state") == 26 && Game.i("frame") > 2);
        tap("5");
        until(() -> Game.i("state") == 7 && Game.i("frame") > 2);
    }

    static J2SEButton button(String name) {
        for (Enumeration<?> e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
            J2SEButton b = (J2SEButton) e.nextElement();
            if (b.getName().equals(name)) {
                return b;
            }
        }
        throw new IllegalArgumentException(name);
    }

    static void press(String name) {
        // keyBits is read before the key, so delivered can see it change. A key that leaves
        // keyBits as it was makes the wait run its full 2 s.
        int keys = Game.i("keyBits");
        ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonPressed(button(name), '\0');
        delivered(keys);
    }

    static void release(String name) {
        int keys = Game.i("keyBits");
        ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonReleased(button(name), '\0');
        delivered(keys);
    }

    /** Waits until the host has handed the key to GameScreen, whose own thread paints the frames. */
    private static void delivered(int keysBefore) {
        long end = System.currentTimeMillis() + 2000;
        while (Game.i("keyBits") == keysBefore && System.currentTimeMillis() < end) {
            sleep(2);
        }
    }

    /** A press seen by one frame, then the release. */
    static void tap(String name) {
        // Two frames make sure at least one whole frame sees the key down.
        press(name);
        frames(2);
        release(name);
        frames(1);
    }

    static void hold(String name, int n) {
        press(name);
        frames(n);
        release(name);
        frames(1);
    }

    /** Waits until the game has painted n more frames. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            int f = Game.i("frame"), s = Game.i("state");
            long end = System.currentTimeMillis() + 60000;
            // A change of state also ends the wait, so a frame counter that reads the same number
            // in the new state cannot stall it.
            while (Game.i("frame") == f && Game.i("state") == s) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the game stopped painting in state " + s);
                }
                sleep(5);
            }
        }
    }

    /** Lets frames pass until the condition holds; fails after TIMEOUT_FRAMES. */
    static void until(BooleanSupplier condition) {
        // The condition is checked before each frame, so one that holds at once costs no frames.
        // Otherwise this fails after 1201 frames.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i > TIMEOUT_FRAMES) {
                throw new AssertionError("timed out in state " + Game.i("state"));
            }
            frames(1);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
