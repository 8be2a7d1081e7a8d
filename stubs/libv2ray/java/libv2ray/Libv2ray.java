// Stand-in for the Xray core library (libv2ray), an engine no registry serves: it moves no traffic.
package libv2ray;

public abstract class Libv2ray {
    /** The real core reads its geo data files from envPath; this stand-in needs none. */
    public static void initCoreEnv(String envPath, String key) {
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }
}
