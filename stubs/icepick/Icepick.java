// Stand-in for the Icepick runtime entry point (icepick.Icepick); the Icepick runtime is not
// served by any registry here. It finds the generated <Class>$$Icepick injector of the target's
// class (or of the nearest superclass that has one) by reflection and lets it save or restore the
// @State fields.
package icepick;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class Icepick {

    private static final Injector.Object<Object> NO_OP = new Injector.Object<Object>();
    private static final Map<Class<?>, Injector.Object<Object>> INJECTORS = new HashMap<>();

    private Icepick() {
    }

    public static <T> void saveInstanceState(T target, Bundle state) {
        if (target == null || state == null) {
            return;
        }
        getInjector(target.getClass()).save(target, state);
    }

    /**
     * A null state (first creation) leaves the fields as they are.
     */
    public static <T> void restoreInstanceState(T target, Bundle state) {
        if (target == null || state == null) {
            return;
        }
        getInjector(target.getClass()).restore(target, state);
    }

    @SuppressWarnings("unchecked")
    private static synchronized Injector.Object<Object> getInjector(Class<?> cls) {
        Injector.Object<Object> injector = INJECTORS.get(cls);
        if (injector != null) {
            return injector;
        }
        String name = cls.getName();
        if (name.startsWith("android.") || name.startsWith("java.") || cls.getSuperclass() == null) {
            injector = NO_OP;
        } else {
            try {
                Class<?> injectorClass = Class.forName(name + "$$Icepick", true, cls.getClassLoader());
                injector = (Injector.Object<Object>) injectorClass.newInstance();
            } catch (ClassNotFoundException e) {
                injector = getInjector(cls.getSuperclass());
            } catch (InstantiationException | IllegalAccessException e) {
                throw new RuntimeException("Unable to create the state injector for " + name, e);
            }
        }
        INJECTORS.put(cls, injector);
        return injector;
    }
}
