import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reads, writes and calls GameCanvas's private statics for the tests.
 */
final class Reach {
    static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        // A null receiver limits this, and set below, to static fields.
        return f.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Calls the static method of that name and argument count. */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            // Only the name and the argument count are matched, and getDeclaredMethods has no
            // fixed order, so either of two overloads with equal counts may run.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
