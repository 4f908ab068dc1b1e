/*
 * Builds a GL10 as a dynamic proxy whose texture ids come from one static counter that every proxy
 * shares and nothing resets.
 */
package gl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the GPU, which is a device: a GL10 that accepts every call and draws nothing.
 * glGetString answers with a string, glGenTextures hands out fresh texture ids and every other
 * call that returns a value returns zero (or false).
 */
public final class StandInGL {
    private static int lastTexture;

    public static GL10 create() {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (proxy, method, args) -> {
            if (method.getName().equals("glGenTextures")) {
                for (int i = 0; i < (int) args[0]; i++) {
                    if (args[1] instanceof int[]) {
                        ((int[]) args[1])[(int) args[2] + i] = ++lastTexture;
                    } else {
                        ((java.nio.IntBuffer) args[1]).put(++lastTexture);
                    }
                }
            }
            Class<?> type = method.getReturnType();
            return type == String.class ? "stand-in GL10" : type == int.class ? (Object) 0 : type == boolean.class ? (Object) false : null;
        });
    }
}
