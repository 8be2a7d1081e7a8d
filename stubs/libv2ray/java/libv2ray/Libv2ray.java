// Stand-in for the Xray core library (libv2ray), an engine no registry serves: it moves no traffic.
package libv2ray;

public abstract class Libv2ray {
    private static String envPath;

    /** Remembers where the core would look for its geo data files. */
    public static void initCoreEnv(String envPath, String key) {
        Libv2ray.envPath = envPath;
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }
}
