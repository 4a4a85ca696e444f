package device;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Stands in for the device's OpenGL ES 1.1 context (GL10 and GL11) under Robolectric, which has
 * none. Every call draws nothing and answers the default (0, false, null); glGen* hands out fresh
 * names.
 */
public final class PlainGL {
    private PlainGL() {
    }

    public static GL11 create() {
        final int[] next = { 1 };
        return (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] { GL10.class, GL11.class },
                (proxy, method, args) -> {
                    if (method.getName().startsWith("glGen")) {
                        synchronized (next) {
                            int n = (Integer) args[0];
                            for (int i = 0; i < n; i++) {
                                if (args[1] instanceof int[]) ((int[]) args[1])[(Integer) args[2] + i] = next[0]++;
                                else ((IntBuffer) args[1]).put(((IntBuffer) args[1]).position() + i, next[0]++);
                            }
                        }
                    }
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) return false;
                    if (type == int.class) return 0;
                    if (method.getDeclaringClass() == Object.class) return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "PlainGL";
                    return null;
                });
    }
}
