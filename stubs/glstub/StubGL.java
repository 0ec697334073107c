/*
 * Stand-in for the OpenGL ES 1.x context (GL10, GL11, GL11Ext) that android's GLSurfaceView hands
 * its renderer. Under Robolectric no GL thread ever draws, so tests and the start command drive
 * the renderer with this instead: every call does nothing and returns 0, false or null, except
 * that glGenTextures and glGenBuffers hand out fresh names (1, 2, 3, ...) and glGetString names
 * this renderer.
 */
package glstub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class StubGL implements InvocationHandler {
    public static final String RENDERER = "StubGL";

    private int nextName = 1;

    /** A new stand-in context; it implements GL10, GL11 and GL11Ext. */
    public static GL10 create() {
        return create(new StubGL());
    }

    /** A context whose calls go to handler, for instance a StubGL subclass that watches them. */
    public static GL10 create(InvocationHandler handler) {
        return (GL10) Proxy.newProxyInstance(StubGL.class.getClassLoader(),
                new Class<?>[] { GL10.class, GL11.class, GL11Ext.class }, handler);
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        if (name.equals("glGenTextures") || name.equals("glGenBuffers")) {
            int n = (Integer) args[0];
            if (args[1] instanceof IntBuffer) {
                IntBuffer names = (IntBuffer) args[1];
                for (int i = 0; i < n; i++) {
                    names.put(names.position() + i, nextName++);
                }
            } else {
                int[] names = (int[]) args[1];
                int offset = (Integer) args[2];
                for (int i = 0; i < n; i++) {
                    names[offset + i] = nextName++;
                }
            }
            return null;
        }
        switch (name) {
        // Every name (vendor, version, extensions) gets this one string, where a real context
        // answers each name with its own string.
        case "glGetString":
            return RENDERER;
        case "equals":
            return proxy == args[0];
        case "hashCode":
            return System.identityHashCode(proxy);
        case "toString":
            return RENDERER;
        default:
            // Queries such as glGetIntegerv leave their array or buffer untouched here, where a
            // real context fills in the values.
            return defaultValue(method.getReturnType());
        }
    }

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) {
            return Boolean.FALSE;
        } else if (type == int.class) {
            return 0;
        } else if (type == float.class) {
            return 0.0f;
        } else if (type == long.class) {
            return 0L;
        }
        return null;
    }
}
