/*
 * Reads and writes fields of the running game by reflection. Classes are resolved through the
 * current MIDlet's class loader, which is cached in loader until Phone.stop clears it. Every
 * lookup goes through field, which searches the class and then its superclasses and opens private
 * fields. A missing field or a refused access becomes an AssertionError, so the calling test fails
 * instead of reading a wrong value.
 */
import java.lang.reflect.Field;

import org.microemu.MIDletBridge;

/** Reads the running game's values. MicroEmulator loads the MIDlet's classes in a class loader of its own,
 *  so a test reaches GameScreen, Actor and PlayerController through that loader. */
final class Game {
    /**
     * Null until type first runs; a value left from an ended game would load classes from that
     * game, which is why Phone.stop sets it back to null.
     */
    static ClassLoader loader;

    static Class<?> type(String name) {
        try {
            if (loader == null) {
                loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            }
            return loader.loadClass(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A static of GameScreen, or a member of an object given as "owner.member" path from GameScreen. */
    static Object get(String path) {
        Object value = null;
        Class<?> owner = type("GameScreen");
        // Each segment is read from the class of the previous value: "a.b" reads static a of
        // GameScreen, then field b of that object. A null midway leaves owner null, so field finds
        // nothing and throws.
        for (String name : path.split("\\.")) {
            value = read(owner, value, name);
            owner = value == null ? null : value.getClass();
        }
        return value;
    }

    static Object get(Object target, String name) {
        return read(target.getClass(), target, name);
    }

    static Object get(String cls, String name) {
        return read(type(cls), null, name);
    }

    static int i(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    static int i(String path) {
        return ((Number) get(path)).intValue();
    }

    static boolean b(String path) {
        return (Boolean) get(path);
    }

    static void set(String cls, String name, Object value) {
        try {
            // The target is null, so the named field must be static.
            field(type(cls), name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void setField(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Object read(Class<?> owner, Object target, String name) {
        try {
            return field(owner, name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> owner, String name) {
        // Walks up to Object, so a field declared in a superclass is found from a subclass's
        // object; if no class has it, the loop ends and the error below is thrown.
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name + " in " + owner);
    }
}
