package tremor.client.render;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Asks Iris whether a shader pack is in use. Iris is reached through
 * reflection and method handles, so this class works without Iris present.
 */
public final class ShaderPack {

    private ShaderPack() {}

    /**
     * Resolved once; null when Iris or the method cannot be found.
     */
    private static final MethodHandle IN_USE = bind("isShaderPackInUse");

    public static boolean active() {
        return call(IN_USE);
    }

    //Any failure counts as no shader pack.
    private static boolean call(MethodHandle handle) {
        if (handle == null) {
            return false;
        }
        try {
            // The handle is already bound to the Iris instance, so it takes no arguments.
            return (boolean) handle.invoke();
        } catch (Throwable t) {
            return false;
        }
    }

    private static MethodHandle bind(String name) {
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object instance = api.getMethod("getInstance").invoke(null);
            // The lookup binds the method to the IrisApi singleton, so later calls need no
            // receiver.
            return MethodHandles.publicLookup().findVirtual(
                    api, name, MethodType.methodType(boolean.class)).bindTo(instance);
        } catch (Throwable t) {
            return null;
        }
    }
}
